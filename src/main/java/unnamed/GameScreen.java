/*
 * Runs the game's menu and dialog screens. changeMenu takes a screen id, stores it in mode and
 * builds one of three panel kinds: a selectable list (panelType 0), rows of text drawn by the
 * canvas (1), or a text entry field (2). It then shrinks and centres the panel around that
 * content. handleKey only moves the cursor or raises pendingAction or pendingCancel. The next tick
 * consumes those flags by calling handleAction or handleBack, which dispatch on mode and usually
 * call changeMenu again. Before entering a deeper menu they push the current selection onto
 * history, and popSelection restores it on the way back. render redraws the current panel on each
 * call and advances the sliding offsets of items too wide to fit. Settings, scores, saves and
 * unlock data go through the game's record streams.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  
  /**
   * Shared game object passed to the constructor; session, canvas, strings and the record streams
   * are all reached through it.
   */
  private Main game;
  private Game session;
  private GameCanvas canvas;
  private Text strings;

  /**
   * Current screen id, the value that handleAction and handleBack switch on. It differs from
   * menuId: screens 3 and 15, for example, both show list 2. It stays -1 until the first
   * changeMenu.
   */
  private byte mode;
  
  /**
   * Panel kind for render, handleKey and handlePanelKey: 0 list, 1 text rows, 2 text input. Any
   * other value makes those methods draw or handle nothing.
   */
  public byte panelType;

  /**
   * Cap on saved selections. When it is exceeded the oldest entry is dropped, so returning more
   * than ten levels restores nothing for the outermost ones.
   */
  private int maxHistory = 10;
  
  /**
   * Stack of one-element int arrays, each holding the list selection saved before moving to a
   * child screen.
   */
  private Vector history;
  /**
   * Index into menuItems and itemOptions for the list currently open. List menus whose menuItems
   * entry is null are drawn from labels instead.
   */
  private int menuId;
  public int selection;
  /**
   * Width available to one list row, taken from the panel width at the time the list is opened;
   * rows wider than this slide sideways inside it.
   */
  private int itemWidth;
  /**
   * Current sideways shift of each row, in pixels.
   */
  private short[] slideOffsets;
  /**
   * Largest shift for each row, equal to its width minus itemWidth, so it is zero or negative for
   * rows that fit.
   */
  private short[] slideLimits;
  /**
   * Per-row slide state: 1 moving left, -1 moving back, 0 not sliding.
   */
  private byte[] slideDirections;

  /**
   * Rows that fit in the panel height, computed in openMenu as height / rowHeight.
   */
  private int visibleCount;
  private int scrollTop;
  private int rowHeight;
  
  /**
   * One entry per item of the open list. For a numeric item it is the number itself, kept between
   * the min and max from itemOptions; for a choice item it is an index into that item's list of
   * text ids.
   */
  private byte[] values;
  /**
   * Set by applySetting and by the language screens; commitSettings does nothing while it is
   * false.
   */
  private boolean valuesChanged;
  
  /**
   * Pre-rendered rows for list menus that have no menuItems entry. changeMenu fills it before
   * calling openMenu, because openMenu reads its length.
   */
  private byte[][] labels;

  private boolean canGoBack;
  private boolean showBottomLeft;
  private boolean showBottomRight;
  
  /**
   * Soft-key images loaded once by loadImages. Render draws them without a null check, so that
   * method has to run before the first render.
   */
  private Image bottomRightImage;
  private Image bottomLeftImage;
  private Image uploadImage;
  
  /**
   * One-shot requests raised by handleKey and cleared by tick after one dispatch; the cancel
   * request is checked first.
   */
  private boolean pendingAction;
  private boolean pendingCancel;
  
  /**
   * Panel rectangle. layoutPanel resets it to the full default size, then the end of changeMenu
   * shrinks it around the content.
   */
  public int panelWidth;
  public int panelHeight;
  public int panelX;
  public int panelY;

  /**
   * Incremented on every render call; drives the bouncing arrows.
   */
  private int frameCounter = 0;
  
  /**
   * Byte table used to transform the uploaded score fields. The constructor fills it, and the
   * upload walks it cyclically.
   */
  private byte[] cipherKey;
  /**
   * Created on the first upload, reused for later ones, and dropped when screen 35 is shown.
   */
  private ScoreUploader scoreSender;


  // text ids of the items of each menu
  private static short[][] menuItems = {
    { 11, 62, 9, 7, 27, 2 }, 
    { 10, 3, 9, 7, 27, 29 }, 
    { 32, 33, 103, 65, 68, 69, 16 }, 
    null, 
    { 19, 18 }, 
    null, 
    { 25, 26, 94, 145 }, 
    { 205, 25, 26, 94, 145 }, 
    { 10, 3, 48, 9, 7, 27, 29 }, 
    { 25, 43, 44, 45, 151, 94 }, 
    { 205, 25, 43, 44, 45, 151, 94 }, 
    null, 
    null, 
    null, 
    { 10, 9, 7, 27, 29 }, 
    null, 
    null, 
    null, 
    null
  };

  // per item: either {negative step, min, max} or the text ids of the choices
  private static final short[][][] itemOptions = {
    null, 
    null, 
    {  
      { -1, 0, 10 }, 
      { 5, 6 }, 
      { 5, 6 }, 
      { 67, 70, 66 }, 
      { 67, 70, 66, 71 }, 
      { 5, 6 }, 
      null
    }, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null, 
    null
  };

  /**
   * Resets list state for menu id. Row height comes from the font of the first item's text id, or
   * font 0 for label lists, minus 2; for example, height 200 with row height 18 gives 11 visible
   * rows. Slide arrays are sized to the item count. For menu 2, values is loaded from the live
   * settings before computeSlides runs, because item widths include the option text chosen by
   * values.
   */
  private void openMenu(byte id, boolean backEnabled, int width, int height)
  {
    
    panelType = 0;
    
    menuId = id;
    selection = 0;
    canGoBack = backEnabled;
    valuesChanged = false;
    
    if(menuItems[menuId] != null)
    {
      // Only text-id lists get a values array. Label lists keep the null left by clearData and
      // never read values, since measureItem and render take the labels branch for them.
      values = new byte[menuItems[menuId].length];
      
      int font = strings.fontOf(menuItems[menuId][0]);
      rowHeight = Text.rowHeights[font];
    }
    else
    {
      rowHeight = Text.rowHeights[0];
    }
    
    rowHeight -= 2;
    
    scrollTop = 0;
    visibleCount = height / rowHeight;
    itemWidth = width;
    
    // For label lists the count comes from labels, so labels must already be set when this is
    // called.
    int n = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
    slideDirections = new byte[n];
    slideOffsets = new short[n];
    slideLimits = new short[n];
    
    switch(menuId)
    {
      case 2:
        
        // When sound is not allowed the volume item shows 0 whatever Main.volume holds.
        if(!Main.soundAllowed) values[0] = 0;
        else values[0] = (byte)Main.volume;
        
        // On/off items use choice lists whose index 0 means on, so each boolean is stored
        // inverted: true becomes 0.
        values[1] = (byte)((game.vibrateEnabled) ? 0 : 1);
        
        values[2] = (byte)((session.scene.musicEnabled) ? 0 : 1);
        values[3] = (byte)session.scene.detailLevel;
        values[4] = (byte)game.difficulty;
        values[5] = (byte)((session.scene.soundOn) ? 0 : 1);
        
        break;
    }
    
    computeSlides();
  }

  /**
   * Gives immediate feedback for the item just changed. The volume item enables sound, stores the
   * volume and plays a test sound if it is above zero; the vibrate item stores the flag and
   * vibrates for 70 when it is switched on. Other items wait for commitSettings. valuesChanged is
   * set for every item, so the later commit covers all of them.
   */
  private void applySetting(int index)
  {
    valuesChanged = true;
    
    switch(menuId)
    {
      case 2:
        
        if(index == 0)
        {
          Main.soundAllowed = true;
          // The assignment inside the condition stores the new volume first, then tests it.
          if( (Main.volume = values[index]) > 0 ) game.playSound(2, false);
        }
        
        if(index == 1 && (game.vibrateEnabled = (values[index] == 0)) == true)
        {
          game.vibrate(70);
        }
        
        break;
    }
  }
  
  /**
   * Copies every value of menu 2 back into the game, applies the difficulty and writes the
   * settings record. It is skipped when nothing changed. Callers are leaving menu 2 either by Back
   * or through the language item.
   */
  private void commitSettings()
  {
    if(!valuesChanged) return;
    
    switch(menuId)
    {
      case 2:
        
        Main.volume = values[0];
        
        game.vibrateEnabled = (values[1] == 0);
        session.scene.musicEnabled = (values[2] == 0);
        session.scene.detailLevel = values[3];
        game.difficulty = values[4];
        
        session.scene.soundOn = (values[5] == 0);
        
        game.applyDifficulty();
        
        // The busy flag is raised and the canvas refreshed before the write, so the busy state is
        // drawn while storage runs; it is lowered afterwards.
        canvas.busy = true;
        canvas.refresh();
        
        writeSettings();
        canvas.busy = false;
        
        break;
    }
  }

  /**
   * Handles confirm for the current screen. It plays a sound, then switches on mode. On list
   * screens it switches on the text id of the selected item rather than its index, so the same
   * branch fires wherever that item sits in menuItems. Each move into a child screen first pushes
   * selection onto history and trims history to maxHistory, so handleBack's popSelection can
   * restore it.
   */
  private void handleAction()
  {
    game.playSound(3, false);
    
    switch(mode)
    {
      case 0:
        
        switch(menuItems[menuId][selection])
        {
          case 2:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)49);
            
          break;
          
          case 7:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)2);
            
          break;
          
          case 9:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)3);
            
          break;
          
          case 11:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)5);
            
          break;
          
          case 27:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)12);
            
          break;
          
          case 62:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            // Goes to the scoreboard (28) only when a score record exists, otherwise to screen 32.
            changeMenu( (Main.hasRecord("score")) ? (byte)28 : (byte)32 );
            
          break;
        }
      break;
      
      case 1:
        
        switch(menuItems[menuId][selection])
        {
          case 3:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)13);
            
          break;
          
          case 7:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)18);
            
          break;
          
          case 9:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)15);
            
          break;
          
          // Item 10 on screen 1 acts exactly like Back, which resumes play.
          case 10:
            
            handleBack();
            
          break;
          
          case 27:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)19);
            
          break;
          
          case 29:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)14);
            
          break;
        }
      break;
      
      // Screens 3 and 15 share list 2. Item 16 commits pending settings and opens the language
      // list: screen 43 when coming from 15, screen 41 when coming from 3.
      case 3:
      case 15:
        switch(menuItems[menuId][selection])
        {
          case 16:
            
            commitSettings();
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu( (mode == 15) ? (byte)43 : (byte)41 );
            
          break;
        }
      break;
      
      case 4:
        
        // Labels on screen 4 are built in Text.levelIds order, so the selected index maps straight
        // to a level id.
        session.levelId = Text.levelIds[selection];
        
        // Per-menu data and history are cleared before handing control to screen 1, so no stale
        // selection is restored later.
        clearData();
        history.removeAllElements();
        session.setScreen((byte)1);
        
      break;
      
      case 5:
        switch(menuItems[menuId][selection])
        {
          case 25:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            // With no save record there is nothing to confirm overwriting. mode becomes 16 and
            // handleAction runs again at once, taking the new-game branch without showing screen
            // 16's text.
            if(!Main.hasRecord("save"))
            {
              mode = 16;
              handleAction();
              return;
            }
            
            changeMenu((byte)16);
            
          break;
          
          case 26:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)4);
            
          break;
          
          case 94:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)44);
            
          break;
          
          case 145:
            
            history.addElement(new int[]{ selection });
            if(history.size() > maxHistory) history.removeElementAt(0);
            
            changeMenu((byte)46);
          
          break;
          
          case 205:
            
            try
            {
              // Fields are read in the order levelId, score, time, moves, which must match how the
              // save record was written.
              game.openRecordForRead("save");
              
              session.levelId = game.recordIn.readInt();
              session.score = game.recordIn.readInt();
              session.time = game.recordIn.readInt();
              session.moves = game.recordIn.readInt();
              
              game.finishRecord(false);
              
            }
            catch(Exception e)
            {
              
            }
            
            session.setScreen((byte)0);
            
          break;
        }
      break;
      
      case 44:
      
        session.levelId = Text.bonusCodes[selection];
        
        clearData();
        history.removeAllElements();
        session.setScreen((byte)1);
        
      break;
      
      case 13:
        
        clearData();
        
        // Sets the game state to 0 and queues screen 2 on the session instead of switching screens
        // here.
        game.state = 0;
        
        session.nextScreen = 2;
        
      break;
      
      case 49:
        
        game.quitting = true;
        
      break;
      
      case 16:
      
        // Starts a new game: the save is deleted and the session restarts at level id 93 with zero
        // score, time and moves.
        game.deleteRecord("save");
        
        session.levelId = 93;
        session.score = 0;
        session.time = 0;
        session.moves = 0;
        
        clearData();
        history.removeAllElements();
        session.setScreen((byte)0);
        
      break;
      
      case 14:
      case 25:
        
        // Screens 14 and 25 reset the session and return to the main list.
        session.reset();
        
        changeMenu((byte)0);
        
      break;
      
      case 26:
        
        // Nothing happens until at least one character has been typed.
        if(canvas.inputText.length() != 0)
        {
          canvas.busy = true;
          canvas.refresh();
          
          boolean improved = false;
          
          try
          {
            // Defaults for a missing score record: four empty entries with a large time, so a
            // first score above 0 or any time below that value fills the slot.
            String[] names = { "", "", "", "" };
            int[] scores = { 0, 0, 0, 0 };
            int[] times = { 3540000, 3540000, 3540000, 3540000 };
            int[] moves = { 0, 0, 0, 0 };
            
            if(Main.hasRecord("score"))
            {
              game.openRecordForRead("score");
              
              // The score record holds four entries of name, score, time and moves. Only slots 0
              // and 1 are updated; slots 2 and 3 are written back unchanged.
              for(int i = 0; i < 4; ++i)
              {
                names[i] = game.recordIn.readUTF();
                scores[i] = game.recordIn.readInt();
                times[i] = game.recordIn.readInt();
                moves[i] = game.recordIn.readInt();
              }
              
              game.finishRecord(false);
            }
            
            // slot 0 keeps the best score, slot 1 the best time
            if(session.score > scores[0])
            {
              // Example: stored best 120 and session score 150 replaces slot 0 with this run. An
              // equal score does not, because the test is strictly greater.
              improved = true;
              names[0] = canvas.inputText.toString();
              scores[0] = session.score;
              times[0] = session.time;
              moves[0] = session.moves;
            }
            
            // Slot 1 is replaced only when this run's time is strictly lower, regardless of its
            // score.
            if(session.time < times[1])
            {
              improved = true;
              names[1] = canvas.inputText.toString();
              scores[1] = session.score;
              times[1] = session.time;
              moves[1] = session.moves;
            }
            
            // The record is rewritten even when neither slot improved.
            game.openRecordForWrite("score");
            
            for(int i = 0; i < 4; ++i)
            {
              game.recordOut.writeUTF(names[i]);
              game.recordOut.writeInt(scores[i]);
              game.recordOut.writeInt(times[i]);
              game.recordOut.writeInt(moves[i]);
            }
            
            game.finishRecord(true);
          }
          catch(Exception e)
          {
            
          }
          
          canvas.busy = false;
          history.removeAllElements();
          
          // History is emptied so no earlier selection is restored. Screen 30 follows a new entry
          // and 31 follows no change.
          changeMenu( improved ? (byte)30 : (byte)31 );
        }
        
      break;
      
      // Shows screen 33, then builds the upload payload from the score record: the platform name
      // line, then for each of the four entries its name line and three transformed ints, then a
      // check value and a final byte 1. The checksum adds every character of each name line
      // including the newline, plus score, time / 1000 and moves.
      case 27:
        
        changeMenu((byte)33);
        
        try
        {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          
          // keyIndex is advanced before each use, so the first key byte used is index 1, and index
          // 0 is reached only after the walk wraps.
          int keyIndex = 0;
          int checksum = 0;
          
          game.openRecordForRead("score");
          
          out.write( (System.getProperty("microedition.platform") + "\n").getBytes() );
          
          for(int i = 0; i < 4; ++i)
          {
            String line = game.recordIn.readUTF() + "\n";
            
            for(int j = 0; j < line.length(); ++j)
            {
              checksum += line.charAt(j);
            }
            
            out.write( line.getBytes() );
            
            int score = game.recordIn.readInt();
            checksum += score;
            
            int time = game.recordIn.readInt();
            
            // each value is offset and scaled by the next bytes of the cycling key
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            // Each field takes two consecutive key bytes. Score becomes (score + k1) * k2, time
            // becomes (time - k3) * k4, and moves becomes (moves + k5) * k6. With score 100, k1 =
            // 5 and k2 = 3, the written int is 315.
            int scoreValue = score + cipherKey[keyIndex];
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            out.writeInt(scoreValue * cipherKey[keyIndex]);
            
            int moves = game.recordIn.readInt();
            
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            int timeValue = time - cipherKey[keyIndex];
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            out.writeInt(timeValue * cipherKey[keyIndex]);
            
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            int movesValue = moves + cipherKey[keyIndex];
            if(++keyIndex == cipherKey.length) keyIndex = 0;
            out.writeInt(movesValue * cipherKey[keyIndex]);
            
            checksum += time / 1000 + moves;
          }
          
          if(++keyIndex == cipherKey.length) keyIndex = 0;
          // The checksum is widened to long before multiplying, so the product cannot overflow
          // before the remainder is taken.
          long product = (long)checksum * cipherKey[keyIndex];
          
          if(++keyIndex == cipherKey.length) keyIndex = 0;
          // The modulus is the product of the next four key bytes, and the payload ends with
          // (checksum * key) % modulus.
          int modulus = cipherKey[keyIndex];
          if(++keyIndex == cipherKey.length) keyIndex = 0;
          modulus *= cipherKey[keyIndex];
          if(++keyIndex == cipherKey.length) keyIndex = 0;
          modulus *= cipherKey[keyIndex];
          if(++keyIndex == cipherKey.length) keyIndex = 0;
          modulus *= cipherKey[keyIndex];
          
          out.writeInt( (int)(product % modulus) );
          out.writeByte(1);
          
          game.finishRecord(false);
          
          // The payload, prefix and mode are set on the uploader before it is started on a new
          // maximum-priority thread, so this method returns without waiting for the transfer.
          if(scoreSender == null) scoreSender = new ScoreUploader(game);
          
          scoreSender.payload = bytes.toByteArray();
          
          scoreSender.prefix = null;
          scoreSender.mode = 0;
          
          Thread sender = new Thread(scoreSender);
          sender.setPriority(Thread.MAX_PRIORITY);
          sender.start();
          
        }
        catch(Exception e)
        {
          
        }
        
        System.gc();
      break;
      
      case 28:
        
        changeMenu((byte)27);
        
      break;
      
      // Accepting the first-run question turns sound on; a zero volume becomes 5 so the choice is
      // audible.
      case 40:
        
        Main.soundOn = true;
        Main.soundAllowed = true;
        
        if(Main.volume == 0) Main.volume = 5;
        
        changeMenu((byte)0);
        
      break;
      
      // Language screens store the chosen index and reload the primary strings under the busy
      // indicator. The secondary text is reloaded only when a level is loaded.
      case 41:
      case 42:
      case 43:
        
        canvas.busy = true;
        canvas.refresh();
        
        Text.selectedIndex = selection;
        
        if(session.loadedLevel != null)
        {
          game.textSecondary.release();
          game.textSecondary.load();
        }
        
        strings.reload();
        
        canvas.busy = false;
        
        // changeMenu resets selection to 0 through openMenu, so popSelection has to run after it.
        // valuesChanged is forced so that leaving the settings list writes the new language with
        // the other settings.
        if(mode == 41)
        {
          changeMenu((byte)3);
          
          popSelection();
          valuesChanged = true;
        }
        else if(mode == 43)
        {
          changeMenu((byte)15);
          
          popSelection();
          valuesChanged = true;
        }
        else startGame();
        
      break;
    }
  }
  
  /**
   * On the first run the question screen 40 comes before the main list; otherwise sound is turned
   * on and the main list opens.
   */
  public final void startGame()
  {
    if(Main.firstRun) changeMenu((byte)40);
    else
    {
      Main.soundOn = true;
      changeMenu((byte)0);
    }
  }
  
  /**
   * Handles Back for the current screen. Most cases reopen the parent screen and restore its saved
   * selection. Screens reached from the scoreboard return to 28 without popping, because nothing
   * was pushed when entering them.
   */
  private void handleBack()
  {
    switch(mode)
    {
      case 2:
      case 5:
      case 6:
      case 12:
      case 49:
      
        changeMenu((byte)0);
        popSelection();
        
      break;
      
      case 1:
        
        // Resuming from screen 1 pushes the current selection instead of popping, then clears menu
        // data, applies the scene and sets the game state to 0.
        history.addElement(new int[]{ selection });
        if(history.size() > maxHistory) history.removeElementAt(0);
      
        clearData();
        
        session.scene.apply();
        game.state = 0;
        
      break;
      
      case 3:
      
        commitSettings();
        
        changeMenu((byte)0);
        popSelection();
        
      break;
      
      case 16:
      case 4:
      case 44:
      case 46:
      
        changeMenu((byte)5);
        popSelection();
        
      break;
      
      case 15:
        
        // Screen 15 commits settings, then falls through to the shared branch that reopens screen
        // 1.
        commitSettings();
        
      case 24:
      case 14:
      case 13:
      case 18:
      case 19:
      case 48:
      
        changeMenu((byte)1);
        popSelection();
        
      break;
      
      case 27:
      
        changeMenu((byte)28);
        
      break;
      
      case 32:
      
        changeMenu((byte)0);
        popSelection();
        
      break;
      
      case 33:
      case 35:
      case 34:
      
        changeMenu((byte)28);
        
      break;
      
      case 43:
        
        changeMenu((byte)15);
        popSelection();
        
      break;
      
      case 41:
        
        changeMenu((byte)3);
        popSelection();
        
      break;
      
      case 40:
        
        // Declining the first-run question disables sound and zeroes the volume before the main
        // list.
        Main.soundOn = true;
        Main.soundAllowed = false;
        
        Main.volume = 0;
        
        changeMenu((byte)0);
        
      break;
      
      case 30:
      
        changeMenu((byte)28);
        
      break;
      
      case 28:
      
        changeMenu((byte)0);
        popSelection();
        
      break;
      
      case 31:
      
        changeMenu((byte)0);
        
      break;
      
      case 29:
      
        changeMenu((byte)17);
        
      break;
    }
  }
  
  /**
   * Loads the two soft-key images only if they are not loaded yet, so repeated calls do no work.
   */
  public final void loadImages()
  {
    if(bottomRightImage == null)
    {
      bottomRightImage = canvas.loadImage(1);
      bottomLeftImage = canvas.loadImage(0);
    }
  }

  /**
   * Opens screen id. It clears per-menu data, resets the panel to full size, stores id in mode and
   * builds the screen's content: a list via openMenu, or text rows via canvas.drawRows. It then
   * fits the panel to that content. Any exception is swallowed, leaving whatever state was set
   * before it.
   */
  public final void changeMenu(byte id)
  {
    try
    {
      
      canvas.busy = false;
    
      clearData();
      layoutPanel();
      
      // List rows get the panel width minus 2, measured before the panel is shrunk.
      int width = panelWidth - 2;
      int height = panelHeight;
      
      mode = id;
      
      switch (mode)
      {
        case 0:
      
          // The first visit to the main list saves the current settings once and clears the
          // first-run flag.
          if (Main.firstRun)
          {
            writeSettings();
            Main.firstRun = false;
          }
          
          openMenu((byte)0, false, width, height);
          
        break;
      
        case 1:
          
          openMenu((byte)1, true, width, height);
          
        break;
      
        case 2:
        case 18:
        {
          // Screens 2 and 18 show two text blocks joined into one row array.
          byte[][] first = strings.rowsOf(8);
          byte[][] second = strings.rowsOf(154);
          
          byte[][] rows = new byte[first.length + second.length][];
          
          System.arraycopy(first, 0, rows, 0, first.length);
          System.arraycopy(second, 0, rows, first.length, second.length);
          
          panelType = 1;
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(rows, 3, 3, -11579569, panelHeight);
          canvas.repaint();
          
        break;
        }
        
        case 3:
        case 15:
          
          openMenu((byte)2, true, width, height);
        
        break;
        
        // Builds the level list from the "achi" record: an entry count, two ints that are skipped,
        // then for each level one boolean per cell. A zero count shows text 138 instead of a list.
        case 4:
        {
          canvas.busy = true;
          canvas.refresh();
          
          game.openRecordForRead("achi");
          
          int count = game.recordIn.readInt();
          
          if(count == 0)
          {
            game.finishRecord(false);
            canvas.busy = false;
            
            panelType = 1;
            
            showBottomLeft = false;
            showBottomRight = true;
            
            canvas.drawRows(strings.rowsOf(138), 3, 3, -11579569, panelHeight);
            canvas.repaint();
            break;
          }
          
          // label layout: name " (" found "/" total ")"
          byte[][] parts = new byte[6][];
          parts[1] = Text.textBytes(0, " (");
          parts[3] = new byte[]{ (byte)Text.charMaps[0].indexOf('/') };
          parts[5] = new byte[]{ (byte)Text.charMaps[0].indexOf(')') };
          
          game.recordIn.readInt();
          game.recordIn.readInt();
          
          labels = new byte[count][];
          
          for(int i = 0; i < labels.length; ++i)
          {
            int found = 0;
            
            // All of a level's booleans are read even though only the count of true values is
            // kept, so the stream stays aligned for the next level.
            for(int j = 0; j < Main.cellCounts[i]; ++j)
            {
              if(game.recordIn.readBoolean()) ++found;
            }
            
            // Levels with no cells show just their name.
            if(Main.cellCounts[i] == 0)
            {
              labels[i] = strings.textOf(Text.levelIds[i]);
            }
            else
            {
              parts[0] = strings.textOf(Text.levelIds[i]);
              parts[2] = Text.numberBytes(0, found);
              parts[4] = Text.numberBytes(0, Main.cellCounts[i]);
              
              labels[i] = Text.joinRows(parts);
            }
          }
          
          game.finishRecord(false);
          canvas.busy = false;
          
          openMenu((byte)3, true, width, height);
          
        break;
        }
        
        // List 7, used when a save exists, additionally holds the item handleAction reads the save
        // for.
        case 5:
          
          openMenu(Main.hasRecord("save") ? (byte)7 : (byte)6, true, width, height);
        
        break;
        
        case 12:
        case 19:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(28), 3, 3, -11579569, panelHeight);
          canvas.repaint();
          
        break;
      
        case 13:
        case 14:
          
          panelType = 1;
          
          showBottomLeft = true;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(30), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 16:
          
          panelType = 1;
          
          showBottomLeft = true;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(31), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 26:
          
          // A text input panel; handleKey then sends ordinary keys to canvas.moveCursor.
          panelType = 2;
          canvas.beginInput((short)58, "", 11);
          
        break;
        
        case 27:
          
          panelType = 1;
          
          showBottomLeft = true;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(55), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 28:
        case 29:
        {
          canvas.busy = true;
          canvas.refresh();
          
          byte[][] rows = buildScoreboard();
          
          canvas.busy = false;
          
          panelType = 1;
          
          // The scoreboard shows a left soft-key image only on screen 28; render draws a separate
          // image there.
          showBottomLeft = (mode == 28);
          showBottomRight = true;
          
          canvas.drawRows(rows, 3, 3, -11579569, panelHeight);
          canvas.repaint();
            
        break;
        }
        
        case 30:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(61), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 31:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(60), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 32:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(64), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 33:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(56), 3, 3, -11579569, panelHeight);
          canvas.repaint();
          
        break;
        
        case 34:
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(22), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 35:
        
          // Dropping the uploader means the next upload builds a fresh one.
          scoreSender = null;
          
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(57), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        case 40:
          
          panelType = 1;
          
          showBottomLeft = true;
          showBottomRight = true;
          
          canvas.drawRows( strings.rowsOf(17), 3, 3, -11579569, panelHeight );
          canvas.repaint();
        
        break;
        
        // Screens 41 and 43 preselect the current language and allow Back. Screen 42 does neither.
        case 41:
        case 43:
          
          labels = Text.rowLabels;
          
          openMenu((byte)16, true, width, height);
          
          selection = Text.selectedIndex;
          
        break;
        
        case 42:
          
          labels = Text.rowLabels;
          
          openMenu((byte)16, false, width, height);
          
        break;
        
        case 44:
        case 45:
        {
          canvas.busy = true;
          canvas.refresh();
          
          game.openRecordForRead("achi");
          
          game.recordIn.readInt();
          game.recordIn.readInt();
          
          // The third int of the "achi" record is compared with each threshold. unlocked becomes
          // one more than the last index whose threshold is met; for example, thresholds 100, 300,
          // 600 and a value of 350 give 2.
          int best = game.recordIn.readInt();
          
          game.finishRecord(false);
          
          canvas.busy = false;
          
          int unlocked = 0;
          
          for(int i = 0; i < Main.scoreThresholds.length; ++i)
          {
            if(best >= Main.scoreThresholds[i]) unlocked = i + 1;
          }
          
          if(unlocked == 0)
          {
            panelType = 1;
            
            showBottomLeft = false;
            showBottomRight = true;
            
            canvas.drawRows(strings.rowsOf(144), 3, 3, -11579569, panelHeight);
            canvas.repaint();
            break;
          }
          
          // Only the first unlocked codes are listed, and handleAction maps the selection back
          // through Text.bonusCodes in the same order.
          labels = new byte[unlocked][];
          
          for(int i = 0; i < unlocked; ++i)
          {
            labels[i] = strings.textOf(Text.bonusCodes[i]);
          }
          
          openMenu((byte)17, true, width, height);
          
        break;
        }
        
        case 46:
        {
          canvas.busy = true;
          canvas.refresh();
          
          game.openRecordForRead("achi");
          
          // Skips the three header ints and every per-cell boolean to reach one trailing flag per
          // level.
          game.recordIn.readInt();
          game.recordIn.readInt();
          game.recordIn.readInt();
          
          for(int i = 0; i < Main.cellCounts.length; ++i)
          {
            for(int j = 0; j < Main.cellCounts[i]; ++j)
            {
              game.recordIn.readBoolean();
            }
          }
          
          byte[][] found = new byte[ Main.cellCounts.length ][];
          
          int foundCount = 0;
          
          for(int j = 0; j < Main.cellCounts.length; ++j)
          {
            if(game.recordIn.readBoolean())
            {
              // Each flagged level contributes its tile code, packed without gaps, so only the
              // first foundCount rows of found are used.
              found[foundCount++] = Text.numberBytes(3, Main.tileCodes[j]);
            }
          }
          
          game.finishRecord(false);
          
          canvas.busy = false;
          
          if(foundCount == 0)
          {
            panelType = 1;
            
            showBottomLeft = false;
            showBottomRight = true;
            
            canvas.drawRows(strings.rowsOf(153), 3, 3, -11579569, panelHeight);
            canvas.repaint();
            break;
          }
          
          byte[][] header = strings.rowsOf(146);
          byte[][] rows = new byte[header.length + foundCount][];
            
          System.arraycopy(header, 0, rows, 0, header.length);
          System.arraycopy(found, 0, rows, header.length, foundCount);
            
          panelType = 1;
          
          showBottomLeft = false;
          showBottomRight = true;
          
          canvas.drawRows(rows, 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        }
      
        case 49:
          
          panelType = 1;
          
          showBottomLeft = true;
          showBottomRight = true;
          
          canvas.drawRows(strings.rowsOf(202), 3, 3, -11579569, panelHeight);
          canvas.repaint();
        
        break;
        
        default:
          
        break;
      }
      
      // shrink the panel around its content
      int fitHeight = panelHeight;
      int fitWidth = panelWidth;
      
      if(panelType == 1)
      {
        int rowCount = canvas.cells.length;
        
        int font = strings.fontOf(8);
        fitHeight = rowCount * (Text.rowHeights[font] + 1);
      }
      else
      if(panelType == 0)
      {
        int count = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
        int shown = (count < visibleCount) ? count : visibleCount;
        
        fitHeight = shown * rowHeight;
        fitWidth = 0;
        
        for(int n = 0; n < count; ++n)
        {
          int w = measureItem(menuId, n);
          if(w > fitWidth) fitWidth = w;
        }
      }
      else
      if(panelType == 2)
      {
        fitHeight = 2 * (Text.rowHeights[0] + 1);
      }
      
      // Any spare size is removed and half of it added to the position, keeping the panel centred.
      // Width 214 with content 150 leaves 64 spare, so X moves 32 and the width becomes 150.
      // Content larger than the panel leaves it unchanged.
      int spare = panelWidth - fitWidth;
      if(spare > 0)
      {
        panelX += spare >> 1;
        panelWidth -= spare;
      }
      
      spare = panelHeight - fitHeight;
      if(spare > 0)
      {
        panelY += spare >> 1;
        panelHeight -= spare;
      }
    }
    catch(Exception e)
    {
      
    }
  }
  
  /**
   * Reads all four score entries but shows only slots 0 and 1, each with name, score and formatted
   * time. Header, labels and separators are joined into one byte row and wrapped to the screen
   * width minus 10.
   */
  private byte[][] buildScoreboard()
  {
    game.openRecordForRead("score");
    
    byte[] bullet = Text.textBytes(3, "^");
    byte[] newline = Text.textBytes(3, "~");
    byte[] space = Text.textBytes(3, " ");
    
    String[] names = new String[4];
    
    int[] scores = new int[4];
    int[] times = new int[4];
    
    try
    {
      for(int i = 0; i < 4; ++i)
      {
        names[i] = game.recordIn.readUTF();
        scores[i] = game.recordIn.readInt();
        times[i] = game.recordIn.readInt();
        // Moves are read only to keep the stream aligned with the next entry.
        game.recordIn.readInt();
      }
    }
    catch(Exception e)
    {
      
    }
    
    byte[][] parts = {
      bullet, strings.textOf(11), newline, 
      strings.textOf(59), Text.textBytes(3, names[0]), newline, strings.textOf(36), space, Text.numberBytes(3, scores[0]), newline, 
      strings.textOf(37), space, Tables.formatTime(times[0]), newline, newline, strings.textOf(59), Text.textBytes(3, names[1]), newline, 
      strings.textOf(36), space, Text.numberBytes(3, scores[1]), newline, strings.textOf(37), space, Tables.formatTime(times[1]) };
    
    game.finishRecord(false);
    
    byte[][] rows = Text.wrap(3, Text.joinRows(parts), GameCanvas.screenWidth - 10);
    
    System.gc();
    return rows;
  }
  
  /**
   * Returns the pixel width of one list row: item text plus option text for text-id lists, or
   * label width in font 0 for label lists. Numeric options are measured as the decimal value and
   * choice options as the chosen text, so values must be filled first.
   */
  private int measureItem(int menu, int index)
  {
    int w = 0;
    
    if(menuItems[menu] != null)
    {
      byte[] optionText;
      w = strings.widthOf(menuItems[menu][index]);
      
      int font = strings.fontOf(menuItems[menu][index]);
      
      if(itemOptions[menu] != null && itemOptions[menu][index] != null)
      {
        if(itemOptions[menu][index][0] < 0)
        {
          optionText = Text.textBytes(font, String.valueOf(values[index]));
          w += Text.measure(font, optionText, optionText.length);
        } 
        else
        {
          optionText = strings.textOf( itemOptions[menu][index][ values[index] ] );
          w += Text.measure(font, optionText, optionText.length);
        }
      }
    }
    else
    {
      byte[] label = labels[index];
      w = Text.measure( 0 , label, label.length);
    }
    
    return w;
  }
  
  /**
   * Decides which rows slide and how far. A row 180 wide in a 150 itemWidth gets direction 1 and
   * limit 30. Offsets are not reset here, so after a value changes, a sliding row continues from
   * its current shift.
   */
  private void computeSlides()
  {
    int count = slideOffsets.length;
    
    for(int i = 0; i < count; ++i)
    {
      int w = measureItem(menuId, i);
      
      if(w > itemWidth)
      {
        slideDirections[i] = 1;
      }
      else
      {
        slideDirections[i] = 0;
      }
      
      slideLimits[i] = (short)(w - itemWidth);
    }
  }
  
  /**
   * Pops the last saved selection. If it is out of range for the list now open, 0 is used instead.
   * scrollTop is then moved just enough to show it. Because it reads menuId, labels and
   * visibleCount, it must run after changeMenu has opened the target list. An empty history leaves
   * selection unchanged.
   */
  public final void popSelection()
  {
    int size;
    
    if( (size = history.size()) > 0 )
    {
      int[] entry = (int[])history.elementAt(size - 1);
      
      selection = entry[0];
      history.removeElementAt(size - 1);
      
      if(selection < 0) selection = 0;
      
      int n = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
      
      if(selection > n - 1) selection = 0;
      
      if(selection < scrollTop)
      {
        scrollTop = selection;
      }
      else if(selection >= scrollTop + visibleCount)
      {
        scrollTop = selection - visibleCount + 1;
      }
    }
  }
  
  /**
   * Keeps references to the game's level, canvas and primary text, and starts with no screen (mode
   * -1) and an empty history.
   */
  public GameScreen(Main main)
  {
    
    game = main;
    
    session = game.level;
    canvas = game.canvas;
    
    strings = game.textPrimary;
    
    mode = -1;
    history = new Vector(10);
    
    cipherKey = Text.textBytes(0, "scorekeyplaceholder");
    
    // Every byte of the key table is raised by one after conversion.
    for(int i = 0; i < cipherKey.length; ++i) ++cipherKey[i];
  }
  
  /**
   * Resets the panel to the screen minus a 13-pixel side margin and a 10-pixel top and bottom
   * margin. It also leaves room for the height of image 233 unless the game state is 0 and the
   * session stage is 7.
   */
  public final void layoutPanel()
  {
    panelWidth = canvas.screenWidth - 26;
    panelHeight = canvas.screenHeight - 20;
    
    panelX = 13;
    panelY = 10;
    
    if(game.state != 0 || session.stage != 7)
    {
      Image img = canvas.loadImage(233);
      panelHeight -= img.getHeight();
    }
  }
  
  public static void clearScreen(Graphics g)
  {
    // Fills the whole screen with black before each panel is drawn.
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Drops per-menu arrays so a new screen never measures or draws rows from the previous one.
   */
  private void clearData()
  {
    values = null;
    labels = null;
    slideDirections = null;
    slideOffsets = null;
    slideLimits = null;
  }
  
  /**
   * Runs at most one queued request per call, with Back taking precedence, then clears both flags.
   * It returns false after updating a text panel and true otherwise, including when an exception
   * is caught.
   */
  public final boolean tick()
  {
    try
    {
      
      if(pendingCancel)
      {
        handleBack();
      }
      else
      if(pendingAction)
      {
        handleAction();
      }
      
      pendingAction = false;
      pendingCancel = false;
      
      if(panelType == 1)
      {
        canvas.updatePanel();
        return false;
      }
      
      return true;
    }
    catch(Exception e)
    {
      return true;
    }
  }
  
  /**
   * Draws the current panel. Text panels are drawn by the canvas with optional soft-key images.
   * Input panels show the canvas title and the left image. Lists draw visible rows, option values,
   * bouncing arrows, soft keys and a scroll hint, and advance the slide animation.
   */
  public final void render(Graphics g)
  {
    try
    {
      frameCounter++;
      
      clearScreen(g);
      
      switch(panelType)
      {
        default:
          
        break;
        
        case 1:
          
          canvas.drawPanel(g, panelX, panelY, panelHeight, panelX + panelWidth - 2);
          
          if(showBottomLeft)
          {
            if(mode == 28 || mode == 29)
            {
              if(uploadImage == null) uploadImage = canvas.loadBackdrop(54);
              g.drawImage(uploadImage, 0, canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            else g.drawImage(bottomLeftImage, 0, canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
          }
          
          if(showBottomRight) g.drawImage(bottomRightImage, canvas.screenWidth, canvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
          
        break;
        
        case 2:
          
          canvas.drawTitle(g, panelX + 1, panelY, -11579569, 0);
          g.drawImage(bottomLeftImage, 0, canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
          
        break;
        
        case 0:
          
          int count = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
          int shown = (count < visibleCount) ? count : visibleCount;
          
          int top, x, clipLeft, clipRight;
          int row;
          
          if(labels != null)
          {
            
            // Centres the visible rows vertically in the panel. With panelY 40, panelHeight 90 and
            // 5 rows of 18, top is 40 + 1 + 45 - 45 = 41.
            top = panelY + 1 + (panelHeight >> 1) - ( (shown * rowHeight) >> 1 );
            
            for(int i = scrollTop; i < scrollTop + shown; ++i)
            {
              row = top + (i - scrollTop) * rowHeight;
              
              x = GameCanvas.centerX - (Text.measure(0, labels[i], labels[i].length) >> 1);
              
              // A sliding row is drawn from the left clip edge minus its offset instead of
              // centred, so its hidden part scrolls into view.
              if(slideDirections[i] != 0) x = GameCanvas.centerX - ( itemWidth >> 1 ) - slideOffsets[i];
              
              clipLeft = GameCanvas.centerX - (itemWidth >> 1);
              clipRight = GameCanvas.centerX + (itemWidth >> 1);
              
              // Font colour index 0 marks the selected row and 2 the others.
              Text.drawText(g, (i == selection) ? 0 : 2, labels[i], x, row, clipLeft, clipRight, 0);
            }
            
          }
          else
          {
            
            top = panelY + 1 + (panelHeight >> 1) - ( (shown * rowHeight) >> 1 );
            
            for(int i = scrollTop; i < scrollTop + shown; ++i)
            {
              
              row = top + (i - scrollTop) * rowHeight;
              
              byte[] optionText = null;
              
              int w = strings.widthOf(menuItems[menuId][i]);
              
              byte font = strings.fontOf(menuItems[menuId][i]);
              
              if(itemOptions[menuId] != null && itemOptions[menuId][i] != null)
              {
                if(itemOptions[menuId][i][0] < 0)
                {
                  optionText = Text.textBytes(font, String.valueOf(values[i]));
                }
                else
                {
                  optionText = strings.textOf( itemOptions[menuId][i][ values[i] ] );
                }
                
                w += Text.measure(font, optionText, optionText.length);
              }
              
              x = GameCanvas.centerX - (w >> 1);
              
              if(slideDirections[i] != 0) x = GameCanvas.centerX - (itemWidth >> 1) - slideOffsets[i];
              
              clipLeft = GameCanvas.centerX - (itemWidth >> 1);
              clipRight = GameCanvas.centerX + (itemWidth >> 1);
              
              int color = (i == selection) ? 0 : 2;
              
              Text.drawText(g, color, strings.textOf(menuItems[menuId][i]), x, row, clipLeft, clipRight, 0);
              
              if(optionText != null)
              {
                // The option text is right-anchored at x + w, so it ends where the combined
                // item-and-option width ends.
                Text.drawText(g, color, optionText, x + w, row, clipLeft, clipRight, Graphics.RIGHT);
                
                if(i == selection)
                {
                  short[] options = itemOptions[menuId][i];
                  
                  // Numeric items show the left arrow above the minimum and the right arrow below
                  // the maximum. Choice items show them away from the first and last entries, and
                  // two-entry lists always show both because those wrap.
                  boolean canDecrease = options[0] < 0 && values[selection] > options[1]
                      || options[0] > 0 && (values[i] > 0 || options.length == 2);
                  
                  boolean canIncrease = options[0] < 0 && values[selection] < options[2]
                      || options[0] > 0 && (values[i] < options.length - 1 || options.length == 2);
                  
                  if(canDecrease || canIncrease)
                  {
                    
                    int arrowY = row + 2;
                    int half = this.rowHeight >> 1;
                    
                    // arrows bounce back and forth over a 6-frame cycle
                    int bounce = frameCounter % 6;
                    
                    if(bounce > 3) bounce = 6 - bounce;
                    
                    if(canDecrease)
                    {
                      Image leftArrow = canvas.loadImage(231);
                      g.drawImage(leftArrow, bounce + 1, arrowY + half, Graphics.VCENTER | Graphics.LEFT);
                    }
                    
                    if(canIncrease)
                    {
                      Image rightArrow = canvas.loadImage(232);
                      
                      g.drawImage(rightArrow, GameCanvas.screenWidth - 1 - bounce, arrowY + half, Graphics.VCENTER | Graphics.RIGHT);
                    }
                  }
                }
              }
            }
          }
          
          // Visible sliding rows move 2 pixels per render call and bounce between offset 0 and
          // their limit by reversing direction at either end.
          for(int i = scrollTop; i < scrollTop + shown; ++i)
          {
            if(slideDirections[i] != 0)
            {
              if(slideDirections[i] > 0)
              {
                slideOffsets[i] += 2;
                
                if(slideOffsets[i] > slideLimits[i])
                {
                  slideOffsets[i] = slideLimits[i];
                  slideDirections[i] = -1;
                }
              }
              else
              {
                slideOffsets[i] -= 2;
                
                if(slideOffsets[i] < 0)
                {
                  slideOffsets[i] = 0;
                  slideDirections[i] = 1;
                }
              }
            }
          }
          
          // The left soft-key image is hidden while the selected item has options, since left and
          // right then change its value.
          if(itemOptions[menuId] == null || itemOptions[menuId][selection] == null)
          {
            g.drawImage(bottomLeftImage, 0, canvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
          }
          
          if(canGoBack) g.drawImage(bottomRightImage, canvas.screenWidth, canvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
          
          if(count > visibleCount)
          {
            Image scrollHint = canvas.loadImage(233);
            g.drawImage(scrollHint, GameCanvas.centerX, canvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
          }
          
        break;
      }
    }
    catch(Exception e)
    {
      
    }
  }
  
  /**
   * Translates a key press for the current panel. Confirm and Back only raise the pending flags,
   * leaving tick to run them. On text panels up and down page the canvas. On input panels other
   * keys edit the text. On lists up and down move the selection with wrap-around, and left and
   * right change the value of an option item.
   */
  public final void handleKey(int key)
  {
    try
    {
      switch(panelType)
      {
        default:
          
        break;
        
        case 1:
          
          if(GameCanvas.isMenuKey(key))
          {
            if(showBottomRight) pendingCancel = true;
            return;
          }
          
          // Confirm is accepted on text panels only when the left soft key is shown.
          if(showBottomLeft && ( GameCanvas.isSoftKey(key) || GameCanvas.actionOf(key) == 8 ) )
          {
            pendingAction = true;
            return;
          }
          
          switch(GameCanvas.actionOf(key))
          {
            case 0:
              
              canvas.prevPanel();
              
            break;
            
            case 1:
              
              canvas.nextPanel();
              
            break;
          }
          
        break;
        
        case 2:
          
          if(GameCanvas.isMenuKey(key))
          {
            pendingCancel = true;
          }
          else
          if( GameCanvas.isSoftKey(key) || GameCanvas.isSelectKey(key) )
          {
            pendingAction = true;
          }
          else canvas.moveCursor(key);
          
        break;
        
        case 0:
          
          if(GameCanvas.isMenuKey(key))
          {
            if(canGoBack) pendingCancel = true;
            return;
          }
          
          if( GameCanvas.isSoftKey(key) || GameCanvas.actionOf(key) == 8)
          {
            pendingAction = true;
            return;
          }
          else
          if(-8 == key) return;
          
          // Key -8 is ignored on lists before action codes are read.
          int action = GameCanvas.actionOf(key);
          
          switch(action)
          {
            case 0:
              
              --selection;
              
              if(selection < scrollTop) scrollTop = selection;
              
              if(selection < 0)
              {
                int n = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
                
                selection = n - 1;
                // Wrapping from the top selects the last item and scrolls to show the final page;
                // 8 items with 5 visible gives scrollTop 3.
                scrollTop = n - visibleCount;
                
                if(scrollTop < 0) scrollTop = 0;
                else return;
              }
              
            break;
            
            case 1:
              
              ++selection;
              
              int cnt = (menuItems[menuId] != null) ? menuItems[menuId].length : labels.length;
              
              if(selection > cnt - 1)
              {
                selection = 0;
                scrollTop = 0;
              }
              
              // After moving down, scrolling keeps the selection on the last visible row.
              if(selection - scrollTop >= visibleCount) scrollTop = selection - visibleCount + 1;
              
            break;
            
            case 2:
            case 3:
              
              boolean left = (action == 2);
              
              if(labels == null && itemOptions[menuId] != null && itemOptions[menuId][selection] != null)
              {
                if(itemOptions[menuId][selection][0] < 0)
                {
                  if(left && ( values[selection] > itemOptions[menuId][selection][1]))
                  {
                    // The step is negative. Left adds it and clamps at the minimum; right
                    // subtracts it and clamps at the maximum. With step -1 and range 0 to 10,
                    // value 3 becomes 2 on left and 4 on right.
                    values[selection] = (byte)Math.max(itemOptions[menuId][selection][1], values[selection] + itemOptions[menuId][selection][0]);
                    
                    applySetting(selection);
                    computeSlides();
                  }
                  else
                  if(!left && values[selection] < itemOptions[menuId][selection][2])
                  {
                    values[selection] = (byte)Math.min(itemOptions[menuId][selection][2], values[selection] - itemOptions[menuId][selection][0]);
                    applySetting(selection);
                    computeSlides();
                  }
                }
                else
                {
                  if(left && ( ( values[selection] > 0) || itemOptions[menuId][selection].length == 2 ) )
                  {
                    // Choice values wrap below 0 to the last entry and above it back to 0 by the
                    // modulo. Outside two-entry lists wrapping cannot happen, because the guards
                    // stop at either end.
                    --values[selection];
                    
                    if(values[selection] < 0) values[selection] = (byte)(itemOptions[menuId][selection].length - 1);
                    
                    applySetting(selection);
                    computeSlides();
                  }
                  else
                  if(!left && ( ( values[selection] < itemOptions[menuId][selection].length - 1 ) || itemOptions[menuId][selection].length == 2))
                  {
                    ++values[selection];
                    
                    values[selection] = (byte)(values[selection] % itemOptions[menuId][selection].length);
                    applySetting(selection);
                    computeSlides();
                    
                  }
                }
              }
              
            break;
          }
          
        break;
      }
    }
    catch(Exception e)
    {
      
    }
  }
  
  /**
   * On a text panel, an up or down action stops the canvas's turning.
   */
  public final void handlePanelKey(int key)
  {
    switch(panelType)
    {
      case 1:
        
        switch(GameCanvas.actionOf(key))
        {
          case 0:
          case 1:
            
            canvas.stopTurning();
            
          break;
        }
        
      break;
    }
  }
  
  
  /**
   * Writes the settings record as volume, vibrate, detail level, difficulty, sound, language
   * index, music and a trailing zero byte. readSettings must read the same fields in the same
   * order.
   */
  private void writeSettings()
  {
    try
    {
      
      game.openRecordForWrite("settings");
      
      game.recordOut.writeByte(Main.volume);
      game.recordOut.writeBoolean(game.vibrateEnabled);
      game.recordOut.writeByte(session.scene.detailLevel);
      game.recordOut.writeByte(game.difficulty);
      game.recordOut.writeBoolean(session.scene.soundOn);
      game.recordOut.writeByte(Text.selectedIndex);
      game.recordOut.writeBoolean(session.scene.musicEnabled);
      game.recordOut.writeByte(0);
      
      game.finishRecord(true);
      
    }
    catch(Exception e)
    {
      
    }
    
  }
  
  /**
   * Reads the settings in the order writeSettings wrote them. If the read fails part way, fields
   * already read keep their new values and the rest keep their current ones.
   */
  public final void readSettings()
  {
    try
    {
      game.openRecordForRead("settings");
      
      Main.volume = game.recordIn.readByte();
      game.vibrateEnabled = game.recordIn.readBoolean();
      
      session.scene.detailLevel = game.recordIn.readByte();
      game.difficulty = game.recordIn.readByte();
      
      session.scene.soundOn = game.recordIn.readBoolean();
      Text.selectedIndex = game.recordIn.readByte();
      
      session.scene.musicEnabled = game.recordIn.readBoolean();
      
      game.recordIn.readByte();
      
      game.finishRecord(false);
    }
    catch(Exception e)
    {
      
    }
  }

}
