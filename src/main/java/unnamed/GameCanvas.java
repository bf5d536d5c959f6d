package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screen, images, panels and keys
public final class GameCanvas extends Canvas
{
	public static int screenWidth, screenHeight, centerX;

	public boolean busy;
	public boolean redrawPending;
	public int loadPhase;
	public Image[] pendingImages = new Image[3];
	public byte[][] cells = new byte[0][];
	public StringBuffer inputText = new StringBuffer();
	private Main game;

	public GameCanvas (Main m)
	{
		game = m;
		setFullScreenMode(true);
	}

	public static int actionOf (int key) { return -1; }
	public static boolean isMenuKey (int key) { return key == -7; }
	public static boolean isSoftKey (int key) { return key == -6; }
	public static boolean isSelectKey (int key) { return key == -5; }
	public static void drawSprite (Graphics g, Image[] frames, int x, int y, int frame, boolean flipX, boolean flipY, int anchor) { }
	public static void drawArrow (Graphics g, Image[] frames, Vec2 at, int angle) { }

	public final void initialize () { }
	public final void redraw () { repaint(); serviceRepaints(); }
	public final void refresh () { redraw(); }
	public final void beginLoad () { }
	public final void endLoad () { }
	public final void setProgress (int n) { }
	public final void completeLoad () { }
	public final void clearLevel () { }
	public final void advanceProgress (int imageId) { }
	public final void prepare () { }
	public final void finishLoad () { }
	public final Image loadImage (int id) { return null; }
	public final Image[] loadImages (int first, int count, boolean keep) { return null; }
	public final Image loadFrame (int id) { return null; }
	public final Image[] loadFrames (int first, boolean keep) { return null; }
	public final void releaseImage (int id) { }
	public final Image loadBackdrop (int id) { return null; }
	public final void drawRows (byte[][] rows, int x, int y, int colour, int height) { }
	public final void drawPanel (Graphics g, int x, int y, int h, int right) { }
	public final void prevPanel () { }
	public final void nextPanel () { }
	public final void closePanel () { }
	public final void confirmPanel () { }
	public final void drawTitle (Graphics g, int x, int y, int colour, int n) { }
	public final void beginInput (short textId, String text, int max) { }
	public final void moveCursor (int key) { }

	protected final void paint (Graphics g) { }
}
