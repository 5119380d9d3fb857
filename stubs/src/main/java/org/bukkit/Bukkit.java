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
import org.bukkit.scheduler.BukkitRunnable;

public class Bukkit {

	private static Bukkit server;
	private final Logger logger = Logger.getAnonymousLogger();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();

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
		for (File file : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
			plugins.add(JavaPlugin.load(file));
			plugins.get(plugins.size() - 1).setEnabled(true);
		}
	}

	/** Runs a console command; stop waits for the running tasks. */
	public void command(String line) throws Exception {
		String[] words = line.split(" ", 3);
		if (words[0].equals("join") || words[0].equals("quit")) {
			List<String> permissions = Arrays.asList(line.split(" "));
			Player player = new Player(words[1], permissions.subList(2, permissions.size()));
			callEvent(words[0].equals("join") ? new PlayerJoinEvent(player) : new PlayerQuitEvent(player));
		} else if (words[0].equals("log")) {
			logger.log(Level.parse(words[1]), words[2]);
		} else if (words[0].equals("stop")) {
			for (Thread task : BukkitRunnable.TASKS) {
				task.join();
			}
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

	/**
	 * Throws IllegalStateException for a disabled plugin, where Bukkit throws
	 * IllegalPluginAccessException.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		if (!plugin.isEnabled()) {
			throw new IllegalStateException();
		}
		listeners.add(listener);
	}

	public void disablePlugin(Plugin plugin) {
		((JavaPlugin) plugin).setEnabled(false);
	}

	/**
	 * Matches only the exact event class, and a handler's exception reaches the caller; Bukkit
	 * catches and logs it.
	 */
	private void callEvent(Object event) throws Exception {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
					method.invoke(listener, event);
				}
			}
		}
	}
}
