/* Stand-in for the Bukkit API's PluginDescriptionFile: the plugin.yml of a plugin's jar. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

	private final Map<String, Object> values;

	public PluginDescriptionFile(final InputStream stream) {
		values = new Yaml().load(stream);
	}

	public String getName() {
		return "" + values.get("name");
	}

	public String getVersion() {
		return "" + values.get("version");
	}

	public String getMain() {
		return "" + values.get("main");
	}
}
