/*
 * Holds the plugin's settings as public fields with defaults and sets the file and header fields
 * inherited from Config to config.yml in the plugin's data folder. The default texts for the paste
 * credentials are instructions to the server owner, not usable values.
 */
package com.velreto.ces;

import java.io.File;

import org.bukkit.plugin.Plugin;

/**
 * Plugin Configuration
 */
public class ConsoleErrorSenderConfig extends Config {

	/**
	 * Constructor.
	 * 
	 * @param Main
	 *            The main class.
	 */
	public ConsoleErrorSenderConfig(final Plugin Main) {
		CONFIG_FILE = new File(Main.getDataFolder(), "config.yml");
		CONFIG_HEADER = "ConsoleErrorSender Configuration";
		CONFIG_HEADER += "\nSupporting the author by putting adf.ly links which redirecting on your PasteBin link.";
	}

	// Configuration Settings
	public boolean AutoUpdateOnLoad = true;

	/**
	 * When true, a successful paste link is passed through a link-shortening service before it is
	 * shown to the player.
	 */
	public boolean SupportAuthor = true;

	public String PasteBinUsername = "If invalid, it will upload as 'Guest'.";

	public String PasteBinPassword = "We will NOT send your password to any server excepted PasteBin !";

	public String PasteBinAPIToken = "Paste it here - (Obtain at http://pastebin.com/api).";
}
