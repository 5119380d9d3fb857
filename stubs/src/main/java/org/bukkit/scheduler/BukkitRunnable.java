/* Stand-in for the Bukkit API's BukkitRunnable: runs the task on a thread of its own. */
package org.bukkit.scheduler;

import java.util.*;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	public static final List<Thread> TASKS = new ArrayList<>();

	public void runTaskAsynchronously(Plugin plugin) {
		TASKS.add(new Thread(this));
		TASKS.get(TASKS.size() - 1).start();
	}
}
