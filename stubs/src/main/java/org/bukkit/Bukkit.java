/* Stand-in for Bukkit, its server and plugin manager: enables the plugin jars of a folder, then runs console commands. */
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.*;

import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Bukkit {

	private static Bukkit server;
	private final Logger logger = Logger.getAnonymousLogger();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();

	public static void main(String[] args) throws Exception {
		Bukkit server = new Bukkit(new File(args[0]));
		Scanner console = new Scanner(System.in);
		String line = "";
		while (!line.equals("stop")) {
			line = console.hasNextLine() ? console.nextLine() : "stop";
			server.command(line);
		}
	}

	public Bukkit(File folder) throws Exception {
		server = this;
		logger.setUseParentHandlers(false);
		logger.addHandler(new ConsoleHandler());
		for (File file : folder.listFiles()) {
			if (file.getName().endsWith(".jar")) {
				plugins.add(JavaPlugin.load(file));
			}
		}
		for (JavaPlugin plugin : plugins) {
			plugin.setEnabled(true);
		}
	}

	/** Runs one console command: join NAME [PERMISSION...], quit NAME, log LEVEL TEXT or stop. */
	public void command(String line) {
		String[] words = line.split(" ", 3);
		if (words[0].equals("join") || words[0].equals("quit")) {
			List<String> permissions = Arrays.asList(line.split(" "));
			Player player = new Player(words[1], permissions.subList(2, permissions.size()));
			callEvent(words[0].equals("join") ? new PlayerJoinEvent(player) : new PlayerQuitEvent(player));
		} else if (words[0].equals("log")) {
			logger.log(Level.parse(words[1]), words[2]);
		} else if (words[0].equals("stop")) {
			for (JavaPlugin plugin : plugins) {
				plugin.setEnabled(false);
			}
		}
	}

	public static Bukkit getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public Bukkit getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.put(listener, plugin);
	}

	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}

	private void callEvent(Object event) {
		for (Map.Entry<Listener, Plugin> entry : listeners.entrySet()) {
			for (Method method : entry.getKey().getClass().getMethods()) {
				if (entry.getValue().isEnabled() && method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
					try {
						method.invoke(entry.getKey(), event);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), ex);
					}
				}
			}
		}
	}
}
