package com.velreto.ces;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;

/** A YAML file whose settings are the public fields of the subclass. */
public class Config {

	protected File CONFIG_FILE;
	protected String CONFIG_HEADER;

	/** Reads the file into the fields, and writes back the settings that it lacks. */
	public void init() throws InvalidConfigurationException {
		boolean lacking = !CONFIG_FILE.exists();
		try {
			if (!lacking) {
				Map<String, Object> values = new Yaml().load(new String(Files.readAllBytes(CONFIG_FILE.toPath()), "UTF-8"));
				for (Field field : getClass().getFields()) {
					if (values.containsKey(field.getName())) {
						field.set(this, values.get(field.getName()));
					} else {
						lacking = true;
					}
				}
			}
		} catch (Exception ex) {
			throw new InvalidConfigurationException(ex);
		}
		if (lacking) {
			save();
		}
	}

	/** Writes the header and the fields to the file. */
	public void save() throws InvalidConfigurationException {
		try {
			CONFIG_FILE.getParentFile().mkdirs();
			Files.write(CONFIG_FILE.toPath(), ("# " + CONFIG_HEADER.replace("\n", "\n# ") + "\n" + new Yaml().dumpAsMap(this)).getBytes("UTF-8"));
		} catch (Exception ex) {
			throw new InvalidConfigurationException(ex);
		}
	}
}
