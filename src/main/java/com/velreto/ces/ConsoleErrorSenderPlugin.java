/*
 * Forwards severe server log records to players who have the ces.listen permission, as paste
 * links. On enable it loads settings and messages, registers for join and quit events, optionally
 * checks for updates, starts metrics and logs in to the paste service off the main thread to get a
 * user key. Each permitted player who joins gets a log handler stored under their name. Every
 * SEVERE record that handler sees is posted asynchronously as a paste, and the link or error is
 * messaged to that player. Quitting detaches the player's handler, and disabling detaches all
 * handlers and saves both files.
 */
package com.velreto.ces;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main ConsoleErrorSender class
 */
public class ConsoleErrorSenderPlugin extends JavaPlugin implements Listener {

	/**
	 * Both stay null until loadConfig succeeds, and every later step reads them without checking.
	 */
	public ConsoleErrorSenderConfig config;
	public ConsoleErrorSenderMessages messages;
	/**
	 * Player name to the handler attached to the server logger, kept so quit and disable can
	 * detach it.
	 */
	public Map<String, Handler> handlers = new HashMap<String, Handler>();
	public Plugin plugin = this;

	/**
	 * The moment of the last call to date().
	 */
	public static Date actual = new Date();
	public static DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	/**
	 * Written by RequestLogin after a successful login and read by every later upload, so pastes
	 * made before then carry an empty user key.
	 */
	public static String ApiUserKey = "";

	/**
	 * When plugin is enabling.
	 */
	@Override
	public void onEnable() {
		// Must run first, because update, the join handler and the login task all read config and
		// messages.
		loadConfig();
		getServer().getPluginManager().registerEvents(this, this);
		update();
		startMetrics();
		// The login makes a network call, so it runs asynchronously to avoid blocking startup;
		// only pastes made after it finishes use its key.
		new RequestLogin().runTaskAsynchronously(plugin);
	}

