/*
 * Runs the game as a MIDlet. startApp builds the text, canvas, game and menu objects once, shows
 * the canvas and starts one thread. That thread's run shows the splash phases, loads tiles, enemy
 * frames, sounds and the achievement record, then loops: each frame it ticks the game (state 0) or
 * the menu (state 1) and sleeps out the rest of frameDelay. The record helpers share one
 * recordStore field and two stream pairs, so every openRecordForRead or openRecordForWrite must be
 * followed by finishRecord before the next open. A level loads in two calls: openLevelStream reads
 * the header and returns the stream, and loadLevel reads the body from it. Pause and resume pass
 * through pendingLoad and loadDone to finishPendingLoad, which reloads sounds on the game thread.
 */
package com.zenvalin.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Constraint;
import unnamed.Enemy;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Gate;
import unnamed.LevelLayout;
import unnamed.Particle;
import unnamed.PolygonRenderer;
import unnamed.Region;
import unnamed.Tables;
import unnamed.Text;
import unnamed.Trigger;
import unnamed.Unit;
import unnamed.Vec2;

/**
 * Acts as both the MIDlet and the Runnable of the game thread. The static started flag means
 * startApp starts that thread at most once, so most fields are written by that thread and by the
 * lifecycle callbacks.
 */
public class Main extends MIDlet implements Runnable {

   //runtime
   public static int frameDelay;          //游戏速度
   /**
    * Set together with frameDelay by applyDifficulty. It falls from 4 to 1 as frameDelay shortens
    * from 160 to 31 ms.
    */
   public static int speedLevel = 1;      //游戏速度
   public GameScreen menu;                //游戏菜单GameScreen
   public GameCanvas canvas;              //游戏绘制Canvas
   public Game level ;                    //游戏场景
   public Text textPrimary, textSecondary;
   private Display display;
   /**
    * run moves this from 2 through 3 to 1. The frame loop calls level.update only in 0 and
    * menu.tick only in 1.
    */
   public  byte state;                    /* 2: 启动画面, 3: 加载资源, 1: 菜单, 0: 游戏中 */
   /**
    * These form a handshake across threads, hence volatile. onPause sets pendingLoad, startApp on
    * resume sets loadDone through signalLoadDone, and finishPendingLoad on the game thread spins
    * until loadDone before it reloads sounds.
    */
   private volatile boolean pendingLoad, loadDone;
   /**
    * Both are static, so they outlive a second startApp. started turns later startApp calls into a
    * resume signal, and gameReady stops loadSounds from moving the progress bar after the first
    * load.
    */
   private static boolean gameReady, started;

   //settings
   public static boolean autoPause =  true;
   /**
    * finishPendingLoad reads this on resume: in game stage 0 the scene is nudged only when it is
    * true.
    */
   public static boolean musicEnabled   = true;
   /**
    * Set in run when no settings record exists. The language then comes from the default-lang
    * property, or menu 42 opens when that property has no match.
    */
   public static boolean firstRun = false;

   /**
    * quitting ends the frame loop in run, which then calls destroyApp. destroyApp also sets it, so
    * a loop still running stops at its next check.
    */
   public boolean  quitting, vibrateEnabled = true ;

   private int frameCount ;               //处于游戏runtime不断增加
   /**
    * Start time of the last vibration. vibrate drops any request that comes within the requested
    * duration of it.
    */
   private long lastVibrateTime;

   //records
   public int difficulty = 1 ;
   /**
    * Holds at most one open store. Every open helper closes the previous store first, and
    * finishRecord closes it.
    */
   private RecordStore recordStore = null;
   /**
    * Collects the bytes written through recordOut; finishRecord(true) stores them as one record.
    */
   private ByteArrayOutputStream recordBuffer;
   public DataOutputStream recordOut;
   /**
    * Wraps the bytes of record 1 of the store opened for reading; recordIn reads through it.
    */
   private ByteArrayInputStream recordBytes ;
   public DataInputStream recordIn;
   /**
    * Number of achievement cells for each level, indexed like Text.levelIds. The achi record holds
    * three ints, then one boolean per cell in this order (71 in all), then one flag per level
    * (51), so 134 bytes. Changing any entry changes that layout and makes old records read
    * wrongly.
    */
   public static final int[] cellCounts = new int[] {
			     1, 2, 1, 1, 0, 2, 1, 1, 2, 1, 2, 0, 6, 3, 2, 1,
			     2, 0, 0, 2, 3, 1, 1, 0, 1, 1, 1, 1, 0, 1, 2, 2,
			     3, 0, 1, 2, 1, 3, 2, 0, 2, 1, 2, 2, 0, 2, 2, 1,
			     2, 0, 1, };
   /**
    * Found-cell counts at which unlockAchievement returns code 1. The last, 71, equals the sum of
    * cellCounts, so it is reached only when every cell has been found.
    */
   public static final int[] scoreThresholds = new int[] { 2, 10, 25, 50, 71, };
   public static final int[] tileCodes = new int[] {
			     0, 4953, 1758, 0, 0, 0, 3467, 0, 0, 0, 8734, 0, 0, 0, 5719, 0,
			     0, 0, 0, 0, 6187, 0, 0, 0, 0, 0, 4731, 0, 0, 0, 0, 0,
			     7317, 0, 0, 0, 0, 2479, 0, 0, 0, 6729, 0, 0, 0, 9347, 0, 0,
			     3971, 0, 0, };
   /**
    * Filled by loadLevel with the x and y of each layer-1 tile 43. It is sized by that level's
    * cellCounts entry and is null for a level whose id is not in Text.levelIds.
    */
   public int[][] spawnPoints;
   /**
    * True while the three players are built. loadSounds returns at once on true, and releaseSounds
    * does work only on true.
    */
   private boolean resourcesLoaded = false;

   //Sound
   private Player[] players;
   /**
    * Parallel to players. playSound fetches an entry on first use, and loadSounds and playSound
    * clear it whenever a player is rebuilt.
    */
   private VolumeControl[] volumeControls ;
   public static boolean soundOn = false;
   /**
    * 0 makes playSound return at once. Otherwise the player level is volume * 10, so the default 5
    * gives 50.
    */
   public static int volume = 5;
   public static boolean soundAllowed = true;
   /**
    * Allows at most one started sound per frame; run clears it at the start of each frame.
    */
   private boolean playedThisFrame;


   /**
    * Marks one achievement in the "achi" record and rewrites it whole. cell == -1 sets the
    * per-level flag of levelIndex; otherwise it sets that cell of the level and raises the stored
    * count. Returns {1, count} when a new cell makes the count reach a scoreThresholds entry, {3,
    * count} for any other new mark, and {0, 0} when nothing new was set or the record failed.
    */
   public final int[] unlockAchievement(int levelIndex, int cell)
   {
      // Shaped from cellCounts so the reads below walk exactly the bytes that run wrote when it
      // created the record.
      boolean[][] foundCells = new boolean[cellCounts.length][];
      boolean[] levelFlags = new boolean[cellCounts.length];
      for (int n = 0; n < foundCells.length; n++)
      {
         foundCells[n] = new boolean[cellCounts[n]];
      }

      boolean newMark = false;
      try
      {
         // openRecordForRead swallows its own errors, so a missing store shows up only when a read
         // below throws. The catch then returns {0, 0}.
         openRecordForRead("achi");

         // The first two ints are not used here. They are written back unchanged so the record
         // layout stays intact.
         int reachedCount = recordIn.readInt();
         int reserved = recordIn.readInt();

         // Number of cells found so far across all levels.
         int foundCount = recordIn.readInt();
         for (int i = 0; i < foundCells.length; i++)
         {
            for (int j = 0; j < foundCells[i].length; j++)
            {
               foundCells[i][j] = recordIn.readBoolean();
            }
         }

         for (int i = 0; i < levelFlags.length; i++)
         {
            levelFlags[i] = recordIn.readBoolean();
         }

         // The store must be closed before openRecordForWrite deletes and recreates it.
         finishRecord(false);

         if (cell == -1)
         {
            // A per-level flag never raises foundCount, so it returns 1 only when the current count
            // already equals a threshold.
            newMark = !(levelFlags[levelIndex]);
            levelFlags[levelIndex] = true;
         }
         else
         {
            // A cell that is already set leaves foundCount unchanged, and the same data is still
            // rewritten below.
            newMark = !(foundCells[levelIndex][cell]);
            if (newMark)
            {
               foundCells[levelIndex][cell] = true;
               foundCount++;
            }
         }

         // openRecordForWrite deletes the store and creates it empty, so everything read above
         // must be written back in the same order.
         openRecordForWrite("achi");

         recordOut.writeInt(reachedCount);
         recordOut.writeInt(reserved);
         recordOut.writeInt(foundCount);
         for (int i = 0; i < foundCells.length; i++)
         {
            for (int j = 0; j < foundCells[i].length; j++)
            {
               recordOut.writeBoolean(foundCells[i][j]);
            }
         }

         for (int i = 0; i < levelFlags.length; i++)
         {
            recordOut.writeBoolean(levelFlags[i]);
         }
         // The buffer becomes the only record of the new store, which is record 1 for the next
         // read.
         finishRecord(true);

         // Example: finding a new cell when 9 were already found gives 10, which equals
         // scoreThresholds[1], so {1, 10} is returned. Reaching 11 instead gives {3, 11}.
         if (newMark)
         {
            for (int i = 0; i < scoreThresholds.length; i++)
            {
               if (scoreThresholds[i] == foundCount)
               {
                  return (new int[] { 1, foundCount });
               }
            }
            return (new int[] { 3, foundCount });
         }
      }
      catch (Exception _ex)
      {
      }
      // Reached when the mark was already set or when any step threw. A failure after the rewrite
      // also ends here.
      return (new int[] { 0, 0 });
   }

