/* Stand-in for the Bukkit API's BukkitRunnable: runs the task on a thread of its own. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	public void runTaskAsynchronously(Plugin plugin) {
		new Thread(this).start();
	}
}
