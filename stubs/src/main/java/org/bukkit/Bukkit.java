/* Stand-in for the Bukkit API's Bukkit class: only the members the plugin calls. */
package org.bukkit;

public class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}
}
