// Stand-in for the campus portal: serves the files of a folder and the version API that
// UpgradeActivity.fetchLatestVersion posts to, bound to 127.0.0.1 only.
// Run: java stubs/portal/PortalServer.java <folder> <port>
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalServer
{
	static final String API_PATH = "/_layouts/15/ZWUWSBS/Api/PublicApi.aspx";
	static final Pattern TYPE = Pattern.compile("\"Type\"\\s*:\\s*\"([^\"]*)\"");
	static final String TEXT = "text/plain; charset=utf-8";

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Portal stub listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Port 0 picks any free port; read it back from getAddress().getPort(). */
	public static HttpServer start(File folder, int port) throws IOException
	{
		Path root = folder.toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> {
			try (exchange)
			{
				handle(exchange, root);
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, Path root) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (method.equals("POST") && path.equals(API_PATH))
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = TYPE.matcher(URLDecoder.decode(body, StandardCharsets.UTF_8));
			Path versionFile = root.resolve("version.txt");
			String version = Files.isRegularFile(versionFile) ? Files.readString(versionFile).trim() : "";
			boolean ok = m.find() && m.group(1).equals("AndroidVersion") && !version.isEmpty();
			String json = ok ? "{\"RetCode\":0,\"Data\":\"" + version.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
					: "{\"RetCode\":1,\"Data\":\"\"}";
			send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!method.equals("GET") && !method.equals("HEAD"))
		{
			send(exchange, 405, TEXT, "method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("/"))
		{
			String html = "<!DOCTYPE html><html><body><h1>Portal stub</h1></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path file = root.resolve(path.substring(1)).normalize();
		if (!file.startsWith(root))
		{
			send(exchange, 403, TEXT, "forbidden".getBytes(StandardCharsets.UTF_8));
		}
		else if (!Files.isRegularFile(file))
		{
			send(exchange, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
		}
	}

	static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD"))
		{
			// a HEAD response passes -1 and sets the length itself
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		// 0 would mean chunked, -1 sends Content-Length: 0
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
