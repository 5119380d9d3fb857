/* Stand-in for PasteBin (https), adf.ly, dev.bukkit.org and report.mcstats.org. Arguments: DEV_KEY USER PASSWORD UPDATE_FOLDER. */
package stubs;

import java.io.*;
import java.net.*;
import java.util.*;
import javax.net.ssl.SSLContext;
import com.sun.net.httpserver.*;

public class Services {

	private static String[] account;
	private static Map<String, String> users = new HashMap<>();
	private static List<String> pastes = new ArrayList<>();
	private static List<String> links = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		account = args;
		HttpsServer pastebin = HttpsServer.create(new InetSocketAddress(443), 0);
		pastebin.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		pastebin.createContext("/", exchange -> reply(exchange, 200, pastebin(exchange.getRequestURI().getPath(), form(new String(exchange.getRequestBody().readAllBytes())))));
		HttpServer web = HttpServer.create(new InetSocketAddress(80), 0);
		web.createContext("/api.php", exchange -> {
			links.add(form(exchange.getRequestURI().getRawQuery()).get("url"));
			reply(exchange, 200, "http://adf.ly/" + (links.size() - 1));
		});
		web.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Location", links.get(Integer.parseInt(exchange.getRequestURI().getPath().substring(1))));
			reply(exchange, 302, "");
		});
		web.createContext("/server-mods/", exchange -> {
			File[] files = new File(args[3], exchange.getRequestURI().getPath().split("/")[2]).listFiles();
			String feed = "<rss><channel>";
			for (File file : files == null ? new File[0] : files) {
				feed += "<item><title>" + file.getName() + "</title><link>" + file.toURI() + "</link></item>";
			}
			reply(exchange, files == null ? 404 : 200, feed + "</channel></rss>");
		});
		// Prints the report and stores nothing; tests find graph values such as UpdateGraph/Yes=1
		// in this line.
		web.createContext("/plugin/", exchange -> {
			System.out.println("Statistics: " + exchange.getRequestURI().getPath().substring(8) + " " + form(new String(exchange.getRequestBody().readAllBytes())));
			reply(exchange, 200, "");
		});
		pastebin.start();
		web.start();
	}

	private static String pastebin(String path, Map<String, String> form) {
		if (path.startsWith("/raw/")) {
			return pastes.get(Integer.parseInt(path.substring(5)));
		} else if (!account[0].equals(form.get("api_dev_key"))) {
			return "Bad API request, invalid api_dev_key";
		} else if (path.equals("/api/api_login.php") && account[1].equals(form.get("api_user_name")) && account[2].equals(form.get("api_user_password"))) {
			String key = UUID.randomUUID().toString();
			users.put(key, account[1]);
			return key;
		} else if (path.equals("/api/api_login.php")) {
			return "Bad API request, invalid login";
		} else if (!form.get("api_user_key").isEmpty() && !users.containsKey(form.get("api_user_key"))) {
			return "Bad API request, invalid api_user_key";
		}
		pastes.add(form.get("api_paste_code"));
		System.out.println("PasteBin: " + (pastes.size() - 1) + " named " + form.get("api_paste_name") + ", expires " + form.get("api_paste_expire_date") + ", by " + users.getOrDefault(form.get("api_user_key"), "Guest"));
		// Links end in the paste's index from 0, which /raw/ serves back; PasteBin gives each
		// paste a random key instead.
		return "https://pastebin.com/" + (pastes.size() - 1);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new TreeMap<>();
		for (String pair : text.split("&")) {
			form.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		exchange.sendResponseHeaders(code, body.isEmpty() ? -1 : body.getBytes().length);
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}
}
