/* Stand-in for the Bukkit API's JavaPlugin: loads a plugin jar, enables and disables it. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.*;
import java.util.Map;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.plugin.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

	private PluginDescriptionFile description;
	private File file;
	private boolean enabled;

	public static JavaPlugin load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPlugin.class.getClassLoader());
		Map<String, Object> yaml = new Yaml().load(loader.findResource("plugin.yml").openStream());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass("" + yaml.get("main")).getConstructor().newInstance();
		plugin.description = new PluginDescriptionFile("" + yaml.get("name"), "" + yaml.get("version"));
		plugin.file = file;
		return plugin;
	}

	/**
	 * Abstract here; in Bukkit both are empty methods a plugin may leave out.
	 */
	public abstract void onEnable();

	public abstract void onDisable();

	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			try {
				if (enabled) {
					onEnable();
				} else {
					onDisable();
				}
			} catch (Throwable ex) {
				this.enabled = false;
				getLogger().log(Level.SEVERE, "Could not " + (enabled ? "enable " : "disable ") + description.getName(), ex);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Bukkit getServer() {
		return Bukkit.getServer();
	}

	/**
	 * Gives the server's logger; Bukkit gives each plugin a logger that prefixes its name.
	 */
	public Logger getLogger() {
		return getServer().getLogger();
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected File getFile() {
		return file;
	}

	public File getDataFolder() {
		return new File(file.getParentFile(), description.getName());
	}
}
