package unnamed;

import com.zenvalin.blob.Main;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Runs the game's MIDlet in a MicroEmulator host inside the test JVM, without a window, with the
 * record stores in memory and the game's classes on the test's own class loader, so tests reach
 * the same objects the running game uses.
 */
public final class Emu
{
	private static Main main;

	public static synchronized Main start ()
	{
		// One emulator per JVM, shared by every test class.
		if (main != null)
			return main;
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent () { return display; }
			public InputMethod getDeviceInputMethod () { return input; }
			public DeviceDisplay getDeviceDisplay () { return deviceDisplay; }
			public FontManager getDeviceFontManager () { return fonts; }
			public InputStream getResourceAsStream (String name) { return Emu.class.getResourceAsStream(name); }
			public boolean platformRequest (String url) { return false; }
		};
		Common emulator = new Common(context);
		List params = new ArrayList();
		// Loads Main with the test's class loader. Under another loader, the cast to Main below
		// would fail.
		params.add("--usesystemclassloader");
		// Record stores are kept in memory, so each test run starts without any.
		params.add("--rms");
		params.add("memory");
		params.add("com.zenvalin.blob.Main");
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		main = (Main) MIDletBridge.getCurrentMIDlet();
		return main;
	}

	// Waits until the game's state is the one given, or fails after the time given
	public static void awaitState (int state, long millis) throws InterruptedException
	{
		until(() -> main.state == state, millis);
	}

	// Waits until the condition holds, or fails after the time given
	public static void until (BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited " + millis + " ms in game state " + main.state + ", menu " + mode());
			// Polls every 5 ms.
			Thread.sleep(5);
		}
	}

	// Waits until the game loop has begun the given number of frames more
	public static void frames (int n) throws Exception
	{
		// frameCount is read by reflection, boxed as an Integer.
		int end = (Integer) field(main, "frameCount") + n;
		until(() -> (Integer) field(main, "frameCount") >= end, 10000);
	}

	// Presses and lets go of a key as the host does, then lets the game loop take it
	public static void press (int key) throws Exception
	{
		main.canvas.keyPressed(key);
		main.canvas.keyReleased(key);
		frames(2);
	}

	// Holds the game loop, so the test runs the frames, once a frame under way has ended
	public static void hold () throws Exception
	{
		main.canvas.busy = true;
		// Waits two frames so that one begun before busy was set has ended.
		frames(2);
	}

	// Holds the game loop, drops the level and lets the menu run again
	public static void leaveLevel () throws Exception
	{
		// The loop is held before the level is reset, so the reset does not run during a frame.
		hold();
		main.level.reset();
		main.state = 1;
		main.canvas.busy = false;
	}

	// The menu or panel on show
	public static int mode ()
	{
		return (Byte) field(main.menu, "mode");
	}

	public static Object field (Object o, String name)
	{
		try
		{
			// getDeclaredField finds only fields declared on the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	// A text as the characters it shows
	public static String string (byte[] b)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(Text.charMaps[3].charAt(b[i]));
		return s.toString();
	}
}
