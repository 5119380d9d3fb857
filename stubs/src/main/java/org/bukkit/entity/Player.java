/* Stand-in for the Bukkit API's Player: prints what the player is sent. */
package org.bukkit.entity;

import java.util.List;

public class Player {

	private final String name;
	private final List<String> permissions;

	public Player(final String name, final List<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(final String message) {
		System.out.println("[to " + name + "] " + message);
	}

	public boolean hasPermission(final String permission) {
		return permissions.contains(permission);
	}
}
