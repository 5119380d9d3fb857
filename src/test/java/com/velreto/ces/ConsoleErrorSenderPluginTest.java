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
	private static final String ACCOUNT = "PasteBinAPIToken: KEY\nPasteBinUsername: bob\nPasteBinPassword: ";
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private File plugins;
	private Bukkit server;

	@BeforeClass
	public static void startServices() throws Exception {
		stubs.Services.main(new String[] { "KEY", "bob", "secret", "target/updates" });
	}

	/** Starts the server with the plugin, a config.yml or none, and the update feed's one file or none. */
	private void start(final String config, final String feed) throws Exception {
		File folder = new File("target/updates/console-error-sender");
		for (File file : folder.exists() ? folder.listFiles() : new File[0]) {
			file.delete();
		}
		folder.delete();
		plugins = Files.createTempDirectory("plugins").toFile();
		write(plugins + "/ConsoleErrorSender/config.yml", config);
		write(folder + "/" + feed, feed);
		Files.copy(new File("target/ConsoleErrorSender.jar").toPath(), new File(plugins, "ConsoleErrorSender.jar").toPath());
		System.setOut(new PrintStream(output, true));
		System.setErr(System.out);
		server = new Bukkit(plugins);
	}

	private static void write(final String file, final String text) throws IOException {
		if (text != null) {
			new File(file).getParentFile().mkdirs();
			Files.write(new File(file).toPath(), text.getBytes());
		}
	}

	private String read(final String file) throws IOException {
		return new String(Files.readAllBytes(new File(plugins, file).toPath()));
	}

	private boolean has(final String text) {
		return output.toString().contains(text);
	}

	/** Waits for each text in the console, and fails without it. */
	private void await(final String... texts) throws InterruptedException {
		for (String text : texts) {
			for (int i = 0; i < 100 && !has(text); i++) {
				Thread.sleep(100);
			}
			assertTrue(output.toString(), has(text));
		}
	}

	private void run(final String... commands) throws InterruptedException {
		for (String command : commands) {
			server.command(command);
		}
	}

	@After
	public void stop() throws InterruptedException {
		run("stop");
		System.setOut(CONSOLE);
		System.setErr(CONSOLE);
	}

	@Test
	public void firstStartWritesDefaultsGreetsAndPassesOnPasteBinErrors() throws Exception {
		start(null, null);
		await("Bad API request, invalid api_dev_key");
		run("join alice", "join op ces.listen", "log SEVERE Something broke", "stop");
		await("[to alice] Welcome to the server.", "[to op] PasteBin answered with an error: Bad API request, invalid api_dev_key", "The project was not found on dev.bukkit.org.", "UpdateGraph/Yes=1");
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: true"));
		assertTrue(read("ConsoleErrorSender/messages.yml").contains("Message_1: Welcome to the server."));
	}

	@Test
	public void valueOfWrongTypeDisablesPlugin() throws Exception {
		start("SupportAuthor: maybe", null);
		run("join alice");
		await("InvalidConfigurationException");
		assertFalse(has("[to alice]"));
	}

	@Test
	public void eachListenerIsSentLinksToPastesOfSevereRecordsAndEditedSettingIsKept() throws Exception {
		start(ACCOUNT + "secret\nSupportAuthor: false", "ConsoleErrorSender v1.0");
		await("Logged in to PasteBin with the user key ********.");
		run("join op ces.listen", "join guest", "log WARNING Something is odd", "log SEVERE Something broke in Foo$Bar", "quit guest");
		Thread.sleep(1000);
		run("log SEVERE Something broke again", "quit op", "log SEVERE Nobody listens", "stop");
		String[] console = output.toString().split("named |\\[to op\\] A console error was pasted: ");
		assertEquals(5, console.length);
		assertFalse(has("[to guest] A console"));
		await("No update is available.");
		assertEquals("[SEVERE] Something broke in Foo$Bar\n\nPaste created by ConsoleErrorSender v1.0", new Scanner(new URL(console[2].split("\n")[0].replace(".com/", ".com/raw/")).openStream()).useDelimiter("\\A").next());
		assertNotEquals(console[1].substring(0, 19), console[3].substring(0, 19));
		assertTrue(read("ConsoleErrorSender/config.yml").contains("SupportAuthor: false"));
	}

	@Test
	public void supportAuthorLinksThroughAdflyEvenAsGuestAndNoUpdateCheckWhenOff() throws Exception {
		start(ACCOUNT + "wrong\nAutoUpdateOnLoad: false", "ConsoleErrorSender v1.0");
		await("PasteBin answered with an error: Bad API request, invalid login");
		run("join op ces.listen", "log SEVERE Something broke", "stop");
		HttpURLConnection adfly = (HttpURLConnection) new URL(output.toString().split("pasted: ")[1].split("\n")[0]).openConnection();
		adfly.setInstanceFollowRedirects(false);
		assertEquals("adf.ly", adfly.getURL().getHost());
		assertTrue(adfly.getHeaderField("Location").startsWith("https://pastebin.com/"));
		await("by Guest", "UpdateGraph/No=1");
		assertFalse(has("[ConsoleErrorSender]"));
	}

	@Test
	public void newerVersionIsDownloadedToUpdateFolder() throws Exception {
		start(null, "ConsoleErrorSender v2.0");
		await("An update was downloaded.");
		assertEquals("ConsoleErrorSender v2.0", read("update/ConsoleErrorSender.jar"));
	}
}
