/*
 * Runs the built plugin jar end to end. One shared Services instance answers the web requests, and
 * each test boots a fresh stub server on a temporary plugins folder through start, drives it with
 * console commands through run, and checks standard output with await. stdout and stderr share one
 * buffer, and start clears it, so each test sees only its own output. The config text and feed
 * name passed to start choose the login and update paths.
 */
package com.velreto.ces;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Scanner;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.junit.*;

/** Runs the plugin's jar on the stand-in server and services. */
public class ConsoleErrorSenderPluginTest {

	private static final String ACCOUNT = "PasteBinAPIToken: KEY\nPasteBinUsername: bob\nPasteBinPassword: ";
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Path plugins;
	private Bukkit server;

	@BeforeClass
	public static void startServices() throws Exception {
		System.setOut(new PrintStream(output, true));
		// The stub's ConsoleHandler is built in the server constructor, after this redirect, so
		// log lines also land in the buffer.
		System.setErr(System.out);
		// Dev key KEY, user bob, password secret; a slug's feed lists the folder target/<slug>,
		// which start fills as target/console-error-sender.
		stubs.Services.main(new String[] { "KEY", "bob", "secret", "target" });
	}

	/** Starts the server with the plugin, and a config.yml and update file if given. */
	private void start(final String config, final String feed) throws Exception {
		// Emptying and removing this folder makes the feed answer 404, the bad-slug case; files go
		// first because delete fails on a non-empty folder.
		File folder = new File("target/console-error-sender");
		for (File file : folder.exists() ? folder.listFiles() : new File[0]) {
			file.delete();
		}
		folder.delete();
		plugins = Files.createTempDirectory("plugins");
		Files.createDirectory(plugins.resolve("ConsoleErrorSender"));
		Files.copy(Paths.get("target/ConsoleErrorSender.jar"), plugins.resolve("ConsoleErrorSender.jar"));
		if (config != null) {
			Files.write(plugins.resolve("ConsoleErrorSender/config.yml"), config.getBytes());
		}
		if (feed != null) {
			folder.mkdir();
			// The file's name is the feed title and its content is that same text, so the title's
			// version decides between no update and a download, and a downloaded jar holds the
			// title, as the last test checks.
			Files.write(new File(folder, feed).toPath(), feed.getBytes());
		}
		output.reset();
		server = new Bukkit(plugins.toFile());
	}

	/** Waits for each text in the console, and fails without it. */
	private void await(final String... texts) throws InterruptedException {
		for (String text : texts) {
			for (int i = 0; i < 100 && !output.toString().contains(text); i++) {
				Thread.sleep(100);
			}
			assertTrue(output.toString(), output.toString().contains(text));
		}
	}

	private void run(final String... commands) throws Exception {
		for (String command : commands) {
			server.command(command);
		}
	}

	private String read(final String file) throws IOException {
		return new String(Files.readAllBytes(plugins.resolve(file)));
	}

	@After
	public void stop() throws Exception {
		// Most tests already stopped; a second stop only joins finished tasks, and
		// setEnabled(false) does nothing on a disabled plugin.
		run("stop");
	}

	@Test
	public void firstStartWritesDefaultsGreetsAndPassesOnPasteBinErrors() throws Exception {
		start(null, null);
		await("Bad API request, invalid api_dev_key");
		run("join alice", "join op ces.listen", "log SEVERE Something broke", "stop");
		await("[to alice] Welcome to the server.", "[to op] PasteBin error: Bad API request, invalid api_dev_key", "The project was not found on dev.bukkit.org.", "UpdateGraph/Yes=1");
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: true"));
		assertTrue(read("ConsoleErrorSender/messages.yml").contains("Message_1: Welcome to the server."));
	}

	@Test
	public void valueOfWrongTypeDisablesPlugin() throws Exception {
		start("SupportAuthor: maybe", null);
		run("join alice");
		await("InvalidConfigurationException");
		assertFalse(output.toString().contains("[to alice]"));
	}

	@Test
	public void listenersGetPasteLinksOfSevereRecordsAndSettingsAreKept() throws Exception {
		start(ACCOUNT + "secret\nSupportAuthor: false", "ConsoleErrorSender v1.0");
		await("Logged in to PasteBin, user key ********.");
		run("join op ces.listen", "join guest", "log WARNING odd");
		LogRecord record = new LogRecord(Level.SEVERE, "Foo$Bar {0}");
		record.setParameters(new Object[] { "broke" });
		record.setThrown(new Error("cause"));
		// date() waits for this lock.
		synchronized (ConsoleErrorSenderPlugin.class) {
			server.getLogger().log(record);
			assertFalse(output.toString().contains("[to op] Console"));
		}
		run("quit guest");
		Thread.sleep(1000);
		run("log SEVERE again", "quit op", "log SEVERE unheard", "stop");
		// Delimiters are each paste's name line and each link sent to op or guest; five pieces
		// mean two pastes, two links to op, none to guest and no paste of the unheard record.
		String[] console = output.toString().split("named |\\[to op\\] Console error: |\\[to guest\\] Console");
		assertEquals(5, console.length);
		await("No update is available.");
		// Reads the paste back through /raw/ and folds the stack frames into "at" so the expected
		// text is fixed.
		assertEquals("[SEVERE] Foo$Bar broke\njava.lang.Error: cause\nat\n\nPaste created by ConsoleErrorSender v1.0", new Scanner(new URL(console[2].split("\n")[0].replace(".com/", ".com/raw/")).openStream()).useDelimiter("\\A").next().replaceFirst("(\tat .*\n)+", "at\n"));
		// The one-second sleep lets the two paste names differ in their first 19 characters.
		assertNotEquals(console[1].substring(0, 19), console[3].substring(0, 19));
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: false"));
	}

	@Test
	public void supportAuthorLinksThroughAdflyAndUpdatesCanBeOff() throws Exception {
		start(ACCOUNT + "wrong\nAutoUpdateOnLoad: false", "ConsoleErrorSender v1.0");
		await("PasteBin error: Bad API request, invalid login");
		run("join op ces.listen", "log SEVERE Something broke", "stop");
		await("[to op] Console error: http://adf.ly/", "UpdateGraph/No=1");
		assertFalse(output.toString().contains("[ConsoleErrorSender]"));
	}

	@Test
	public void newerVersionIsDownloadedToUpdateFolder() throws Exception {
		start(null, "ConsoleErrorSender v2.0");
		await("An update was downloaded.");
		assertEquals("ConsoleErrorSender v2.0", read("update/ConsoleErrorSender.jar"));
	}
}
