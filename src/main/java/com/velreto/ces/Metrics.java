package com.velreto.ces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Reports this server's plugin usage to the statistics server.
 */
public class Metrics {

	private final Plugin plugin;
	private final String guid;
	private final List<Graph> graphs = new ArrayList<Graph>();

	/**
	 * Constructor: reads this server's id, or creates it the first time.
	 * 
	 * @param plugin
	 *            The plugin to report.
	 * @throws IOException
	 *             If the id file can't be read or created.
	 */
	public Metrics(final Plugin plugin) throws IOException {
		this.plugin = plugin;
		File file = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/guid.txt");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), UUID.randomUUID().toString().getBytes("UTF-8"));
		}
		guid = new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Creates a graph that the report carries.
	 * 
	 * @param name
	 *            The graph's name.
	 * @return The graph.
	 */
	public Graph createGraph(final String name) {
		Graph graph = new Graph(name);
		graphs.add(graph);
		return graph;
	}

	/**
	 * Sends the report off the main thread.
	 */
	public void start() {
		new BukkitRunnable() {
			@Override
			public void run() {
				List<String> keys = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				keys.add("guid");
				values.add(guid);
				keys.add("version");
				values.add(plugin.getDescription().getVersion());
				for (Graph graph : graphs) {
					for (Plotter plotter : graph.plotters) {
						keys.add(graph.name + "/" + plotter.getColumnName());
						values.add("" + plotter.getValue());
					}
				}
				try {
					ConsoleErrorSenderPlugin.post("http://report.mcstats.org/plugin/" + plugin.getDescription().getName(), keys, values);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}.runTaskAsynchronously(plugin);
	}

	/**
	 * A graph: its plotters' columns and values.
	 */
	public static class Graph {

		private final String name;
		private final List<Plotter> plotters = new ArrayList<Plotter>();

		private Graph(final String name) {
			this.name = name;
		}

		/**
		 * Adds a column to the graph.
		 * 
		 * @param plotter
		 *            The plotter.
		 */
		public void addPlotter(final Plotter plotter) {
			plotters.add(plotter);
		}
	}

	/**
	 * A column of a graph and its value.
	 */
	public abstract static class Plotter {

		private final String name;

		/**
		 * Constructor.
		 * 
		 * @param name
		 *            The column's name.
		 */
		public Plotter(final String name) {
			this.name = name;
		}

		/**
		 * @return The value to report.
		 */
		public abstract int getValue();

		/**
		 * @return The column's name.
		 */
		public String getColumnName() {
			return name;
		}
	}
}