   /* Cycle */
   protected void startApp()
   {
      // A second call is a resume after pauseApp. The game thread is still looping, so only the
      // loadDone half of the handshake is set.
      if (started)
      {
         signalLoadDone();
         return;
      }

      started = true;
      // State 2 makes run begin with the splash phases.
      state = 2;
      textPrimary = new Text(this);
      textSecondary = new Text(this);
      canvas = new GameCanvas(this);
      level = new Game(this);
      menu = new GameScreen(this);
      // The canvas is initialized before it is shown, and the thread starts last so every object
      // run touches already exists.
      canvas.initialize();
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
      canvas.repaint();
      new Thread(this).start();
   }

   /**
    * Runs on the game thread at the top of each frame. After an automatic pause it polls every
    * millisecond until startApp reports the resume, so the frame loop is held back until then. It
    * then rebuilds the sounds that onPause released and redraws.
    */
   private void finishPendingLoad()
   {
      if (pendingLoad)
      {
         while (!loadDone)
         {
            try
            {
               Thread.sleep(1L);
            }
            catch (Exception exception)
            {
            }
         }
         pendingLoad = false;
         // busy stays true across the redraw and the sound rebuild, and is cleared before the
         // frame goes on.
         canvas.busy = true;
         canvas.redraw();
         // onPause has already released the players and cleared resourcesLoaded, so releaseSounds
         // returns at once and loadSounds builds fresh players.
         releaseSounds();
         loadSounds();
         canvas.busy = false;

         // On a resume during play, stage 0 with music on nudges the scene by -22, and stage 6
         // resets the scene phase to 0.
         if ((state == 0) && (level.stage == 0) && musicEnabled)
         {
            level.scene.nudge(-22);
         }
         else if ((state == 0) && (level.stage == 6))
         {
            level.scene.phase = 0;
         }
         // Skips the second redraw only on the top menu panel, state 1 with panelType 0.
         if ((state != 1) || (menu.panelType != 0))
         {
           canvas.redraw();
         }
      }
   }

   protected void pauseApp()
   {
      onPause();
   }

   /**
    * Also reached from the end of run once the loop sees quitting, so it can run twice.
    */
   protected void destroyApp(boolean flag)
   {
      quitting = true;
      Display.getDisplay(this)
             .setCurrent(null);
      notifyDestroyed();
   }

   /**
    * The splash and loading part runs only while state is 2 or 3, which holds on the first start.
    * The frame loop follows and runs until quitting.
    */
   public void run()
   {

      if (state == 2 || state == 3)
      {
          // Three splash phases. Each waits up to 60 × 50 ms = 3 s, stopping early if the canvas
          // advances loadPhase or state leaves 2, then drops that phase's pending image.
          for (int t, i = 0; i < 3; i++)
          {
             canvas.loadPhase = i;
             canvas.redraw();
             for (t = 0; state == 2 && canvas.loadPhase == i && t < 60; t++)
             {
                try
                {
                   Thread.sleep(50L);
                }
                catch (InterruptedException _ex)
                {
                }
             }

          canvas.pendingImages[i] = null;

          }
          try
          {
             // From here on, an exception anywhere jumps to the catch and skips the rest of
             // loading. The menu still starts after it.
             state = 3;
             canvas.redraw();
             System.gc();
              // firstRun must be known before readSettings, which is called only when a settings
              // record exists.
              firstRun = !Main.hasRecord("settings");
              canvas.beginLoad();
              canvas.endLoad();
             if (!firstRun )
             {
                menu.readSettings();
             }
             canvas.setProgress(4);
             Text.loadStrings();
             textPrimary.reload();
             textSecondary.build();
             canvas.setProgress(10);
             //Tiles
             LevelLayout.tiles = new PolygonRenderer[5];
             for (int i = 0; i < LevelLayout.tiles.length; i++)
             {
                int count = -1;
                switch (i)
                {
                   case 0:
                      count = 4;
                      break;
                   case 1:
                      count = 4;
                      break;
                   case 3:
                      count = 10;
                      break;
                   case 2:
                      count = 4;
                      break;
                   case 4:
                      count = 4;
                      break;
                }
                if (i == 3)
                {
                   LevelLayout.tiles[i] = new PolygonRenderer((byte) 8, count);
                }
                else
                {
                   LevelLayout.tiles[i] = new PolygonRenderer((byte) 8, count);
                }
             }

              //Enemy frames
              canvas.setProgress(4);
              // Frame set 1 is built only when frame 516 loads and is left null otherwise.
              // loadLevel repeats this same setup after each level.
              Image[][] frameImages = Enemy.frameImages = new Image[2][];
              frameImages[0] = canvas.loadFrames(110, true);
              if (canvas.loadFrame(516) == null)
              {
                 frameImages[1] = null;
              }
              else
              {
                 frameImages[1] = canvas.loadFrames(516, false);
              }

              canvas.setProgress(10);
              level.scene.backdrop = canvas.loadImage(145);
              canvas.setProgress(4);
              // These instances are not kept; only their constructors run here, with a progress
              // step after each.
              new Enemy(level, (byte) 0, (byte) 0, 0, 0);
              canvas.setProgress(4);
              new LevelLayout(level, (byte) 0, 0, 0);
              canvas.setProgress(4);
              new Unit(level);
              canvas.setProgress(4);
              new Trigger(level, (byte) 0, new Gate(level, (byte) 0, new Vec2(), new Vec2(), 1),0, 0);
              canvas.setProgress(4);
              // Cleared so loadSounds builds the players even if an earlier call had set it.
              resourcesLoaded = false;
              loadSounds();
              canvas.endLoad();
              menu.loadImages();
              // On first run, writes an empty achi record: three zero ints, a false for each of
              // the 71 cells and a false for each of the 51 levels. unlockAchievement and
              // loadLevel read this layout.
              if (!hasRecord("achi"))
              {
                  openRecordForWrite("achi");
                  recordOut.writeInt(0);
                  recordOut.writeInt(0);
                  recordOut.writeInt(0);
                  for (int order = 0; order < cellCounts.length; order++)
                  {
                      for (int depend = 0; depend < cellCounts[order]; depend++)
                      {
                         recordOut.writeBoolean(false);
                      }
                  }
                  for (int order = 0; order < cellCounts.length; order++)
                  {
                     recordOut.writeBoolean(false);
                  }
                  finishRecord(true);
             }
              canvas.completeLoad();
              System.gc();
          }
          catch (Exception _ex)
          {
          }
          // Runs even when loading threw, so frameDelay comes from difficulty before the loop
          // starts.
          applyDifficulty();
          gameReady = true;
          state = 1;
          menu.panelType = 0;
          // Handles a pause that arrived during loading before the menu starts.
          finishPendingLoad();
          // Example: a default-lang equal to Text.languageCodes[2] selects language 2 and starts
          // at once. A missing property or one with no match opens menu 42 instead.
          if (firstRun)
          {
              String lang = this.getAppProperty("default-lang");//语言识别代号
              int n = -1;
              if (lang != null)
              {
                 for (int i = 0; i < Text.languageCodes.length; i++)
                 {
                     if (lang.compareTo(Text.languageCodes[i]) == 0)
                     {
                         n = i;
                         break;
                     }
                 }
              }
              if (n == -1)
              {
                 menu.changeMenu((byte) 42);
              }
              else
              {
                 Text.selectedIndex = n;
                 textPrimary.reload();
                 menu.startGame();
              }
          }
          else
          {
             menu.startGame();
          }
          state = 1;
          canvas.redraw();
          try
          {
             Thread.sleep(10L);
          }
          catch (InterruptedException _ex)
          {
          }
       }
      frameCount = 0;
      quitting = false;
      do
      {
         long t = 0L;
         // The inner loop runs the next frame at once while a frame took at least frameDelay ms,
         // so slow frames run back to back without sleeping.
         do
         {
            try
            {
               finishPendingLoad();
               long startTime = System.currentTimeMillis();
               boolean redraw = true;
               playedThisFrame = false;
               // A busy canvas skips the tick but still redraws, because redraw stays true.
               if (!canvas.busy)
                  switch (state)
                  {
                     case 0:
                        level.update();
                        break;
                     case 1:
                        // The menu reports whether anything changed; game frames always redraw.
                        redraw = menu.tick();
                        break;
                  }
               if (!quitting && redraw)
               {
                  canvas.redraw();
               }
               t = System.currentTimeMillis() - startTime;
               frameCount++;
            }
            catch (Exception _ex)
            {
            }
         }
         while (t >= frameDelay && !quitting);
         // Example: frameDelay 115 and a 40 ms frame sleep 75 ms. The 1 ms floor covers the case
         // where quitting ended the inner loop after a slow frame.
         long sleepTime = frameDelay - t;
         if (sleepTime < 1L)
             sleepTime = 1L;
         try
         {
            Thread.sleep(sleepTime);
         }
         catch (InterruptedException _ex)
         {
         }
      }
      while (!quitting);
      destroyApp(true);
   }

