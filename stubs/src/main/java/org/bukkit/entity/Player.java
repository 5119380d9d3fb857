/* Stand-in for the Bukkit API's Player: prints what the player is sent. */
package org.bukkit.entity;

import java.util.List;

public record Player(String getName, List<String> permissions) {

	public void sendMessage(String message) {
		System.out.println("[to " + getName + "] " + message);
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}
}
