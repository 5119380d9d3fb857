package com.velreto.ces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.plugin.Plugin;
import org.w3c.dom.Element;

/**
 * Checks dev.bukkit.org for a new version of the plugin and downloads it into the update folder.
 */
public class Updater {

	/**
	 * What the updater does.
	 */
	public enum UpdateType {
		/**
		 * Check, and download a new version.
		 */
		DEFAULT
	}

	/**
	 * How the check went.
	 */
	public enum UpdateResult {
		SUCCESS, NO_UPDATE, FAIL_DOWNLOAD, FAIL_DBO, FAIL_NOVERSION, FAIL_BADSLUG, UPDATE_AVAILABLE
	}

	private UpdateResult result;

	/**
	 * Checks the project's file feed, newest file first, and downloads that file when its version
	 * is not the plugin's.
	 * 
	 * @param plugin
	 *            The plugin.
	 * @param slug
	 *            The project's name on dev.bukkit.org.
	 * @param file
	 *            The plugin's jar.
	 * @param type
	 *            What to do.
	 * @param announce
	 *            Whether to tell the console about the download.
	 */
	public Updater(final Plugin plugin, final String slug, final File file, final UpdateType type, final boolean announce) {
		Element item;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://dev.bukkit.org/server-mods/" + slug + "/files.rss").openConnection();
			if (connection.getResponseCode() == 404) {
				result = UpdateResult.FAIL_BADSLUG;
				return;
			}
			item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream()).getElementsByTagName("item").item(0);
		} catch (Exception ex) {
			result = UpdateResult.FAIL_DBO;
			return;
		}
		if (item == null) {
			result = UpdateResult.NO_UPDATE;
			return;
		}
		String title = item.getElementsByTagName("title").item(0).getTextContent();
		if (!title.contains(" v")) {
			result = UpdateResult.FAIL_NOVERSION;
		} else if (title.substring(title.lastIndexOf(" v") + 2).equals(plugin.getDescription().getVersion())) {
			result = UpdateResult.NO_UPDATE;
		} else {
			File folder = new File(file.getParentFile(), "update");
			folder.mkdirs();
			try (InputStream in = new URL(item.getElementsByTagName("link").item(0).getTextContent()).openStream()) {
				Files.copy(in, new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				result = UpdateResult.SUCCESS;
			} catch (IOException ex) {
				result = UpdateResult.FAIL_DOWNLOAD;
			}
		}
	}

	/**
	 * Returns how the check went.
	 * 
	 * @return The result.
	 */
	public UpdateResult getResult() {
		return result;
	}
}