   /* Communications */
   public final void onPause()
   {
      // Cleared first, so finishPendingLoad waits for a fresh signalLoadDone after this pause.
      loadDone = false;
      // With autoPause off, or a pause already pending, nothing is held back and the players stay
      // as they are.
      if (autoPause && !pendingLoad)
      {
         pendingLoad = true;
         releaseSounds();
      }
      canvas.redrawPending = true;
   }

   /**
    * Called from startApp on resume. It does something only when onPause started a pending load,
    * so a resume without autoPause changes nothing here.
    */
   public final void signalLoadDone()
   {
      if (pendingLoad)
      {
         loadDone = true;
      }
   }

   /* Records */
   public final void openRecordForRead(String s)
   {
      // Store names are the key with gi in front, so achi is kept in giachi; hasRecord and
      // deleteRecord build the name the same way.
      String fileName = new StringBuffer().append("gi").append(s).toString();
      try
      {
         // Closes whatever store is open. On the very first call recordStore is null, and the
         // exception is swallowed.
         recordStore.closeRecordStore();
      }
      catch (Exception _ex)
      {
      }
      try
      {
         // Opens without creating the store. If it is missing, recordStore and recordIn keep their
         // old values, and the caller finds out only when a read throws.
         recordStore = RecordStore.openRecordStore(fileName, false);
         // Only record 1 is read. Writes always go into a freshly created store, where the single
         // record gets id 1.
         recordBytes = new ByteArrayInputStream(recordStore.getRecord(1));
         recordIn = new DataInputStream(recordBytes);
      }
      catch (Exception _ex)
      {
      }
   }

   /**
    * Replaces the store instead of appending to it. Deleting before reopening with create set
    * means the one addRecord in finishRecord produces record 1 again.
    */
   public final void openRecordForWrite(String s) throws RecordStoreException
   {
      String fileName = new StringBuffer().append("gi").append(s).toString();
      try
      {
         recordStore.closeRecordStore();
      }
      catch (Exception ex)
      {
      }
      try
      {
         RecordStore.deleteRecordStore(fileName);
      }
      catch (RecordStoreNotFoundException ex)
      {
      }
      try
      {
         // Only RecordStoreNotFoundException is caught here. Other RecordStoreExceptions reach the
         // caller, which is why the method declares them.
         recordStore = RecordStore.openRecordStore(fileName, true);
         recordBuffer = new ByteArrayOutputStream();
         recordOut = new DataOutputStream(recordBuffer);
      }
      catch (RecordStoreNotFoundException _ex)
      {
      }
   }

   public final void deleteRecord(String s)
   {
      String fileName = new StringBuffer().append("gi").append(s).toString();
      try
      {
         recordStore.closeRecordStore();
      }
      catch (Exception _ex)
      {
      }
      try
      {
         // A store that does not exist is ignored along with any other error.
         RecordStore.deleteRecordStore(fileName);
      }
      catch (Exception _ex)
      {
      }
   }

   /**
    * Ends the current read (save false) or write (save true). The store is closed in both cases,
    * even when saving threw.
    */
   public final void finishRecord(boolean save)
   {
      try
      {
         if (save)
         {
            recordOut.flush();
            byte b[] = recordBuffer.toByteArray();
            // addRecord appends. That acts as a replace only because openRecordForWrite removed
            // the old store.
            recordStore.addRecord(b, 0, b.length);
            recordOut.close();
            recordBuffer.close();
         }
         else
         {
            recordIn.close();
            recordBytes.close();
         }
      }
      catch (Exception _ex)
      {
      }
      try
      {
         recordStore.closeRecordStore();
      }
      catch (Exception _ex)
      {
      }
   }

   /**
    * Uses its own local handle and leaves the shared recordStore alone, so it can be called
    * between other record calls. A store that exists but holds no records counts as absent.
    */
   public static boolean hasRecord(String str)
   {
      String fileName = new StringBuffer().append("gi").append(str).toString();
      try
      {
         RecordStore rs = RecordStore.openRecordStore(fileName, false);
         int numRecs = rs.getNumRecords();
         rs.closeRecordStore();
         if (numRecs > 0)
         {
            return true;
         }
      }
      catch (RecordStoreNotFoundException rsnfe)
      {
      }
      catch (RecordStoreException rse)
      {
      }
      return false;
   }

   /* Util */
   public final void vibrate(int i)
   {
      //validate
      if (i < 200)
      {
         // Example: vibrate(100) runs for 200 ms, and any further call within the next 200 ms is
         // dropped.
         i = 200;
      }
      long currTime = System.currentTimeMillis();
      if (vibrateEnabled && (currTime - lastVibrateTime > i))
      {
         lastVibrateTime = currTime;
         try
         {
            display.vibrate(i);
         }
         catch (Exception _ex)
         {
         }
      }
   }

   /**
    * Maps difficulty 0 to 3 to frame length, for example difficulty 3 gives 31 ms frames and
    * speedLevel 1. Any other value keeps the previous frameDelay and speedLevel.
    */
   public final void applyDifficulty()
   {
      switch (difficulty)
      {
         case 0:
            frameDelay = 160;
            speedLevel = 4;
            break;
         case 1:
            frameDelay = 115;
            speedLevel = 3;
            break;
         case 2:
            frameDelay = 70;
            speedLevel = 2;
            break;
         case 3:
            frameDelay = 31;
            speedLevel = 1;
            break;
      }
   }

   /**
    * Fills level.polygons with fixed outlines built from ten points, then computes tileTypes for
    * every cell. level.width, height and layers must already be set, since updateTile reads the
    * layers.
    */
   public final void buildLevelGeometry()
   {
        // Points 0 to 3 are the corners of a square running from -512 to 32768 on each axis.
        // Points 4 to 7 lie near those corners, and 8 and 9 are offsets added with sum.
        Vec2[] levelGeometry = {
                new Vec2(-512, -512),
                new Vec2(32768, -512),
                new Vec2(-512, 32768),
                new Vec2(32768, 32768),
                new Vec2(512, -512), //4
                new Vec2(32256, -512),
                new Vec2(-512, 32256),
                new Vec2(33280, 32256),
                new Vec2(1024, 1024), //8
                new Vec2(-1024, 1024)//9
        };

        // Rows 0 to 3 are the four edges of that square in the order 0, 1, 3, 2. Rows that use
        // points directly share the same objects, so changing one point moves it in every such
        // row.
        level.polygons = new Vec2[][]
        {
                {levelGeometry[0], levelGeometry[1]},
                {levelGeometry[1], levelGeometry[3]},
                {levelGeometry[3], levelGeometry[2]},
                {levelGeometry[2], levelGeometry[0]},
                {levelGeometry[0], levelGeometry[1], levelGeometry[3]},
                {levelGeometry[1], levelGeometry[3], levelGeometry[2]},
                {levelGeometry[3], levelGeometry[2], levelGeometry[0]},
                {levelGeometry[2], levelGeometry[0], levelGeometry[1]},
                {levelGeometry[0], levelGeometry[1], null, levelGeometry[3], levelGeometry[2]},
                {levelGeometry[1], levelGeometry[3], null, levelGeometry[2], levelGeometry[0]},
                {levelGeometry[0], levelGeometry[1], levelGeometry[3], levelGeometry[2]},
                {levelGeometry[1], levelGeometry[3], levelGeometry[2], levelGeometry[0]},
                {levelGeometry[3], levelGeometry[2], levelGeometry[0], levelGeometry[1]},
                {levelGeometry[2], levelGeometry[0], levelGeometry[1], levelGeometry[3]},
                {levelGeometry[0], levelGeometry[1], levelGeometry[3], levelGeometry[2], levelGeometry[0]},
                {levelGeometry[4], levelGeometry[7]},
                {levelGeometry[6], levelGeometry[5]},
                {levelGeometry[7].sum(levelGeometry[9]), levelGeometry[4].sum(levelGeometry[9])},
                {levelGeometry[5].sum(levelGeometry[8]), levelGeometry[6].sum(levelGeometry[8])},
                {new Vec2(levelGeometry[2].x, 14336), new Vec2(levelGeometry[3].x, 14336)},
                {new Vec2(14336, levelGeometry[3].y), new Vec2(14336, levelGeometry[1].y)},
                {new Vec2(levelGeometry[1].x, 18432), new Vec2(levelGeometry[0].x, 18432)},
                {new Vec2(18432, levelGeometry[0].y), new Vec2(18432, levelGeometry[2].y)},
                {levelGeometry[4], levelGeometry[7], levelGeometry[6]},
                {levelGeometry[7], levelGeometry[6], levelGeometry[5]},
                {levelGeometry[7].sum(levelGeometry[9]), levelGeometry[4].sum(levelGeometry[9]), levelGeometry[5].sum(levelGeometry[8]) },
                {levelGeometry[4].sum(levelGeometry[9]), levelGeometry[5].sum(levelGeometry[8]), levelGeometry[6].sum(levelGeometry[8]) },
                {new Vec2(levelGeometry[0].x, 15360),levelGeometry[0],levelGeometry[1],new Vec2(levelGeometry[1].x, 15360),new Vec2(levelGeometry[0].x, 15360)},
                {new Vec2(8192, levelGeometry[0].y),new Vec2(24576, levelGeometry[0].y),new Vec2(24576, levelGeometry[3].y),new Vec2(8192, levelGeometry[3].y),new Vec2(8192, levelGeometry[0].y)}
        };
        // tileTypes is recreated at level size before it is filled. updateTile reads its
        // neighbours through tileKind on layer 1, not through tileTypes, so the order in which
        // cells are visited does not matter.
        level.tileTypes = new byte[level.width][level.height];
        for (int i = 0; i < level.width; i++)
        {
            for (int j = 0; j < level.height; j++)
            {
                updateTile(i, j);
            }
        }
   }

