/* Stand-in for the Bukkit API's JavaPlugin: loads a plugin jar, enables and disables it. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.*;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.plugin.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

	private PluginDescriptionFile description;
	private File file;
	private boolean enabled;

	public static JavaPlugin load(File file) throws Exception {
		try (JarFile jar = new JarFile(file)) {
			Map<String, Object> yaml = new Yaml().load(jar.getInputStream(jar.getEntry("plugin.yml")));
			PluginDescriptionFile description = new PluginDescriptionFile("" + yaml.get("name"), "" + yaml.get("version"), "" + yaml.get("main"));
			ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPlugin.class.getClassLoader());
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
			plugin.description = description;
			plugin.file = file;
			return plugin;
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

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
				getLogger().log(Level.SEVERE, "Error in " + (enabled ? "onEnable" : "onDisable") + " of " + description.getName(), ex);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Bukkit getServer() {
		return Bukkit.getServer();
	}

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