	/**
	 * When plugin is disabling.
	 */
	@Override
	public void onDisable() {
		// Detaches every player's handler so none keeps uploading after the plugin is gone.
		for (Handler handler : handlers.values()) {
			Bukkit.getServer().getLogger().removeHandler(handler);
		}
		try {
			config.save();
			messages.save();
			getServer().getPluginManager().disablePlugin(this);
		} catch (InvalidConfigurationException ex) {
			getLogger().log(Level.SEVERE, "" + ex);
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	/**
	 * When a player join.
	 * 
	 * @param e
	 *            Player join event.
	 */
	@EventHandler
	public void onPlayerJoin(final PlayerJoinEvent e) {
		// Every joining player gets Message_1, whether or not they hold the permission.
		e.getPlayer().sendMessage(messages.Message_1);
		if (e.getPlayer().hasPermission("ces.listen")) {
			Handler handler = new Handler() {
				@Override
				public void close() throws SecurityException {
					// No code
				}

				@Override
				public void flush() {
					// No code
				}

				@Override
				public void publish(final LogRecord logRecord) {
					// Only records whose level name is SEVERE trigger an upload; all other levels
					// are ignored.
					if (logRecord.getLevel().toString().toUpperCase().equals("SEVERE")) {
						// The upload runs asynchronously so the network request does not block the
						// thread that logged the error.
						new BukkitRunnable() {
							@Override
							public void run() {
								try {
									String message = null;
									String url = null;
									List<String> keys = new ArrayList<String>();
									List<String> values = new ArrayList<String>();

									// Keys and values are parallel lists that post pairs by index,
									// so the values must be added in exactly this key order.
									keys.add("api_dev_key");
									keys.add("api_option");
									keys.add("api_paste_code");
									keys.add("api_paste_name");
									keys.add("api_paste_expire_date");
									keys.add("api_user_key");
									values.add(config.PasteBinAPIToken);
									values.add("paste");
									StringWriter trace = new StringWriter();
									if (logRecord.getThrown() != null) {
										// A stack trace is added only when the record carries a
										// throwable; otherwise trace stays empty.
										logRecord.getThrown().printStackTrace(new PrintWriter(trace));
									}
									// Example paste body: "[SEVERE] some message", the stack trace if any, a
									// blank line and the plugin version line.
									values.add("[" + logRecord.getLevel().toString() + "] " + new SimpleFormatter().formatMessage(logRecord) + "\n" + trace + "\nPaste created by ConsoleErrorSender v" + getDescription().getVersion());
									// The paste is named with the current time, for example a name
									// of the form MM-dd-yyyy HH:mm:ss.
									values.add(date());
									values.add("1M");
									// Empty until RequestLogin logs in.
									values.add(ApiUserKey);

									// The response body is either the new paste's URL or an error
									// text from the service.
									url = post("https://pastebin.com/api/api_post.php", keys, values);

									if (!url.toUpperCase().startsWith("HTTP://") && !url.toUpperCase().startsWith("HTTPS://")) {
										message = messages.Message_4.replace("/error/", url);
									} else {
										if (config.SupportAuthor) {
											// The shortener's whole response body, fetched by GET,
											// is used as the link in place of the raw paste URL.
											String adfly = get("http://api.adf.ly/api.php?key=YOUR_ADFLY_API_KEY&uid=YOUR_ADFLY_USER_ID&advert_type=int&domain=adf.ly&url=" + url);
											message = messages.Message_2.replace("/url/", adfly);
										} else {
											message = messages.Message_2.replace("/url/", url);
										}
									}

									e.getPlayer().sendMessage(message);
								} catch (IOException ex) {
									ex.printStackTrace();
									// Network failures are printed to the console and reported to
									// the player through Message_3.
									String message = messages.Message_3.replace("/error/", "" + ex);
									e.getPlayer().sendMessage(message);
								}
							}
						}.runTaskAsynchronously(plugin);
					}
				}
			};
			// Attached to the server logger, so this handler receives records from the whole
			// server, not only this plugin.
			Bukkit.getServer().getLogger().addHandler(handler);
			handlers.put(e.getPlayer().getName(), handler);
		}
	}

	/**
	 * When a player quit.
	 * 
	 * @param e
	 *            Player quit event.
	 */
	@EventHandler
	public void onPlayerQuit(final PlayerQuitEvent e) {
		// Removes the player's entry from the map and detaches that handler in one step.
		Bukkit.getServer().getLogger().removeHandler(handlers.remove(e.getPlayer().getName()));
	}

	/**
	 * Returns the actual date in the chosen format (MM-dd-yyyy HH:mm:ss only for the moment).
	 * 
	 * @return The actual date in the chosen format.
	 */
	public static synchronized String date() {
		// Synchronized because SimpleDateFormat is not thread-safe and uploads call this from
		// asynchronous tasks.
		actual = new Date();
		return dateFormat.format(actual);
	}

	/**
	 * Returns the GET result from the specified URL.
	 * 
	 * @param url
	 *            The URL you want to query.
	 * 
	 * @return The response.
	 */
	public static String get(final String url) throws IOException {
		String source = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openConnection().getInputStream()));
		String inputLine;
		// Lines are joined without separators, so any newlines in the response are dropped.
		while ((inputLine = in.readLine()) != null) {
			source += inputLine;
		}
		in.close();
		return source;
	}

	/**
	 * Returns the POST result from the specified URL.
	 * 
	 * @param address
	 *            The URL you want to query.
	 * 
	 * @param keys
	 *            The keys.
	 * 
	 * @param values
	 *            The values (ordered in the same way as keys).
	 * 
	 * @return The response.
	 */
	public static String post(final String address, final List<String> keys, final List<String> values) throws IOException {
		URL url;
		URLConnection conn;
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		String data = "";
		String result = "";
		try {
			// Builds a form-encoded body; for example keys a, b with values "x y", "z" give
			// a=x+y&b=z.
			for (int i = 0; i < keys.size(); i++) {
				if (i != 0) {
					data += "&";
				}
				data += URLEncoder.encode(keys.get(i), "UTF-8") + "=" + URLEncoder.encode(values.get(i), "UTF-8");
			}
			url = new URL(address);
			conn = url.openConnection();
			// Enabling output makes the connection send the body, which for an HTTP URL turns the
			// request into a POST.
			conn.setDoOutput(true);
			writer = new OutputStreamWriter(conn.getOutputStream());

			writer.write(data);
			writer.flush();
			// The response is read only after the body is written and flushed; its lines are
			// joined without separators.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				result += line;
			}
		} catch (Exception ex) {
			// Every failure, including fewer values than keys, is rethrown as an IOException so
			// callers handle one type.
			throw new IOException(ex);
		} finally {
			// Each close is attempted separately and any exception is ignored, including when the
			// writer or reader was never opened.
			try {
				writer.close();
			} catch (Exception e) {
			}
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Loads the config.
	 */
	public void loadConfig() {
		try {
			// Wraps the old standard output in an auto-flushing UTF-8 stream, so messages printed
			// with println keep non-ASCII characters.
			System.setOut(new PrintStream(System.out, true, "utf8"));
			config = new ConsoleErrorSenderConfig(this);
			config.init();
			messages = new ConsoleErrorSenderMessages(this);
			messages.init();
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "" + ex);
			getServer().getPluginManager().disablePlugin(this);
		}
	}