   /**
    * Recomputes tileTypes[i][j] from layer 1. Void cells get -1, solid cells a code chosen by
    * their own tile id, and blank cells a code chosen by which side neighbours are blank and, in
    * some cases, which diagonals are void. Layer 0 of the cell is adjusted first.
    */
   public final void updateTile( int i , int j )
   {
      byte tileLayer[][] = level.layers[1];
      byte attr[][] = level.tileTypes;

      //Proactive edits before merging
      byte kind = tileKind(i, j);
      // For a blank cell, layer 0 is cleared to -1 when Game.passable is false for its layer-1 id.
      if (kind == 0)
      {
         if (!Game.passable[level.layers[1][i][j]])
         {
            level.layers[0][i][j] = -1;
         }
      }
      else
      {
         // A non-blank cell with empty layer 0 gets tile 11, except in level 93. With a non-zero
         // scene variant, tile 11 becomes 51, including an 11 set just above.
         if ((level.layers[0][i][j] == -1) && (level.levelId != 93))
         {
            level.layers[0][i][j] = 11;
         }
         if ((level.scene.variant != 0) && (level.layers[0][i][j] == 11))
         {
            level.layers[0][i][j] = 51;
         }
      }

      //Determine merged attribute
      int openCount = 0;
      // Every neighbour lookup goes through tileKind, which treats cells outside the grid as
      // blank, so edge cells stay in range.
      switch (kind)
      {
         //VOID
         case -1:
            attr[i][j] = -1;
            break;
         //BLANK
         case 0:
            // down is j - 1 and up is j + 1.
            byte left = tileKind(i - 1, j);
            byte right = tileKind(i + 1, j);
            byte down = tileKind(i, j - 1);
            byte up = tileKind(i, j + 1);
            if (left == 0)
            {
               openCount++;
            }
            if (right == 0)
            {
               openCount++;
            }
            if (down == 0)
            {
               openCount++;
            }
            if (up == 0)
            {
               openCount++;
            }
            // openCount is the number of blank side neighbours. None gives 14. Exactly one gives
            // 10 to 13 by side, for example only the left blank gives 10.
            switch (openCount)
            {
               default:
                  break;
               case 0:
                  attr[i][j] = 14;
                  break;
               case 1:
                  if (left == 0)
                  {
                     attr[i][j] = 10;
                  }
                  else if (down == 0)
                  {
                     attr[i][j] = 11;
                  }
                  else if (right == 0)
                  {
                     attr[i][j] = 12;
                  }
                  else if (up == 0)
                  {
                     attr[i][j] = 13;
                  }
                  break;
               // Three blank sides: the one non-blank side picks the branch, and the two diagonals
               // facing away from it decide. Example: down non-blank, up-left void and up-right
               // not void gives 12; neither void gives 0; both void gives 14.
               case 3:
                  if(down != 0)
                  {
                     byte upRight = tileKind(i + 1, j + 1);
                     byte upLeft = tileKind(i - 1, j + 1);
                     if (upLeft != -1 || upRight != -1)
                     {
                        if (upLeft == -1)
                        {
                           attr[i][j] = 12;
                        }
                        else if (upRight == -1)
                        {
                           attr[i][j] = 10;
                        }
                        else
                        {
                           attr[i][j] = 0;
                        }
                     }
                     else
                     {
                        attr[i][j] = 14;
                     }
                  }
                  else if(right != 0)
                  {
                     byte downLeft = tileKind(i - 1, j - 1);
                     byte upLeft = tileKind(i - 1, j + 1);
                     if (downLeft != -1 || upLeft != -1)
                     {
                        if (downLeft == -1)
                        {
                           attr[i][j] = 13;
                        }
                        else if (upLeft == -1)
                        {
                           attr[i][j] = 11;
                        }
                        else
                        {
                           attr[i][j] = 1;
                        }
                     }
                     else
                     {
                        attr[i][j] = 14;
                     }
                  }
                  else if(up != 0)
                  {
                     byte downRight = tileKind(i + 1, j - 1);
                     byte downLeft = tileKind(i - 1, j - 1);
                     if (downRight != -1 || downLeft != -1)
                     {
                        if (downRight == -1)
                        {
                           attr[i][j] = 10;
                        }
                        else if (downLeft == -1)
                        {
                           attr[i][j] = 12;
                        }
                        else
                        {
                           attr[i][j] = 2;
                        }
                     }
                     else
                     {
                        attr[i][j] = 14;
                     }
                  }
                  else if (left != 0)
                  {
                     byte downRight = tileKind(i + 1, j - 1);
                     byte upRight = tileKind(i + 1, j + 1);
                     if (downRight != -1 || upRight != -1)
                     {
                        if (downRight == -1)
                        {
                           attr[i][j] = 13;
                        }
                        else if (upRight == -1)
                        {
                           attr[i][j] = 11;
                        }
                        else
                        {
                           attr[i][j] = 3;
                        }
                     }
                     else
                     {
                        attr[i][j] = 14;
                     }
                  }
                  break;
               // Two blank sides. When the non-blank sides are adjacent, the diagonal between the
               // two blank sides picks 14 if it is void and 4 to 7 otherwise. Opposite non-blank
               // sides give 8 for up and down and 9 for left and right.
               case 2:
                  if ((down != 0) && (right != 0))
                  {
                     byte upLeft = tileKind(i - 1, j + 1);
                     attr[i][j] = (upLeft == -1 ? (byte) 14 : (byte) 4);
                  }
                  else if ((right != 0) && (up != 0))
                  {
                     byte downLeft = tileKind(i - 1, j - 1);
                     attr[i][j] = (downLeft == -1 ? (byte) 14 : (byte) 5);
                  }
                  else if ((up != 0) && (left != 0))
                  {
                     byte downRight = tileKind(i + 1, j - 1);
                     attr[i][j] = (downRight == -1 ? (byte) 14 : (byte) 6);
                  }
                  else if ((left != 0) && (down != 0))
                  {
                     byte upRight = tileKind(i + 1, j + 1);
                     attr[i][j] = (upRight == -1 ? (byte) 14 : (byte) 7);
                  }
                  else if ((down != 0) && (up != 0))
                  {
                     attr[i][j] = 8;
                  }
                  else if ((left != 0) && (right != 0))
                  {
                     attr[i][j] = 9;
                  }
                  break;
               // All four sides blank. Three or four void diagonals give 14; two adjacent void
               // diagonals give 10 to 13; two opposite ones give 14; one alone gives 4 to 7; none
               // gives -1.
               case 4:
               {
                  byte downLeft = tileKind(i - 1, j - 1);
                  byte downRight = tileKind(i + 1, j - 1);
                  byte upRight = tileKind(i + 1, j + 1);
                  byte upLeft = tileKind(i - 1, j + 1);
                  int voidCorners = 0;
                  if (downLeft == -1)
                  {
                     voidCorners++;
                  }
                  if (downRight == -1)
                  {
                     voidCorners++;
                  }
                  if (upRight == -1)
                  {
                     voidCorners++;
                  }
                  if (upLeft == -1)
                  {
                     voidCorners++;
                  }
                  if (voidCorners < 3)
                  {
                     if ((downLeft == -1) && (downRight == -1))
                     {
                        attr[i][j] = 13;
                     }
                     else if ((downRight == -1) && (upRight == -1))
                     {
                        attr[i][j] = 10;
                     }
                     else if ((upRight == -1) && (upLeft == -1))
                     {
                        attr[i][j] = 11;
                     }
                     else if ((upLeft == -1) && (downLeft == -1))
                     {
                        attr[i][j] = 12;
                     }
                     else if (((downLeft == -1) && (upRight == -1)) || ((downRight == -1) && (upLeft == -1)))
                     {
                        attr[i][j] = 14;
                     }
                     else if (downLeft == -1)
                     {
                        attr[i][j] = 7;
                     }
                     else if (downRight == -1)
                     {
                        attr[i][j] = 4;
                     }
                     else if (upRight == -1)
                     {
                        attr[i][j] = 5;
                     }
                     else if (upLeft == -1)
                     {
                        attr[i][j] = 6;
                     }
                     else
                     {
                        attr[i][j] = -1;
                     }
                  }
                  else
                  {
                     attr[i][j] = 14;
                  }
               }
            }
            break;
         //SOLID
         case 1:
            byte side;
            // Every id that tileKind calls solid has a case here. Ids 10 to 12 map to 20 to 22 by
            // adding 10. The four grouped cases pick between two codes by whether the cell above
            // (first two groups) or below (last two) is blank.
            switch (tileLayer[i][j])
            {
               case 7:
                  attr[i][j] = 19;
                  break;
               case 10:
               case 11:
               case 12:
                  attr[i][j] = (byte)(tileLayer[i][j] + 10);
                  break;
               case 1:
               case 16:
               case 37:
               case 68:
                  // Example: tile 1 with a blank cell at j + 1 gives 15, and gives 23 otherwise.
                  side = tileKind(i, j + 1);
                  if (side == 0)
                  {
                     attr[i][j] = 15;
                  }
                  else
                  {
                     attr[i][j] = 23;
                  }
                  break;
               case 17:
               case 38:
               case 67:
               case 2:
                  side = tileKind(i, j + 1);
                  if (side == 0)
                  {
                     attr[i][j] = 16;
                  }
                  else
                  {
                     attr[i][j] = 24;
                  }
                  break;
               case 55:
               case 39:
               case 3:
                  side = tileKind(i, j - 1);
                  if (side == 0)
                  {
                     attr[i][j] = 17;
                  }
                  else
                  {
                     attr[i][j] = 25;
                  }
                  break;
               case 57:
               case 40:
               case 4:
                  side = tileKind(i, j - 1);
                  if (side == 0)
                  {
                     attr[i][j] = 18;
                  }
                  else
                  {
                     attr[i][j] = 26;
                  }
                  break;
               case 69:
                  attr[i][j] = 28;
                  break;
               case 60:
                  attr[i][j] = 27;
                  break;
            }
            break;
      }
   }

