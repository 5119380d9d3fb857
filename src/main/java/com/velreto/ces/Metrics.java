package com.velreto.ces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/** Reports this server's plugin usage to the statistics server. */
public class Metrics {

	private final Plugin plugin;
	private final String guid;
	private final List<Graph> graphs = new ArrayList<Graph>();

	/** Reads this server's id from its file, made the first time. */
	public Metrics(final Plugin plugin) throws IOException {
		this.plugin = plugin;
		File file = new File(plugin.getDataFolder(), "guid.txt");
		if (!file.exists()) {
			Files.write(file.toPath(), UUID.randomUUID().toString().getBytes());
		}
		guid = new String(Files.readAllBytes(file.toPath()));
	}

	/** Returns a new graph of the report. */
	public Graph createGraph(final String name) {
		graphs.add(new Graph(name));
		return graphs.get(graphs.size() - 1);
	}

	/** Sends the version, this server's id and the graphs, off the main thread. */
	public void start() {
		final List<String> keys = new ArrayList<String>(Arrays.asList("guid", "version"));
		final List<String> values = new ArrayList<String>(Arrays.asList(guid, plugin.getDescription().getVersion()));
		for (Graph graph : graphs) {
			for (Plotter plotter : graph) {
				keys.add(graph.name + "/" + plotter.getColumnName());
				values.add("" + plotter.getValue());
			}
		}
		new BukkitRunnable() {
			@Override
			public void run() {
				try {
					ConsoleErrorSenderPlugin.post("http://report.mcstats.org/plugin/" + plugin.getDescription().getName(), keys, values);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}.runTaskAsynchronously(plugin);
	}

	/** A graph: its name and columns. */
	public static class Graph extends ArrayList<Plotter> {

		private final String name;

		private Graph(final String name) {
			this.name = name;
		}

		/** Adds a column. */
		public void addPlotter(final Plotter plotter) {
			add(plotter);
		}
	}

	/** A column of a graph, and its value. */
	public abstract static class Plotter {

		private final String name;

		public Plotter(final String name) {
			this.name = name;
		}

		public abstract int getValue();

		public String getColumnName() {
			return name;
		}
	}
}