	/**
	 * Start Metrics.
	 */
	public void startMetrics() {
		try {
			Metrics metrics = new Metrics(this);

			// One graph with one plotter that always reports 1, under a column named after the
			// AutoUpdateOnLoad setting.
			Metrics.Graph updateGraph = metrics.createGraph("UpdateGraph");
			updateGraph.addPlotter(new Metrics.Plotter("Checking for Updates") {
				@Override
				public int getValue() {
					return 1;
				}

				@Override
				public String getColumnName() {
					if (config.AutoUpdateOnLoad) {
						return "Yes";
					} else {
						if (!config.AutoUpdateOnLoad) {
							return "No";
						} else {
							return "Maybe";
						}
					}
				}
			});

			metrics.start();
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "[" + getDescription().getName() + "] " + ex);
		}
	}

	/**
	 * If the plugin has been updated.
	 */
	public void update() {
		// Runs only when AutoUpdateOnLoad is set, synchronously during enable; each known result
		// prints its matching message, and any other result prints nothing.
		if (config.AutoUpdateOnLoad) {
			try {
				Updater updater = new Updater(this, "console-error-sender", this.getFile(), Updater.UpdateType.DEFAULT, false);
				Updater.UpdateResult result = updater.getResult();
				switch (result) {
				case SUCCESS:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_SUCCESS);
					break;
				case NO_UPDATE:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_NOUPDATE);
					break;
				case FAIL_DOWNLOAD:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_FAILDOWNLOAD);
					break;
				case FAIL_DBO:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_FAILDBO);
					break;
				case FAIL_NOVERSION:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_FAILNOVERSION);
					break;
				case FAIL_BADSLUG:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_FAILBADSLUG);
					break;
				case UPDATE_AVAILABLE:
					System.out.println("[" + getDescription().getName() + "] " + messages.Update_UPDATEAVAILABLE);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				// Any failure in the update check is logged and enabling continues.
				getLogger().log(Level.SEVERE, "" + ex);
			}
		}
	}

	/**
	 * A class that allows to retrieve an API User Key (and send to the console the result).
	 */
	class RequestLogin extends BukkitRunnable {

		/**
		 * Constructor.
		 */
		public RequestLogin() {
			// No code
		}

		/**
		 * Sends the API token, username and password to the login endpoint; a response starting
		 * with BAD is printed as an error, and any other response becomes ApiUserKey.
		 */
		@Override
		public void run() {
			try {
				String message;
				String response;
				List<String> keys = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				keys.add("api_dev_key");
				keys.add("api_user_name");
				keys.add("api_user_password");
				values.add(config.PasteBinAPIToken);
				values.add(config.PasteBinUsername);
				values.add(config.PasteBinPassword);
				response = post("https://pastebin.com/api/api_login.php", keys, values);
				if (response.toUpperCase().startsWith("BAD")) {
					message = messages.Message_4.replace("/error/", response);
					System.out.println(message);
				} else {
					ApiUserKey = response;
					// The user key is a credential, so it is masked in the console output
					message = messages.Message_5.replace("/key/", "********");
					System.out.println(message);
				}
			} catch (IOException e) {
				// On a network failure the trace is printed and ApiUserKey stays empty, so later
				// pastes are sent without a user key.
				e.printStackTrace();
			}
		}
	}
}