   /**
    * Classifies a cell by its layer-1 id as void (-1), solid (1) or blank (0). Every unlisted id
    * and every cell outside the grid counts as blank.
    */
   public final byte tileKind(int i, int j)
   {
      byte re = 0;//blank
      if ((i < 0) || (j < 0) || (i >= level.width) || (j >= level.height))
      {
         return re;
      }
      switch (level.layers[1][i][j])
      {
         case -1:
         case 8:
         case 9:
         case 13:
         case 43:
         case 70:
            re = -1;//void
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 7:
         case 10:
         case 11:
         case 12:
         case 16:
         case 17:
         case 37:
         case 38:
         case 39:
         case 40:
         case 55:
         case 57:
         case 60:
         case 67:
         case 68:
         case 69:
            re = 1;//solid
      }
      return re;
   }

   /**
    * Scans the region's particles by squared distance from squaredLengthFixed. Ties keep the
    * earlier particle because the comparison is strict, and null means none is within 0x2000.
    */
   private static Particle findNearestParticle(Region r, Vec2 vec)
   {
      long minDistance, distance;
      minDistance = Long.MAX_VALUE;
      int i = -1;
      for (int j = 0; j < r.particles.length; j++)
      {
         distance = vec.difference(r.particles[j].position).squaredLengthFixed();
         // Both tests matter: minDistance starts at long max, so without the 0x2000 cap any particle,
         // however far, would be picked.
         if ((distance < minDistance) && (distance <= 0x2000)) //8192
         {
            minDistance = distance;
            i = j;
         }
      }
      if (i == -1)
      {
         return null;
      }
      else
      {
         return r.particles[i];
      }
   }

