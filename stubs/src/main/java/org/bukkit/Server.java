/*
 * Stand-in for a Bukkit server (and its plugin manager): loads and enables the plugin jars of a
 * folder, then reads console commands from standard input. Not the real server.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

	private final Logger logger = Logger.getAnonymousLogger();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();
	private final Map<String, Player> players = new HashMap<String, Player>();

	public static void main(final String[] args) throws Exception {
		Server server = new Server(new File(args[0]));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.equals("stop")) {
			server.command(line);
		}
		server.command("stop");
	}

	public Server(final File folder) throws Exception {
		Bukkit.server = this;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(final LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		for (File file : folder.listFiles()) {
			if (file.getName().endsWith(".jar")) {
				plugins.add(JavaPlugin.load(file));
			}
		}
		for (JavaPlugin plugin : plugins) {
			plugin.setEnabled(true);
		}
	}

	/**
	 * Runs one console command: join NAME [PERMISSION...], quit NAME, log LEVEL TEXT or stop.
	 */
	public void command(final String line) {
		String[] words = line.split(" ", 3);
		if (words[0].equals("join")) {
			List<String> permissions = Arrays.asList(line.split(" "));
			players.put(words[1], new Player(words[1], permissions.subList(2, permissions.size())));
			callEvent(new PlayerJoinEvent(players.get(words[1])));
		} else if (words[0].equals("quit")) {
			callEvent(new PlayerQuitEvent(players.remove(words[1])));
		} else if (words[0].equals("log")) {
			logger.log(Level.parse(words[1]), words[2]);
		} else if (words[0].equals("stop")) {
			for (JavaPlugin plugin : plugins) {
				plugin.setEnabled(false);
			}
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(final Listener listener, final Plugin plugin) {
		listeners.put(listener, plugin);
	}

	public void disablePlugin(final Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}

	private void callEvent(final Object event) {
		for (Map.Entry<Listener, Plugin> entry : listeners.entrySet()) {
			for (Method method : entry.getKey().getClass().getMethods()) {
				if (entry.getValue().isEnabled() && method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
					try {
						method.invoke(entry.getKey(), event);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + ": " + ex.getCause());
					}
				}
			}
		}
	}
}
