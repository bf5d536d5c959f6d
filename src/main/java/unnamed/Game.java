package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;

// A level in play
public final class Game
{
	public static boolean[] passable = new boolean[256];
	public static boolean[] blocked = new boolean[256];
	public static int[] restLengths = new int[16], stiffnesses = new int[16], limits = new int[16];

	public Main game;
	public GameCanvas assets;
	public Text texts;
	public Tables scene;
	public World world;

	public int width, height;
	public byte[][][] layers;
	public byte[][] tileTypes;
	public Vec2[][] polygons;
	public Enemy[] enemies;
	public Unit[] units;
	public LevelLayout[] layouts;
	public Gate[] gates;
	public Trigger[] triggers;
	public Constraint[] constraints;
	public short[][] pickups;
	public int pickupCount;
	public boolean[] columnMarks, rowMarks, columnFlags, rowFlags;
	public int spawnCount;

	public int levelId;
	public int stage;
	public int nextScreen = -1;
	public int score, time, moves;
	public int[] scores = new int[2], collected = new int[2], shake = new int[2];
	public String loadedLevel;

	public Game (Main m)
	{
		game = m;
		assets = m.canvas;
		texts = m.textSecondary;
		scene = new Tables(this);
	}

	public final int findEdge (int[] bounds) { return -1; }
	public final boolean isSolid (int column, int row) { return false; }
	public final void setScreen (byte screen) { }
	public final void reset () { }
	public final void update () { }
	public final void paint (Graphics g) { }
	public final void keyPressed (int key) { }
	public final void keyReleased (int key) { }
}
