/* Stand-in for the Bukkit API's PluginDescriptionFile: a jar's plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

public class PluginDescriptionFile {

	private final Map<String, Object> values;

	public PluginDescriptionFile(InputStream stream) {
		values = new org.yaml.snakeyaml.Yaml().load(stream);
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
