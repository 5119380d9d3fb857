package com.velreto.ces;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.junit.*;

/**
 * Runs the plugin's jar on the stand-in server, against the stand-in web services.
 */
public class ConsoleErrorSenderPluginTest {

	private static final PrintStream CONSOLE = System.out;
	private static final File FEED = new File("target/updates/console-error-sender");
	private static final String ACCOUNT = "PasteBinAPIToken: KEY\nPasteBinUsername: bob\nPasteBinPassword: ";
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private File plugins;
	private Bukkit server;

	@BeforeClass
	public static void startServices() throws Exception {
		stubs.Services.main(new String[] { "KEY", "bob", "secret", "target/updates" });
	}

	/** Starts the server with the plugin's jar, a config.yml or none, and a feed of one file or none. */
	private void start(final String config, final String feed) throws Exception {
		FEED.mkdirs();
		for (File file : FEED.listFiles()) {
			file.delete();
		}
		if (feed == null) {
			FEED.delete();
		} else {
			Files.write(new File(FEED, feed).toPath(), feed.getBytes());
		}
		plugins = Files.createTempDirectory("plugins").toFile();
		new File(plugins, "ConsoleErrorSender").mkdir();
		Files.copy(new File("target/ConsoleErrorSender.jar").toPath(), new File(plugins, "ConsoleErrorSender.jar").toPath());
		if (config != null) {
			Files.write(new File(plugins, "ConsoleErrorSender/config.yml").toPath(), config.getBytes());
		}
		System.setOut(new PrintStream(output, true));
		System.setErr(System.out);
		server = new Bukkit(plugins);
	}

	/** Waits for a text in the console, fails without it, and returns the console. */
	private String await(final String text) throws InterruptedException {
		for (int i = 0; i < 100 && !output.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(output.toString(), output.toString().contains(text));
		return output.toString();
	}

	private void run(final String... commands) {
		for (String command : commands) {
			server.command(command);
		}
	}

	private String read(final String file) throws IOException {
		return new String(Files.readAllBytes(new File(plugins, file).toPath()));
	}

	@After
	public void stop() {
		run("stop");
		System.setOut(CONSOLE);
		System.setErr(CONSOLE);
	}

	@Test
	public void firstStartWritesDefaultsGreetsAndPassesOnPasteBinErrors() throws Exception {
		start(null, null);
		await("Bad API request, invalid api_dev_key");
		run("join alice", "join op ces.listen", "log SEVERE Something broke");
		String console = await("UpdateGraph/Yes=1");
		assertTrue(console.contains("[to alice] Welcome to the server."));
		assertTrue(console.contains("[to op] PasteBin answered with an error: Bad API request, invalid api_dev_key"));
		assertTrue(console.contains("The project was not found on dev.bukkit.org."));
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: true"));
		assertTrue(read("ConsoleErrorSender/messages.yml").contains("Message_1: Welcome to the server."));
	}

	@Test
	public void valueOfWrongTypeDisablesPlugin() throws Exception {
		start("SupportAuthor: maybe", null);
		run("join alice");
		assertTrue(output.toString().contains("InvalidConfigurationException"));
		assertFalse(output.toString().contains("[to alice]"));
	}

	@Test
	public void eachListenerIsSentLinksToPastesOfSevereRecordsAndEditedSettingIsKept() throws Exception {
		start(ACCOUNT + "secret\nSupportAuthor: false", "ConsoleErrorSender v1.0");
		await("Logged in to PasteBin with the user key ********.");
		run("join op ces.listen", "join guest", "log WARNING Something is odd", "log SEVERE Something broke in Foo$Bar", "quit guest");
		Thread.sleep(1000);
		run("log SEVERE Something broke again", "quit op", "log SEVERE Nobody listens");
		String[] console = await("No update is available.").split("named |\\[to op\\] A console error was pasted: ");
		assertEquals(5, console.length);
		assertFalse(output.toString().contains("[to guest] A console"));
		assertEquals("[SEVERE] Something broke in Foo$Bar\n\nPaste created by ConsoleErrorSender v1.0", new Scanner(new URL(console[2].split("\n")[0].replace(".com/", ".com/raw/")).openStream()).useDelimiter("\\A").next());
		assertNotEquals(console[1].substring(0, 19), console[3].substring(0, 19));
		run("stop");
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: false"));
	}

	@Test
	public void supportAuthorLinksThroughAdflyEvenAsGuestAndNoUpdateCheckWhenOff() throws Exception {
		start(ACCOUNT + "wrong\nAutoUpdateOnLoad: false", "ConsoleErrorSender v1.0");
		await("PasteBin answered with an error: Bad API request, invalid login");
		run("join op ces.listen", "log SEVERE Something broke");
		HttpURLConnection adfly = (HttpURLConnection) new URL(await("by Guest").split("pasted: ")[1].split("\n")[0]).openConnection();
		adfly.setInstanceFollowRedirects(false);
		assertEquals("adf.ly", adfly.getURL().getHost());
		assertTrue(adfly.getHeaderField("Location").startsWith("https://pastebin.com/"));
		assertFalse(await("UpdateGraph/No=1").contains("[ConsoleErrorSender]"));
	}

	@Test
	public void newerVersionIsDownloadedToUpdateFolder() throws Exception {
		start(null, "ConsoleErrorSender v2.0");
		await("An update was downloaded.");
		assertEquals("ConsoleErrorSender v2.0", read("update/ConsoleErrorSender.jar"));
	}
}
