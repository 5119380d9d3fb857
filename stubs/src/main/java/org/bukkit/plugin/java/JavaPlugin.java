/* Stand-in for the Bukkit API's JavaPlugin: loads a plugin jar and enables or disables it. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private PluginDescriptionFile description;
	private File file;
	private boolean enabled;
	private final Logger logger = Logger.getAnonymousLogger();

	/**
	 * Reads plugin.yml from the jar and creates its main class in a class loader of its own.
	 */
	public static JavaPlugin load(final File file) throws Exception {
		PluginDescriptionFile description;
		try (JarFile jar = new JarFile(file)) {
			description = new PluginDescriptionFile(jar.getInputStream(jar.getEntry("plugin.yml")));
		}
		ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPlugin.class.getClassLoader());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
		plugin.description = description;
		plugin.file = file;
		plugin.logger.setParent(Bukkit.getServer().getLogger());
		return plugin;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/**
	 * Enables or disables the plugin once; an exception that escapes is logged and leaves it
	 * disabled.
	 */
	public final void setEnabled(final boolean enabled) {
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
				getServer().getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + description.getName() + ": " + ex);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected File getFile() {
		return file;
	}

	@Override
	public File getDataFolder() {
		return new File(file.getParentFile(), description.getName());
	}
}
