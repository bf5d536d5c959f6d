package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;

// Strings and text drawing
public final class Text
{
	public static String[] languageCodes = { "en", "de" };
	public static int selectedIndex;
	public static byte[][] rowLabels;
	public static short[] levelIds = {
		93, 112, 90, 77, 72, 73, 75, 76, 84, 78, 79, 81, 82, 83, 85, 107, 86,
		87, 88, 89, 91, 92, 95, 96, 123, 98, 99, 100, 101, 102, 104, 105, 106, 128,
		108, 109, 110, 111, 113, 114, 115, 116, 117, 118, 133, 119, 120, 121, 122, 124, 134 };
	public static short[] bonusCodes = { 125, 126, 127, 129, 130 };
	public static String[] charMaps = new String[4];
	public static int[] rowHeights = new int[4];

	public boolean[] usedFlags = new boolean[256];
	private Main game;

	public Text (Main m)
	{
		game = m;
	}

	public static void loadStrings () { }
	public static byte[] textBytes (int font, String s) { return new byte[0]; }
	public static byte[] numberBytes (int font, int n) { return new byte[0]; }
	public static byte[] joinRows (byte[][] parts) { return new byte[0]; }
	public static int measure (int font, byte[] text, int length) { return 0; }
	public static void drawText (Graphics g, int colour, byte[] text, int x, int y, int clipLeft, int clipRight, int anchor) { }
	public static byte[][] wrap (int font, byte[] text, int width) { return new byte[0][]; }

	public final void reload () { }
	public final void build () { }
	public final void load () { }
	public final void release () { }
	public final void rebuild () { }
	public final byte fontOf (int id) { return 0; }
	public final byte[][] rowsOf (int id) { return new byte[0][]; }
	public final byte[] textOf (int id) { return new byte[0]; }
	public final int widthOf (int id) { return 0; }
}
