package unnamed;

import com.zenvalin.blob.Main;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Strings and text drawing. A text is a byte[] whose bytes index the characters of charMaps[font];
 * '~' breaks a line and '^' at the start of a row marks a title row (bold, centred when drawn).
 * Strings come from /lang/<code>.txt (UTF-8): the first line is the language name, then lines
 * "id=text" under the sections [0] (menu strings in font 0), [3] (menu strings in font 3) and
 * [m] (level message strings, font 3).
 * drawText colour index: 0 selected, 1 highlight, 2 normal (font 0 in palette colours);
 * 3 draws font 3 in the Graphics' current colour.
 */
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

	private static final int[] palette = { 0xffffff, 0xffd24a, 0x8fa3bf };
	// bold font of the same size, for title rows
	private static final byte[] titleFonts = { 0, 0, 2, 2 };
	// message ids the level scripts and the level screen show whatever the level file names
	private static final short[] scriptIds = { 9, 15, 74, 80, 97, 107, 137, 150, 168, 41, 42, 43, 44, 45, 46, 47, 48, 49 };
	private static final byte[] EMPTY = new byte[0];
	private static Font[] faces;

	public boolean[] usedFlags = new boolean[256];
	private byte[][] texts;
	private byte[] fontIds;

	static
	{
		// Every byte of a text must be a valid index into this map.
		String map = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'\"-()/+%&*#=<>_@~^\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df";
		for (int i = 0; i < 4; i++)
			charMaps[i] = map;
	}

	public Text (Main m)
	{
		texts = new byte[256][];
		fontIds = new byte[256];
	}

	// Reads the language names and sets the row heights
	public static void loadStrings ()
	{
		rowLabels = new byte[languageCodes.length][];
		for (int i = 0; i < languageCodes.length; i++)
		{
			try
			{
				Reader in = open(i);
				rowLabels[i] = textBytes(0, readLine(in));
				in.close();
			}
			catch (Exception e)
			{
				// The code itself becomes the label when the file cannot be read.
				rowLabels[i] = textBytes(0, languageCodes[i]);
			}
		}
		// Fills rowHeights.
		face(0);
	}

	public static byte[] textBytes (int font, String s)
	{
		String map = charMaps[font];
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
		{
			int k = map.indexOf(s.charAt(i));
			// Characters missing from the map become '?'.
			b[i] = (byte) (k < 0 ? map.indexOf('?') : k);
		}
		return b;
	}

	public static byte[] numberBytes (int font, int n)
	{
		return textBytes(font, String.valueOf(n));
	}

	public static byte[] joinRows (byte[][] parts)
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].length;
		byte[] b = new byte[n];
		n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			System.arraycopy(parts[i], 0, b, n, parts[i].length);
			n += parts[i].length;
		}
		return b;
	}

	public static int measure (int font, byte[] text, int length)
	{
		// A leading title mark is not measured, and the rest uses the bold face.
		if (length > 0 && text[0] == charMaps[font].indexOf('^'))
			return face(titleFonts[font]).stringWidth(chars(font, text, 1, length));
		return face(font).stringWidth(chars(font, text, 0, length));
	}

	public static void drawText (Graphics g, int colour, byte[] text, int x, int y, int clipLeft, int clipRight, int anchor)
	{
		// Colours 0..2 use font 0 in palette colours. Colour 3 uses font 3 in the current colour.
		int f = colour < 3 ? 0 : 3;
		Font face = face(f);
		int start = 0;
		if (text.length > 0 && text[0] == charMaps[f].indexOf('^'))
		{
			start = 1;
			face = face(titleFonts[f]);
		}
		String s = chars(f, text, start, text.length);
		int w = face.stringWidth(s);
		// Title rows are centred between the clip bounds and x is ignored.
		if (start == 1)
			x = (clipLeft + clipRight - w) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if (colour < 3)
			g.setColor(palette[colour]);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Only the column range is narrowed. The previous clip is restored after drawing.
		g.clipRect(clipLeft, cy, clipRight - clipLeft, ch);
		g.setFont(face);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	// Rows no wider than width (a word wider than that is cut); '~' ends a row. Rows that continue
	// a title row keep the title mark.
	public static byte[][] wrap (int font, byte[] text, int width)
	{
		String map = charMaps[font];
		byte lineBreak = (byte) map.indexOf('~');
		byte space = (byte) map.indexOf(' ');
		byte title = (byte) map.indexOf('^');
		Vector rows = new Vector();
		int start = 0;
		// This is <= so that empty text, or text ending in '~', still yields a final empty row.
		while (start <= text.length)
		{
			int end = start;
			while (end < text.length && text[end] != lineBreak)
				end++;
			boolean isTitle = end > start && text[start] == title;
			int p = start;
			do
			{
				// Continuation rows of a title get the mark prepended, so they measure and draw as
				// titles.
				boolean mark = isTitle && p > start;
				int cut = -1;
				int q = p;
				while (q < end)
				{
					while (q < end && text[q] == space)
						q++;
					while (q < end && text[q] != space)
						q++;
					// cut keeps the end of the last word that fit.
					if (width(font, text, p, q, mark) > width)
						break;
					cut = q;
				}
				// When no whole word fits, take at least one character and then as many as fit, so
				// every row advances.
				if (cut < 0)
				{
					cut = Math.min(p + 1, end);
					while (cut < end && width(font, text, p, cut + 1, mark) <= width)
						cut++;
				}
				rows.addElement(slice(text, p, cut, mark, title));
				p = cut;
				// Spaces at a break are dropped from the next row.
				while (p < end && text[p] == space)
					p++;
			}
			while (p < end);
			start = end + 1;
		}
		byte[][] result = new byte[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	// Loads the menu strings of the selected language
	public final void reload ()
	{
		release();
		read(false);
	}

	// At start-up no level is loaded: only the script messages
	public final void build ()
	{
		load();
	}

	// Loads the message strings the level uses (usedFlags) and the script messages
	public final void load ()
	{
		read(true);
	}

	public final void release ()
	{
		for (int i = 0; i < texts.length; i++)
			texts[i] = null;
	}

	public final void rebuild ()
	{
		release();
		load();
	}

	public final byte fontOf (int id)
	{
		return fontIds[id];
	}

	public final byte[][] rowsOf (int id)
	{
		return wrap(fontIds[id], textOf(id), GameCanvas.screenWidth - 32);
	}

	public final byte[] textOf (int id)
	{
		return texts[id] == null ? EMPTY : texts[id];
	}

	public final int widthOf (int id)
	{
		byte[] t = textOf(id);
		return measure(fontIds[id], t, t.length);
	}

	private void read (boolean messages)
	{
		try
		{
			Reader in = open(selectedIndex);
			// Skips the language name.
			readLine(in);
			int font = -1;
			String line;
			while ((line = readLine(in)) != null)
			{
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				if (line.charAt(0) == '[')
				{
					boolean messageSection = line.charAt(1) == 'm';
					// A section that is not the wanted kind sets font -1, so its lines are
					// skipped. Digit sections name their font.
					font = messageSection != messages ? -1 : messageSection ? 3 : line.charAt(1) - '0';
					continue;
				}
				if (font < 0)
					continue;
				int eq = line.indexOf('=');
				// A line without '=' or with a non-number id ends reading there. Strings already
				// read stay.
				int id = Integer.parseInt(line.substring(0, eq));
				// For messages, only ids marked used or listed in scriptIds are kept.
				if (!messages || usedFlags[id] || isScript(id))
				{
					texts[id] = textBytes(font, line.substring(eq + 1));
					fontIds[id] = (byte) font;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
		}
	}

	private static boolean isScript (int id)
	{
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptIds[i] == id)
				return true;
		return false;
	}

	private static Reader open (int language) throws IOException
	{
		return new InputStreamReader(Text.class.getResourceAsStream("/lang/" + languageCodes[language] + ".txt"), "UTF-8");
	}

	// The next line without its line end, or null at the end of the file
	private static String readLine (Reader in) throws IOException
	{
		StringBuffer b = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				b.append((char) c);
		}
		// A last line without '\n' is still returned. An empty tail after '\n' gives null.
		return c == -1 && b.length() == 0 ? null : b.toString();
	}

	private static Font face (int font)
	{
		// Faces and rowHeights are set once, on first use.
		if (faces == null)
		{
			faces = new Font[4];
			for (int i = 0; i < 4; i++)
			{
				// Even indices are bold. Indices 0 and 1 are medium, 2 and 3 small. titleFonts
				// maps each font to the bold face of its size.
				faces[i] = Font.getFont(Font.FACE_PROPORTIONAL, (i & 1) == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
						i < 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
				rowHeights[i] = faces[i].getHeight() + 4;
			}
		}
		return faces[font];
	}

	private static String chars (int font, byte[] text, int from, int to)
	{
		char[] c = new char[to - from];
		for (int i = from; i < to; i++)
			c[i - from] = charMaps[font].charAt(text[i]);
		return new String(c);
	}

	private static int width (int font, byte[] text, int from, int to, boolean mark)
	{
		byte[] row = slice(text, from, to, mark, (byte) charMaps[font].indexOf('^'));
		return measure(font, row, row.length);
	}

	private static byte[] slice (byte[] text, int from, int to, boolean mark, byte title)
	{
		int m = mark ? 1 : 0;
		// mark adds one leading slot for the title byte.
		byte[] row = new byte[to - from + m];
		if (mark)
			row[0] = title;
		System.arraycopy(text, from, row, m, to - from);
		return row;
	}
}
