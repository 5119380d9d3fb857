/* Stand-in for the Bukkit API's PluginDescriptionFile: what a jar's plugin.yml says. */
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion) {
}
