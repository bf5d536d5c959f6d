package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zenvalin.blob.Main;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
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
		Field mode = GameScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		m.menu.changeMenu((byte) 27);
		m.canvas.keyPressed(-6);
		long end = System.currentTimeMillis() + 20000;
		while (mode.getByte(m.menu) != 34 && mode.getByte(m.menu) != 35 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return mode.getByte(m.menu);
	}

	private String saved () throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void submittedBoardIsStoredAndReportedSent () throws Exception
	{
		assertEquals(35, submit(startServer(), "Ann Lee"));
		assertEquals("Ann Lee\t1234\t56789\t78\n\t0\t0\t0\n\t0\t0\t0\n\t0\t0\t0\n", saved());
	}

	@Test
	public void serverDownShowsFailure () throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(34, submit(port, "Bo"));
	}

	@Test
	public void boardWithWrongChecksumIsRefused () throws Exception
	{
		Field keyField = GameScreen.class.getDeclaredField("cipherKey");
		keyField.setAccessible(true);
		Object menu = Emu.start().menu;
		byte[] key = (byte[]) keyField.get(menu);
		// A key byte used only to offset a score or moves (uses 6i+1, 6i+5 of 28; 25..28 make the
		// checksum): the values still decode, only the checksum is off
		int j = 0;
		for (boolean offsetOnly = false; !offsetOnly;)
		{
			offsetOnly = true;
			++j;
			for (int n = j; n <= 28; n += key.length)
				offsetOnly &= n <= 24 && (n % 6 == 1 || n % 6 == 5);
		}
		byte[] other = key.clone();
		other[j] += 2;
		keyField.set(menu, other);
		try
		{
			assertEquals(34, submit(startServer(), "Cy"));
		}
		finally
		{
			keyField.set(menu, key);
		}
		assertEquals("", saved());
	}

	private int status (int port, String method, String path, byte[] body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (body != null)
		{
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		return c.getResponseCode();
	}

	@Test
	public void otherRequestsAndCutBoardsGetErrors () throws Exception
	{
		int port = startServer();
		assertEquals(404, status(port, "GET", "/scores/upload_score.php", null));
		assertEquals(404, status(port, "POST", "/scores/other.php", new byte[] { 1 }));
		assertEquals(400, status(port, "POST", "/scores/upload_score.php", "phone\nAnn\n".getBytes()));
		assertEquals("", saved());
	}
}