   /**
    * Opens /name.lvl from the jar, reads three header bytes into the level width, height and scene
    * variant, and returns the stream positioned at the body for loadLevel. Returns null when the
    * file is missing or a read fails, and clearLevel may already have run by then.
    */
   public final DataInputStream openLevelStream(String s)
   {
      try
      {
         InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(".lvl").toString());
         if (is == null)
         {
            return null;
         }
         DataInputStream stream = new DataInputStream(is);
         canvas.clearLevel();
         // Width and height are read unsigned, so 0 to 255; the variant byte is kept signed.
         level.width = (stream.readByte() & 0xff);
         level.height = (stream.readByte() & 0xff);
         // previousVariant keeps the variant of the level before, so both are known after the
         // switch.
         level.scene.previousVariant = level.scene.variant;
         level.scene.variant = stream.readByte();
        return stream;
       }
       catch (Exception _ex)
      {
         return null;
      }
   }

   /**
    * Reads the level body in this order: object records, layouts, gates with their triggers,
    * connectors, three tile layers per cell, then pickups. A read error ends the body early
    * through the catch, but the stream is still closed and the images and enemy frames after the
    * finally are still set up.
    */
   public final void loadLevel(DataInputStream is)
   {
      try
      {
         // Depends on openLevelStream having read the variant already.
         canvas.requestImage(468 + level.scene.variant);
         boolean tutorialFlag = (level.levelId == 112);
         if (tutorialFlag)
         {
            for (int i = 0; i < 4; i++)
            {
               canvas.requestImage(531 + i);
            }
         }

         // Both counts are signed bytes. Each record that follows is three unsigned bytes: column,
         // row and type.
         int enemyRecords = is.readByte();
         int unitSlots = is.readByte();
         int recordCount = enemyRecords + unitSlots;
         int startRecords = 0;
         int[][] recData = new int[recordCount][3];
         for (int n = 0; n < recordCount; n++)
         {
            recData[n][0] = is.readByte() & 255;
            recData[n][1] = is.readByte() & 255;
            recData[n][2] = is.readByte() & 255;
            // The first pass sizes the arrays. Type 4 reserves 3 extra unit slots, type 7 reserves
            // 10, and type 1 records are counted so the enemy array can leave them out.
            if (recData[n][2] - 2 == 2)
            {
               unitSlots += 3;
            }
            else if (recData[n][2] - 2 == 5)
            {
               unitSlots += 10;
            }
            else if (recData[n][2] == 1)
            {
               // Example: if enemyRecords covers two type-1 and three type-5 records, the enemy
               // array holds 5 + 1 - 2 = 4, one enemy from the first type-1 record and three from
               // type 5.
               startRecords++;
            }
         }

         //set units of game
         level.enemies = new Enemy[(enemyRecords + 1) - startRecords];
         level.units = new Unit[unitSlots];
         int backIndex = 0;
         int frontIndex = 0;
         int enemyIndex = 0;
         int startCount = 0;
         for (int n = 0; n < recordCount; n++)
         {
            switch (recData[n][2])
            {
               case 1:
                   // Only the first type-1 record makes an enemy, with kind 0 because startCount
                   // is 0 inside this branch; later type-1 records are skipped.
                   if (startCount == 0)
                   {
                     // Enemy positions are in pixels at the tile centre: column c gives c * 32 -
                     // 16 and row r gives (height - r) * 32 + 16. Example: height 20 and record
                     // (3, 5) give (80, 496).
                     level.enemies[enemyIndex] = new Enemy(
                             level,
                             (byte)(startCount == 0 ? 0 : 1),
                             (byte) 0,
                             (recData[n][0] << 5) - 16,
                             ((level.height - (recData[n][1])) << 5) + 16);
                     level.enemies[enemyIndex].playerIndex = enemyIndex;
                     enemyIndex++;
                     startCount++;
                  }
                  break;
               case 5:
                  // Type-5 enemies default to kind 2; levels 90 and 133 use 1 and 3 instead.
                  int enemyType = 2;
                  if (level.levelId == 90)
                  {
                     enemyType = 1;
                  }
                  else if (level.levelId == 133)
                  {
                     enemyType = 3;
                  }
                  level.enemies[enemyIndex] = new Enemy(
                          level,
                          (byte) 1,
                          (byte)enemyType,
                          (recData[n][0] << 5) - 16,
                          ((level.height - (recData[n][1])) << 5) + 16);
                  level.enemies[enemyIndex].playerIndex = enemyIndex;
                  enemyIndex++;
                  break;
                default:
                  // Unit type is the record type minus 2, so types 4 and 7 become unit types 2 and
                  // 5.
                  int unitType = (byte)(recData[n][2] - 2);

                  int slot = 0;
                  // Unit types 2 and 5, which reserved extra slots in the first pass, fill from
                  // the end of the array backwards, and all others fill from the front. This
                  // leaves the reserved slots between the two groups.
                  if ((unitType == 2) || (unitType == 5))
                  {
                     slot = (level.units.length - 1) - backIndex;
                     backIndex++;
                  }
                  else
                  {
                     slot = frontIndex;
                     frontIndex++;
                  }

                  level.units[slot] = new Unit(level);
                  // Unit positions are pixels shifted left by 10 bits. c << 15 equals c * 32 *
                  // 1024, and 16384 is half a tile, 16 pixels, so the unit lands at the tile
                  // centre.
                  level.units[slot].spawn(
                          (byte)unitType,
                          new Vec2(
                                  ((recData[n][0] << 15)) - 16384,
                                  (level.height - (recData[n][1]) << 15) + 16384),
                          true);
                  Unit.releaseImages(canvas, Unit.spriteRows[unitType]);
                  if (unitType == 2)
                  {
                     Unit.releaseImages(canvas, Unit.spriteRows[0]);
                  }
                  else if (unitType == 5)
                  {
                     Unit.releaseImages(canvas, Unit.spriteRows[6]);
                  }
                  break;
            }
         }

         // Fills every empty slot from frontIndex on with a type 0 unit, so after a full load the
         // array has no null entries.
         for (int n = frontIndex; n < level.units.length; n++)
         {
            if (level.units[n] == null)
            {
               level.units[n] = new Unit(level);
               level.units[n].type = 0;
            }
         }
         //layouts
         int layoutCount = is.readByte() & 255;
         // Each layout record is column, row and type, read unsigned and adjusted like the object
         // records. gameRegion maps each tile a layout covers to its body region for the connector
         // lookups below.
         level.layouts = new LevelLayout[layoutCount];
         Region[][] gameRegion = new Region[level.width][level.height];
         for (int n = 0; n < layoutCount; n++)
         {
            int column = (is.readByte() & 255) - 1;
            int row = (level.height) - (is.readByte() & 255);
            int layoutType = (is.readByte() & 255) - 1;
            level.layouts[n] = new LevelLayout(level, (byte)layoutType, column, row);
            level.layouts[n].build();
            Region lr = level.layouts[n].body;
            // Footprints by type: 0 and 5 one tile; 1 and 2 three across; 3 and 6 three down (row,
            // row - 1, row - 2); 4 a 2 × 2 block; 7 two across; 8 four across. A footprint that
            // runs past the grid throws and ends the load in the catch.
            switch (layoutType)
            {
               case 0:
               case 5:
                  gameRegion[column][row] = lr;
                  break;
               case 1:
               case 2:
                  gameRegion[column][row] = lr;
                  gameRegion[column + 1][row] = lr;
                  gameRegion[column + 2][row] = lr;
                  break;
               case 3:
               case 6:
                  gameRegion[column][row] = lr;
                  gameRegion[column][row - 1] = lr;
                  gameRegion[column][row - 2] = lr;
                  break;
               case 4:
                  gameRegion[column][row] = lr;
                  gameRegion[column][row - 1] = lr;
                  gameRegion[column + 1][row] = lr;
                  gameRegion[column + 1][row - 1] = lr;
                  break;
               case 7:
                  gameRegion[column][row] = lr;
                  gameRegion[column + 1][row] = lr;
                  break;
               case 8:
                  gameRegion[column][row] = lr;
                  gameRegion[column + 1][row] = lr;
                  gameRegion[column + 2][row] = lr;
                  gameRegion[column + 3][row] = lr;
                  break;
            }
         }

         // These mark the columns and rows that hold a trigger cell.
         level.columnFlags = new boolean[level.width];
         level.rowFlags = new boolean[level.height];

         //Zone Triggers
         int triggerCount = is.readByte() & 255;
         level.triggers = new Trigger[triggerCount];
         int triggerIndex = 0;
         int gateCount = is.readByte() & 255;
         level.gates = new Gate[gateCount];
         for (int n = 0; n < gateCount; n++)
         {
            // Each gate record is type + 1, value, trigger type, then two end points given as
            // tiles.
            int gateType = (is.readByte()) - 1;
            int gateValue = is.readByte();
            int triggerType = is.readByte();
            // Gate ends sit on tile corners, (c - 1) << 15 and (height - r) << 15, with no
            // half-tile offset.
            Vec2 gateStart = new Vec2(
                    ((is.readByte() & 255) - 1) << 15,
                    ((level.height - (is.readByte() & 255)) << 15));
            Vec2 gateEnd = new Vec2(
                    ((is.readByte() & 255) - 1) << 15,
                    ((level.height - (is.readByte() & 255)) << 15));
            level.gates[n] = new Gate(level, (byte)gateType, gateStart, gateEnd, gateValue);
            // Trigger types 0 and 5 only set the gate mode. Any other type builds a Trigger that
            // reads two more bytes for its cell and marks that column and row.
            if (triggerType == 0)
            {
               level.gates[n].setMode((byte) 0, 0);
            }
            else if (triggerType == 5)
            {
               level.gates[n].setMode((byte) 1, 0);
            }
            else
            {
               level.triggers[triggerIndex] = new Trigger(level, (byte) triggerType, level.gates[n], (is.readByte() & 255) - 1, level.height - (is.readByte() & 255));
               level.columnFlags[level.triggers[triggerIndex].column] = true;
               level.rowFlags[level.triggers[triggerIndex].row] = true;
               triggerIndex++;
            }
         }


         //ConnectorCount
         int connectorCount = is.readByte() & 255;

         Vector constraintList = new Vector();
         Vec2 point = new Vec2();
         Vec2 lastPoint = new Vec2();

         // For each corner code 0 to 4, the direction of the neighbouring tiles to try when
         // looking for a region near that corner. Code 4, the tile centre, has offset 0, so all
         // four lookups test the same tile.
         int[][] cornerOffsets = {
                 {-1, -1},
                 {1, -1},
                 {1, 1},
                 {-1, 1},
                 {0, 0},
         };

         Region homeRegion = null;
         for (int connector = 0; connector < connectorCount; connector++)
         {
            //连接块
            int header = is.readByte();
            int headerBits = header & 255;
            // Header byte: high nibble picks the constraint type, which indexes the Game stiffness,
            // break limit and rest length tables; low nibble is the point count, 0..15.
            int constraintType = headerBits >> 4;
            int pointCount = headerBits & 15;
            Particle particle = null;
            int[][] connectorPoints = new int[pointCount][3];
            for (int n = 0; n < pointCount; n++)
            {
               // Stored in the file as column, row, corner, but kept in the order corner, column,
               // row.
               connectorPoints[n][1] = (is.readByte() & 255) - 1;
               connectorPoints[n][2] = (level.height) - (is.readByte() & 255);
               connectorPoints[n][0] = is.readByte();
            }

            Region connectorRegion = null;
            for (int k = 0; k < pointCount; k++)
            {
               Particle p1 = null;
               int corner = connectorPoints[k][0];
               int tileX = connectorPoints[k][1];
               int tileY = connectorPoints[k][2];
               // The point starts at the tile origin in pixels, moves to the chosen corner, then
               // shifts into 10-bit fixed point. Example: tile (2, 3) with corner 2 gives (96,
               // 128) pixels, which becomes (98304, 131072).
               point.x = (tileX << 5);
               point.y = (tileY << 5);
               int offsetX = cornerOffsets[corner][0];
               int offsetY = cornerOffsets[corner][1];

               switch (corner)
               {
                  case 0:
                     break;
                  case 1:
                     point.x += 32;
                     break;
                  case 2:
                     point.x += 32;
                     point.y += 32;
                     break;
                  case 3:
                     point.y += 32;
                     break;
                  case 4:
                     point.x += 16;
                     point.y += 16;
                     break;
               }
               point.x <<= 10;
               point.y <<= 10;

               // Only the first and last points attach to existing particles. The lookup tries the
               // point's own tile, then the horizontal, diagonal and vertical neighbour toward its
               // corner, and stops at the first with a particle in reach.
               if ((k == 0) || (k == pointCount - 1))
               {
                  Region pointRegion = null;
                  if (gameRegion[tileX][tileY] != null)
                  {
                     p1 = findNearestParticle(gameRegion[tileX][tileY], point);
                     if (p1 != null)
                     {
                        pointRegion = gameRegion[tileX][tileY];
                     }
                  }
                  if ((p1 == null) && (gameRegion[tileX + offsetX][tileY] != null))
                  {
                     p1 = findNearestParticle(gameRegion[tileX + offsetX][tileY], point);
                     if (p1 != null)
                     {
                        pointRegion = gameRegion[tileX + offsetX][tileY];
                     }
                  }
                  if ((p1 == null) && (gameRegion[tileX + offsetX][tileY + offsetY] != null))
                  {
                     p1 = findNearestParticle(gameRegion[tileX + offsetX][tileY + offsetY], point);
                     if (p1 != null)
                     {
                        pointRegion = gameRegion[tileX + offsetX][tileY + offsetY];
                     }
                  }
                  if ((p1 == null) && (gameRegion[tileX][tileY + offsetY] != null))
                  {
                     p1 = findNearestParticle(gameRegion[tileX][tileY + offsetY], point);
                     if (p1 != null)
                     {
                        pointRegion = gameRegion[tileX][tileY + offsetY];
                     }
                  }
                  //连接块起点
                  if (k == 0)
                  {
                     // When the first point found no particle, the connector still needs a region
                     // to own its new particles. So the last point's tiles are tried by region
                     // alone, with no distance test.
                     if (pointRegion != null)
                     {
                        connectorRegion = pointRegion;
                     }
                     else
                     {
                        //尝试连接块的终点连接region
                        tileX = connectorPoints[pointCount - 1][1];
                        tileY = connectorPoints[pointCount - 1][2];
                        offsetX = cornerOffsets[connectorPoints[(pointCount - 1)][0]][0];
                        offsetY = cornerOffsets[connectorPoints[(pointCount - 1)][0]][1];

                        if (gameRegion[tileX][tileY] != null)
                        {
                           pointRegion = gameRegion[tileX][tileY];
                        }
                        else if (gameRegion[tileX + offsetX][tileY] != null)
                        {
                           pointRegion = gameRegion[tileX + offsetX][tileY];
                        }
                        else if (gameRegion[tileX + offsetX][tileY + offsetY] != null)
                        {
                           pointRegion = gameRegion[tileX + offsetX][tileY + offsetY];
                        }
                        else if (gameRegion[tileX][tileY + offsetY] != null)
                        {
                           pointRegion = gameRegion[tileX][tileY + offsetY];
                        }
                        connectorRegion = pointRegion;
                     }
                     // homeRegion keeps the start region for the whole connector; an end anchor in a
                     // different region links the two both ways. With no region at either end, it is
                     // null and the connect call throws, ending the load.
                     homeRegion = connectorRegion;
                     // Also links the home region to the regions in row tileY - 1, columns tileX -
                     // 1 to tileX + 1. tileX and tileY belong to the start point, or to the last
                     // point when the start had no region.
                     if (tileY - 1 >= 0)
                     {
                        homeRegion.connect(gameRegion[tileX][tileY - 1]);
                        if (tileX - 1 >= 0)
                        {
                           homeRegion.connect(gameRegion[tileX - 1][tileY - 1]);
                        }
                        if (tileX + 1 < level.width)
                        {
                           homeRegion.connect(gameRegion[tileX + 1][tileY - 1]);
                        }
                     }
                  }
                  else if ((pointRegion != null) && (pointRegion != homeRegion))
                  {
                     pointRegion.connect(homeRegion);
                     homeRegion.connect(pointRegion);
                  }
               }
               // Every step from the second point on makes at most one constraint between the
               // previous end and this point, chosen by which of the two has a particle.
               if (k >= 1)
               {
                  Constraint constraint = null;

                  if ((particle == null) && (p1 == null))
                  {
                     // With neither end anchored and k > 1 no constraint is made, so
                     // constraint stays null and the mode assignment below throws for type 1.
                     if (k == 1)
                     {
                        // A new particle (second argument 1024, flag 32) is added to the
                        // connector's region and tied to a copy of lastPoint.
                        p1 = new Particle(new Vec2(point), 1024);
                        p1.flags |= 32;
                        connectorRegion.addParticle(p1);
                        constraint = new Constraint(p1, new Vec2(lastPoint), Game.stiffnesses[constraintType], Game.breakLimits[constraintType], Game.restLengths[constraintType]);
                     }
                  }
                  else if (p1 == null)
                  {
                     // At the last point with no particle, the constraint ends on a bare position.
                     // If that position lies within a gate region's world bounds, the first such
                     // gate also gets it as an extra point.
                     if (k == pointCount - 1)
                     {
                        Vec2 endPoint = new Vec2(point);
                        constraint = new Constraint(particle, endPoint, Game.stiffnesses[constraintType], Game.breakLimits[constraintType], Game.restLengths[constraintType]);

                        for ( int gateIndex = 0;gateIndex < level.gates.length;gateIndex++ )
                        {
                          int[] bounds = level.gates[gateIndex].region.getWorldBounds();
                          if ( ( endPoint.x < bounds[0] ) || ( endPoint.x > bounds[2] ) || ( endPoint.y < bounds[1] ) || ( endPoint.y > bounds[3] ) ) continue;
                          level.gates[gateIndex].region.addExtraPoint( endPoint );
                          break;
                        }
                     }
                     else
                     {
                       // Middle points with no particle get a new one so the chain can continue
                       // from it.
                       p1 = new Particle(new Vec2(point), 1024);
                       p1.flags |= 32;
                       connectorRegion.addParticle(p1);
                       constraint = new Constraint(particle, p1, Game.stiffnesses[constraintType], Game.breakLimits[constraintType], Game.restLengths[constraintType]);
                     }
                  }
                  else if (particle == null)
                  {
                     // The previous end had no particle, so the found particle is tied to a copy
                     // of lastPoint.
                     constraint = new Constraint(p1, new Vec2(lastPoint), Game.stiffnesses[constraintType], Game.breakLimits[constraintType], Game.restLengths[constraintType]);
                  }
                  else
                  {
                     constraint = new Constraint(particle, p1, Game.stiffnesses[constraintType], Game.breakLimits[constraintType], Game.restLengths[constraintType]);
                  }
                  if (constraintType == 1)
                  {
                     constraint.mode = 1;
                  }
                  constraintList.addElement(constraint);
                  // Each constraint goes both into the level-wide list and into the connector's
                  // region.
                  connectorRegion.constraints.addElement(constraint);
               }
               // The particle and point of this step become the previous end for the next step;
               // lastPoint is copied because point is reused.
               particle = p1;
               lastPoint.copyFrom(point);
            }
          }

         // Copies the Vector into level.constraints in creation order, then empties it.
         int constraintCount = constraintList.size();
         level.constraints = new Constraint[constraintCount];
         for (int k = 0; k < constraintCount; k++)
         {
            level.constraints[k] = ((Constraint)constraintList.elementAt(k));
         }
         constraintList.removeAllElements();

         // Edges are sorted only after every connector has added its particles to the layout
         // bodies.
         for (int k = 0; k < level.layouts.length; k++)
         {
            level.layouts[k].body.sortEdges();
         }

         System.gc();
         // levelIndex is this level's position in Text.levelIds, or -1 when the level has no
         // achievements. index below is found the same way.
         int levelIndex = -1;
         short[] levelIds = Text.levelIds;
         int levelId = level.levelId;
         for (int n = 0; n < levelIds.length; n++)
         {
            if (levelIds[n] == levelId)
            {
               levelIndex = n;
               break;
            }
         }
         boolean hasAchievements = levelIndex != -1;
         spawnPoints = null;

         if (hasAchievements)
         {
            int[] counts = cellCounts;
            short[] ids = Text.levelIds;
            int id = level.levelId;

            int index = -1;
            for (int n = 0; n < ids.length; n++)
            {
               if (ids[n] == id)
               {
                  index = n;
                  break;
               }
            }
            // One slot per achievement cell of this level; for example the level at index 12 gets
            // 6.
            spawnPoints = new int[counts[index]][2];
         }

         //Mark游戏区域上的块
         level.spawnCount = 0;
         // Cells are read column by column, top row first (y from height - 1 down), three bytes
         // each. Every byte is stored minus one, so 0 in the file means empty (-1), and each
         // non-empty tile requests image layerOffsets[layer] plus its id.
         level.layers = new byte[3][level.width][level.height];
         byte b;
         for (int x = 0; x < level.width; x++)
         {
            for (int y = level.height - 1; y >= 0; y--)
            {
               for (int layer = 0; layer < 3; layer++)
               {
                  b = is.readByte();
                  level.layers[layer][x][y] = (byte)((b & 255) - 1);
                  b = level.layers[layer][x][y];
                  if (b != -1)
                  {
                     canvas.requestImage(Tables.layerOffsets[layer] + b);
                  }
               }
               // Tile 43 in layer 1 marks a spawn cell. spawnCount counts them on every level, but
               // coordinates are kept only on achievement levels.
               if (level.layers[1][x][y] == 43)
               {
                  if (hasAchievements)
                  {
                     spawnPoints[level.spawnCount][0] = x;
                     spawnPoints[level.spawnCount][1] = y;
                  }
                  level.spawnCount++;
               }
               //tile 70 is cleared once this level's achievement is recorded
               if ((level.layers[1][x][y] == 70) && (hasAchievements))
               {
                  // Reads the whole achi record each time a tile 70 is met. It skips the three
                  // ints and all cell flags, then walks the per-level flags up to this level's
                  // index.
                  openRecordForRead("achi");
                  recordIn.readInt();
                  recordIn.readInt();
                  recordIn.readInt();
                  for (int order = 0; order < cellCounts.length; order++)
                  {
                     for (int dep = 0; dep < cellCounts[order]; dep++)
                     {
                        recordIn.readBoolean();
                     }
                  }
                  short[] ids = Text.levelIds;
                  int id = level.levelId;
                  int index = -1;
                  for (int n = 0; n < ids.length; n++)
                  {
                     if (ids[n] == id)
                     {
                        index = n;
                        break;
                     }
                  }
                  for (int n = 0; n < cellCounts.length; n++)
                  {
                     boolean done = recordIn.readBoolean();
                     if ((n == index) && (done))
                     {
                        level.layers[1][x][y] = -1;
                        break;
                     }
                  }
                  // Closes the store, so later record calls start clean.
                  finishRecord(false);
               }
            }
         }

         // Clears every used flag before the pickups below set the ones this level needs.
         int flagCount = textSecondary.usedFlags.length;
         for (int k = 0; k < flagCount; k++)
         {
            textSecondary.usedFlags[k] = false;
         }
         level.columnMarks = new boolean[level.width];
         level.rowMarks = new boolean[level.height];

         // Each pickup is column, row and id, read unsigned and adjusted like the other records.
         // columnMarks, rowMarks and usedFlags record where pickups lie and which ids are used.
         level.pickupCount = (is.readByte() & 255);
         level.pickups = new short[level.pickupCount][3];
         for (int k = 0; k < level.pickupCount; k++)
         {
            level.pickups[k][0] = (short)((is.readByte()& 255) - 1);
            level.pickups[k][1] = (short)(level.height - (is.readByte()& 255));
            level.pickups[k][2] = (short)((is.readByte()& 255) - 1);
            level.columnMarks[level.pickups[k][0]] = true;
            level.rowMarks[level.pickups[k][1]] = true;
            textSecondary.usedFlags[level.pickups[k][2]] = true;

            // Tables.tileFlags holds a 12-bit mask per pickup id, and each set bit b requests
            // image 256 + flagIds[b]. Example: a mask of 5 requests the images for bits 0 and 2.
            short s = Tables.tileFlags[level.pickups[k][2]];
            for (int bit = 0; bit <= 11; bit++)
            {
               if ((s & 1 << bit) != 0)
               {
                  canvas.requestImage(256 + Tables.flagIds[bit]);
               }
            }

         }
      }
      catch (Exception _ex)
      {
      }
      finally
      {
         try
         {
            is.close();
         }
         catch (Exception _ex)
         {
         }
      }
      // Runs even when the body read failed partway.
      if (level.levelId == 107)
      {
         canvas.requestImage(471);
      }
      canvas.prepare();
      canvas.finishLoad();
      Unit.loadImages(canvas);

      // Enemy frames are rebuilt the same way as at startup, 516 included only when its first
      // frame loads.
      Image[][] frameImages = Enemy.frameImages = new Image[2][];
      frameImages[0] = canvas.loadFrames(110, true);
      if (canvas.loadFrame(516) == null)
      {
         frameImages[1] = null;
      }
      else
      {
         frameImages[1] = canvas.loadFrames(516, false);
      }
      textSecondary.rebuild();
   }

   /**
    * Builds the three players once per load cycle. The arrays are allocated only on the first call
    * and reused after releaseSounds.
    */
   private void loadSounds()
   {
       if (resourcesLoaded)
       {
           return;
       }
       if (this.players == null)
       {
         players = new Player[3];
         volumeControls = new VolumeControl[players.length];
       }
       for (int i = 0;i < players.length;i++)
       {
         volumeControls[i] = null;
         loadSound(i);
         // Progress advances only during the first startup load.
         if (!gameReady)
         {
           canvas.setProgress(4);
         }
       }
       resourcesLoaded = true;
   }

   /**
    * Builds player index from its .amr resource, prefetches it and then deallocates it, so it
    * holds no playback resources until playSound prefetches again. Each step swallows its own
    * errors, and playSound checks for a null slot.
    */
   private void loadSound(int index)
   {
      if (index >= players.length)
      {
         return;
      }
      String fn = "";
      switch (index)
      {
         case 0:
            fn = "/sound/gishhit";
            break;
         case 1:
            fn = "/sound/tarball";
            break;
         case 2:
            fn = "/sound/amber";
            break;
         default:
            break;
      }
      fn = new StringBuffer().append(fn).append(".amr").toString();
      InputStream is = null;
      try
      {
         is = getClass().getResourceAsStream(fn);
      }
      catch (Exception _ex)
      {
      }
      try
      {
         // A null stream from a missing resource makes createPlayer throw, and that is caught
         // here.
         players[index] = Manager.createPlayer(is, "audio/amr");
      }
      catch (Exception _ex)
      {
      }
      try
      {
         // Prefetch then deallocate checks that the data can be loaded while leaving the player
         // released.
         players[index].prefetch();
      }
      catch (Exception _ex)
      {
      }
      try
      {
         players[index].deallocate();
      }
      catch (Exception _ex)
      {
      }
      try
      {
         is.close();
      }
      catch (Exception _ex)
      {
      }
   }

   /**
    * Closes and nulls every player and clears resourcesLoaded so the next loadSounds rebuilds
    * them. Does nothing when nothing is loaded.
    */
   private void releaseSounds()
   {
      if (!resourcesLoaded)
      {
         return;
      }
      if (players == null)
      {
        return;
      }
      for (int i = 0;i < players.length;i++)
      {
         if (players[i] != null)
         {
            try
            {
               players[i].close();
            }
            catch (Exception _ex)
            {
            }
            players[i] = null;
         }
      }
      resourcesLoaded = false;
   }

   /**
    * Starts one sound. It returns early when sound is off, volume is 0, a sound already started
    * this frame, or the player is already playing. Indices past the array are first mapped down,
    * and only results below players.length play.
    */
   public final void playSound(int index, boolean flag)
   {
      try
      {
         //Pre-checks
         if (!soundAllowed || !soundOn)
         {
           return;
         }
         if (playedThisFrame)
         {
           return;
         }
         if (volume == 0)
         {
           return;
         }
         // Example: 3 plays player 1 and 11 plays player 0, while 8 maps to 4 and 9 to 6, both
         // still out of range, so nothing plays. 10 returns at once.
         if (index >= players.length)
         {
           switch (index)
           {
             case 3:
               index = 1;
               break;
             case 11:
               index = 0;
               break;
             case 8:
               index = 4;
               break;
             case 9:
               index = 6;
               break;
             case 10:
               return;
             default:
               break;
           }
         }

         if (index >= players.length)
         {
           return;
         }
         if (players[index] == null)
         {
           return;
         }
         boolean playing = false;
         // Runs exactly once, for j equal to index.
         for (int j = index; j == index; j++)
         {
           if (players[j].getState() == Player.STARTED)
           {
             playing = true;
           }
         }
         if (playing)
         {
           return;
         }
         // Every other player is deallocated first, so only the one about to play holds audio
         // resources.
         for (int j = 0; j < players.length; j++)
         {
           if (j != index)
           {
             try
             {
               players[j].deallocate();
             }
             catch (Exception _ex)
             {
             }
           }
         }
         try
         {
           // A closed player is rebuilt through loadSound before use.
           if ((players[index] == null) || (players[index].getState() == Player.CLOSED))
           {
             players[index] = null;
             volumeControls[index] = null;
             loadSound(index);
           }
         }
         catch (Exception _ex)
         {
         }
         try
         {
           if (players[index].getState() != Player.PREFETCHED)
           {
             players[index].prefetch();
           }
         }
         catch (Exception _ex)
         {
         }
         if (volumeControls[index] == null)
         {
           try
           {
             volumeControls[index] = (VolumeControl)players[index].getControl("VolumeControl");
           }
           catch (Exception _ex)
           {
           }
         }
         if (volumeControls[index] != null)
         {
           try
           {
             // MMAPI levels run from 0 to 100, so volume 0 to 10 maps onto that range.
             volumeControls[index].setLevel(volume * 10);
           }
           catch (Exception _ex)
           {
           }
         }
         try
         {
           // Plays once with no repeat.
           players[index].setLoopCount(1);
         }
         catch (Exception _ex)
         {
         }
         try
         {
           players[index].start();
           // Set only when start returned normally, so a failed start still lets another sound try
           // in the same frame.
           playedThisFrame = true;
         }
         catch (Exception _ex)
         {
         }
       }
       catch (Exception e) { }
   }
}
