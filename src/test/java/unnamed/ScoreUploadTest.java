/*
 * Runs score submission against an HTTP server on a loopback port that the JVM uses as its HTTP
 * proxy. That server is either ScoreServer, loaded by reflection and writing to a temporary file,
 * or an inline server. submit writes a four-entry score record, opens menu 27, presses -6 and
 * waits up to 20 s for menu 34 or 35; 35 follows a successful send and 34 a failed one. @After
 * stops any server and clears the proxy properties, so later tests connect directly.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zenvalin.blob.Main;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

// High scores > submit through GameScreen and ScoreUploader, against stubs/ScoreServer
public class ScoreUploadTest
{
	private HttpServer server;
	private File file;

	private int startServer () throws Exception
	{
		file = File.createTempFile("scores", ".txt");
		file.deleteOnExit();
		// ScoreServer is found by name and started on port 0, so the system picks a free port,
		// which is read back from the bound address.
		server = (HttpServer) Class.forName("ScoreServer").getMethod("start", int.class, String.class).invoke(null, 0, file.getPath());
		return server.getAddress().getPort();
	}

	@After
	public void stop ()
	{
		if (server != null)
			server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// Saves a board with the game's record API, submits it from menu 27 and returns the menu it ends on
	private static int submit (int proxyPort, String firstName) throws Exception
	{
		Main m = Emu.start();
		Emu.awaitState(1, 30000);
		m.openRecordForWrite("score");
		// Four entries, each a UTF name and three ints; only the first holds values.
		for (int i = 0; i < 4; ++i)
		{
			m.recordOut.writeUTF(i == 0 ? firstName : "");
			m.recordOut.writeInt(i == 0 ? 1234 : 0);
			m.recordOut.writeInt(i == 0 ? 56789 : 0);
			m.recordOut.writeInt(i == 0 ? 78 : 0);
		}
		m.finishRecord(true);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		m.menu.changeMenu((byte) 27);
		m.canvas.keyPressed(-6);
		Emu.until(() -> Emu.mode() == 34 || Emu.mode() == 35, 20000);
		return Emu.mode();
	}

	private String saved () throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void submittedBoardIsStoredAndReportedSent () throws Exception
	{
		assertEquals(35, submit(startServer(), "Ann Lee"));
		// The stored file has one tab-separated line per entry, with empty entries written as an
		// empty name and zeros.
		assertEquals("Ann Lee\t1234\t56789\t78\n\t0\t0\t0\n\t0\t0\t0\n\t0\t0\t0\n", saved());
	}

	@Test
	public void okEndedByNulIsReportedSent () throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The body is "ok" followed by a NUL byte, declared as 3 bytes; the client must still
			// report it sent.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 'o', 'k', 0 });
			exchange.close();
		});
		server.start();
		assertEquals(35, submit(server.getAddress().getPort(), "Cy"));
	}

	@Test
	public void serverDownShowsFailure () throws Exception
	{
		// The port is released before submit, so nothing listens there and the menu ends on 34.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(34, submit(port, "Bo"));
	}
}
