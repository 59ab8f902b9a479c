/*
 * Stand-in for the package server (not the real one): serves a folder over HTTP on 127.0.0.1,
 * with an ETag taken from each file's content, Last-Modified and Date, 304 for a matching
 * If-None-Match and 404 for a missing file; stores each POSTed upload in <folder>/uploads/,
 * named by the file name in X-Src-File.
 *
 * run: java stubs/PackageServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class PackageServer {

	public static void main(String[] args) throws Exception {
		File root = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/", ex -> {
			try {
				handle(root, ex);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.start();
		System.out.println("PackageServer: serving " + root + " on http://127.0.0.1:" + args[0]);
	}

	static void handle(File root, HttpExchange ex) throws Exception {
		System.out.println("PackageServer: " + ex.getRequestMethod() + " " + ex.getRequestURI());

		if (ex.getRequestMethod().equals("POST")) {
			File dest = new File(root, "uploads/" + new File(ex.getRequestHeaders().getFirst("X-Src-File")).getName());
			dest.getParentFile().mkdirs();
			Files.copy(ex.getRequestBody(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ex.sendResponseHeaders(200, -1);
			return;
		}

		File f = new File(root, ex.getRequestURI().getPath());
		if (!f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}

		byte[] body = Files.readAllBytes(f.toPath());
		String etag = "\"" + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(body)).toString(16) + "\"";

		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));

		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
