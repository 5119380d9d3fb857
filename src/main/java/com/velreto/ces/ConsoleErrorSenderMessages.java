/*
 * Keeps the plugin's player and console texts as public String fields, which Config.init fills
 * from messages.yml, using each field's name as its key, and save writes back with these defaults
 * for any key the file lacks.
 */
package com.velreto.ces;

import java.io.File;

import org.bukkit.plugin.Plugin;

/**
 * Plugin Messages
 */
public class ConsoleErrorSenderMessages extends Config {

	/**
	 * Constructor.
	 * 
	 * @param Main
	 *            The main class.
	 */
	public ConsoleErrorSenderMessages(final Plugin Main) {
		// The data folder is named after the plugin, so this file sits beside config.yml; the
		// constructor only sets the path and header, and nothing is read until init is called.
		CONFIG_FILE = new File(Main.getDataFolder(), "messages.yml");
		// save writes this as a "#" comment line at the top of the file.
		CONFIG_HEADER = "ConsoleErrorSender Messages";
	}

	// Messages
	public String Message_1 = "Welcome to the server.";
	public String Message_2 = "Console error: /url/";
	public String Message_3 = "A console error could not be sent: /error/";
	public String Message_4 = "PasteBin error: /error/";
	public String Message_5 = "Logged in to PasteBin, user key /key/.";
	public String Update_SUCCESS = "An update was downloaded.";
	public String Update_NOUPDATE = "No update is available.";
	public String Update_FAILDOWNLOAD = "The update could not be downloaded.";
	public String Update_FAILDBO = "dev.bukkit.org could not be reached.";
	public String Update_FAILNOVERSION = "The newest file has no version.";
	public String Update_FAILBADSLUG = "The project was not found on dev.bukkit.org.";
	public String Update_UPDATEAVAILABLE = "An update is available.";
}
