package com.velreto.ces;

import java.io.File;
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

	/** DEFAULT: check, and download a new version. */
	public enum UpdateType {
		DEFAULT
	}

	/** How the check went. */
	public enum UpdateResult {
		SUCCESS, NO_UPDATE, FAIL_DOWNLOAD, FAIL_DBO, FAIL_NOVERSION, FAIL_BADSLUG, UPDATE_AVAILABLE
	}

	private UpdateResult result = UpdateResult.FAIL_DBO;

	/** Reads the project's feed, and downloads its newest file if that is not the plugin's version. */
	public Updater(final Plugin plugin, final String slug, final File file, final UpdateType type, final boolean announce) {
		try {
			HttpURLConnection feed = (HttpURLConnection) new URL("http://dev.bukkit.org/server-mods/" + slug + "/files.rss").openConnection();
			if (feed.getResponseCode() == 404) {
				result = UpdateResult.FAIL_BADSLUG;
				return;
			}
			Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed.getInputStream()).getElementsByTagName("item").item(0);
			String title = item == null ? " v" + plugin.getDescription().getVersion() : item.getElementsByTagName("title").item(0).getTextContent();
			if (!title.contains(" v")) {
				result = UpdateResult.FAIL_NOVERSION;
			} else if (title.substring(title.lastIndexOf(" v") + 2).equals(plugin.getDescription().getVersion())) {
				result = UpdateResult.NO_UPDATE;
			} else {
				result = UpdateResult.FAIL_DOWNLOAD;
				new File(file.getParentFile(), "update").mkdir();
				InputStream download = new URL(item.getElementsByTagName("link").item(0).getTextContent()).openStream();
				Files.copy(download, new File(file.getParentFile(), "update/" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				download.close();
				result = UpdateResult.SUCCESS;
			}
		} catch (Exception ex) {
			// result names the step that failed.
		}
	}

	/** Returns how the check went. */
	public UpdateResult getResult() {
		return result;
	}
}
