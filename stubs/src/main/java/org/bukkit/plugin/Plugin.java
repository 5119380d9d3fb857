/* Stand-in for the Bukkit API's Plugin: only the members the plugin and its helpers call. */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

	File getDataFolder();

	PluginDescriptionFile getDescription();

	boolean isEnabled();
}
