/*
 * Stand-in for the score server that High scores > submit posts to (the request for
 * upload_score.php that GameScreen builds and ScoreUploader sends). The game reaches it through the
 * JVM proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); the URL stays as it is.
 * It checks each scoreboard the way GameScreen encoded it, appends the accepted ones to FILE (one
 * line per entry: name, score, time, moves, tab separated) and answers "ok"; a malformed or wrong
 * board gets 400, any other request 404.
 *
 * Run: java -cp target/classes stubs/ScoreServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import unnamed.Text;

public final class ScoreServer implements HttpHandler
{
	private final String file;

	private ScoreServer (String file)
	{
		this.file = file;
	}

	public static void main (String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("score stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", boards go to " + args[1]);
	}

	// Port 0 takes a free port; the caller reads it from the returned server
	public static HttpServer start (int port, String file) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ScoreServer(file));
		server.start();
		return server;
	}

	public final void handle (HttpExchange exchange) throws IOException
	{
		int status = HttpURLConnection.HTTP_NOT_FOUND;
		// Through a proxy the request line holds the absolute URL; its path is what matters here
		if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("upload_score.php"))
		{
			String[] entries = parse(readAll(exchange.getRequestBody()));
			status = HttpURLConnection.HTTP_BAD_REQUEST;
			if (entries != null)
			{
				store(entries);
				status = HttpURLConnection.HTTP_OK;
			}
		}
		byte[] body = (status == HttpURLConnection.HTTP_OK ? "ok" : status == HttpURLConnection.HTTP_BAD_REQUEST ? "bad scoreboard" : "not found").getBytes("US-ASCII");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll (InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static int next (int keyIndex, byte[] key)
	{
		return (keyIndex + 1 == key.length) ? 0 : keyIndex + 1;
	}

	// Undoes "(value + offset) * scale"; null when the number is not one the game could send
	private static Integer unscale (int sent, int offset, int scale)
	{
		if (scale == 0 || sent % scale != 0)
			return null;
		return Integer.valueOf(sent / scale - offset);
	}

	/*
	 * The body: platform line, then four times a name line ("\n" ended, String.getBytes on the
	 * same machine, so the default charset) and three scaled ints (score, time, moves), then the
	 * checksum int and a byte 1. Returns the four entries, or null when the body is not a board
	 * GameScreen built with the key.
	 */
	static String[] parse (byte[] data)
	{
		byte[] key = Text.textBytes(0, "scorekeyplaceholder");
		for (int i = 0; i < key.length; ++i)
			++key[i];
		if (key.length == 0)
			return null;
		int at = lineEnd(data, 0);
		if (at < 0)
			return null;
		ByteBuffer values = ByteBuffer.wrap(data);
		String[] entries = new String[4];
		int keyIndex = 0;
		int checksum = 0;
		for (int i = 0; i < 4; ++i)
		{
			int end = lineEnd(data, at);
			if (end < 0 || end + 12 > data.length)
				return null;
			String line = new String(data, at, end - at, Charset.defaultCharset());
			for (int j = 0; j < line.length(); ++j)
				checksum += line.charAt(j);
			int offset = key[keyIndex = next(keyIndex, key)];
			Integer score = unscale(values.getInt(end), offset, key[keyIndex = next(keyIndex, key)]);
			offset = -key[keyIndex = next(keyIndex, key)];
			Integer time = unscale(values.getInt(end + 4), offset, key[keyIndex = next(keyIndex, key)]);
			offset = key[keyIndex = next(keyIndex, key)];
			Integer moves = unscale(values.getInt(end + 8), offset, key[keyIndex = next(keyIndex, key)]);
			if (score == null || time == null || moves == null)
				return null;
			checksum += score.intValue();
			checksum += time.intValue() / 1000 + moves.intValue();
			entries[i] = line.substring(0, line.length() - 1) + "\t" + score + "\t" + time + "\t" + moves;
			at = end + 12;
		}
		long product = (long) checksum * key[keyIndex = next(keyIndex, key)];
		int modulus = key[keyIndex = next(keyIndex, key)];
		modulus *= key[keyIndex = next(keyIndex, key)];
		modulus *= key[keyIndex = next(keyIndex, key)];
		modulus *= key[keyIndex = next(keyIndex, key)];
		if (modulus == 0 || at + 5 != data.length || data[at + 4] != 1 || values.getInt(at) != (int) (product % modulus))
			return null;
		return entries;
	}

	// Index just past the next '\n' from the given index, or -1
	private static int lineEnd (byte[] data, int from)
	{
		for (int i = from; i < data.length; ++i)
			if (data[i] == '\n')
				return i + 1;
		return -1;
	}

	private synchronized void store (String[] entries) throws IOException
	{
		Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try
		{
			for (int i = 0; i < entries.length; ++i)
				out.write(entries[i] + "\n");
		}
		finally
		{
			out.close();
		}
	}
}
