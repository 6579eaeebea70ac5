package com.garmera.sabyangambus.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the web server that the remote tracks, the M3U playlist and the live stream (with
 * its Shoutcast v1 status page /7.html) come from. It serves the plain files of stubs/audiohost
 * (found from the project folder) on 127.0.0.1; a path with no file gives 404. Tests call
 * start(PORT) and stop(); main serves until the process is killed.
 */
public final class AudioHost
{
	public static final int PORT = 8557;

	private final HttpServer server;

	private AudioHost(HttpServer server)
	{
		this.server = server;
	}

	public static AudioHost start(int port) throws IOException
	{
		final File root = new File("stubs/audiohost").getAbsoluteFile();
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return new AudioHost(server);
	}

	private static void serve(File root, HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
				: name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".html") ? "text/html" : "application/octet-stream");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : file.length());
		try (OutputStream out = exchange.getResponseBody())
		{
			if (!head) Files.copy(file.toPath(), out);
		}
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		start(PORT);
	}
}
