/*
 * Runs the game's menu screens as a numbered state machine: setState stores a state number and
 * enterState rebuilds everything for it (item list, soft-key commands, texts, images and timer),
 * render draws it each frame, and update acts on it once per tick. The fire key, most soft keys
 * and the timer meet in the shared actionPending flag, which update clears before moving to the
 * next state or starting a match, so a state's reaction is split between commandAction and update.
 * Item lists are byte arrays of string ids; before each item is drawn, buildItemText fills the
 * shared text buffer from getString plus live values from GameState, GameState2 and PlayerState.
 * Nearly all fields are static and shared with the rest of the game. start either re-enters the
 * current state or loads resources and picks the first state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * setCommands always registers Game.menuScreen as the listener, so commands reach that instance,
 * while the state it works on is static.
 */
public class MenuScreen extends Screen implements CommandListener {
  /**
   * Loaded on first use by loadStrings; getString reads its 16-bit offsets in pairs from byte 2
   * onward.
   */
  public static byte[] stringTable = null;
  /**
   * Two and four ASCII spaces (byte 32), used to indent team titles and slot names.
   */
  public static final byte[] shortIndent = { 32, 32 };
  public static final byte[] longIndent = { 32, 32, 32, 32 };
  /**
   * Shared result of getString; each call overwrites it, so a string can have at most 99 bytes
   * plus its terminating zero.
   */
  public static byte[] stringBuffer = new byte[100];
  public static boolean needsRepaint;
  public static boolean playIntro;
  /**
   * Slots: 0 background, 1 cursor animation strip, 2 and 3 titles of several states, 4 and 5 the
   * title and animation strip of state 0, 6 the title of state 2; filled by loadResources and
   * released by pause.
   */
  public static Image[] images = new Image[7];
  /**
   * Set only by moveDown and moveUp on a text page and cleared by handleEvent; while set, update
   * repeats the scroll on every tick.
   */
  public static boolean downHeld;
  public static boolean upHeld;
  /**
   * The two soft keys currently on the canvas; commandAction tells them apart by identity with
   * these slots, so slot 0 and slot 1 carry the meaning each state gives them.
   */
  public static Command[] commands = { null, null };
  /**
   * The second Command argument is the MIDP command type: 7 is EXIT, 4 is OK and 2 is BACK; all
   * use priority 1.
   */
  public static Command quitCommand = new Command("Quit", 7, 1);
  public static Command selectCommand = new Command("Select", 4, 1);
  public static Command nextCommand = new Command("Next", 4, 1);
  public static Command playCommand = new Command("Play", 4, 1);
  public static Command menuCommand = new Command("Menu", 4, 1);
  public static Command noCommand = new Command("No", 4, 1);
  public static Command yesCommand = new Command("Yes", 2, 1);
  public static Command backCommand = new Command("Back", 2, 1);
  /**
   * Index into items of the highlighted entry, kept between firstItem and lastItem by moveDown and
   * moveUp.
   */
  public static int selectedIndex = 0;
  /**
   * Cleared by enterState so the next render fills the whole screen once before drawing the new
   * state.
   */
  public static boolean backgroundDrawn;
  /**
   * Main-menu item (38 or 39) waiting for the yes/no answer of state 20.
   */
  public static byte pendingItem;
  public int counter = 0;
  /**
   * Set by the fire key, soft keys or an expired timer; update consumes it once and runs the
   * current state's action.
   */
  public static boolean actionPending = false;
  /**
   * Zero when idle; a negative value is a delay in milliseconds that update turns into an absolute
   * deadline on its next tick; a positive value is that deadline.
   */
  public static long timer;
  /**
   * Points at ResourceLoader.rawData, which the text states fill with a zero-terminated chunk
   * before copying it into text.
   */
  public static byte[] textData;
  /**
   * Rectangle the wrapped text and item lines are laid out in; drawBackground resets it on each
   * render and state 1 widens it.
   */
  public static Rect textArea = null;
  /**
   * Scroll offsets of a text page; moveDown and moveUp change the vertical one by 5 pixels per
   * step.
   */
  public static int textOffsetX;
  public static int textOffsetY;
  /**
   * Frame counter shared by the animation of state 0 (0 to 3) and the selection cursor (0 to 9).
   */
  public static int animFrame;
  /**
   * Flips between 0 and 1 on each cursor draw so animFrame advances only every second frame.
   */
  public static int frameToggle;
  /**
   * Shared with ResourceLoader.buffer; holds the current text page or the line being drawn.
   */
  public static byte[] text = null;
  /**
   * Font used for drawing; enterState picks Game.font, or Game.smallFont in state 1, and copies
   * its lineHeight.
   */
  public static TextLayout layout;
  public static int lineHeight = 0;
  /**
   * Animation strip in state 0; drawBackground replaces it with images[0] in every state except 0
   * and 2.
   */
  public static Image backImage;
  /**
   * Current menu state; its number indexes menus and selects the branches of enterState, render,
   * update and commandAction.
   */
  public static int state;
  /**
   * Item lists: a positive byte is a string id to draw, 0 and -1 give an empty line (the selection
   * skips -1), -2 is neither drawn nor given a line and is skipped in state 3, and -10 as first
   * byte marks a text page.
   */
  public static byte[] textItems = null;
  public static byte[] mainMenuItems = null;
  public static byte[] optionItems = null;
  public static byte[] selectItems = null;
  public static byte[] readyItems = null;
  public static byte[] helpItems = null;
  public static byte[] statsItems = null;
  public static byte[] resultItems = null;
  public static byte[] confirmItems = null;
  public static byte[] resetItems = null;
  public static byte[] settingsItems = null;
  public static byte[] newGameItems = null;
  public static byte[] quitItems = null;
  /**
   * Item list of the current state, taken from menus by enterState; null means nothing is drawn
   * below the background or title.
   */
  public static byte[] items;
  public static byte[][] menus = null;
  /**
   * firstItem and lastItem bound the selectable indices; state 3 raises firstItem to 1 when its
   * first entry is hidden.
   */
  public static int firstItem = 0;
  public static int lastItem = 0;
  /**
   * Returned by TextLayout.drawWrappedText: bit 0x1 means the text can scroll up, bit 0x2 that
   * more lies below.
   */
  public static int scrollFlags = 0;
  /**
   * Passed to drawWrappedText; enterState sets -1 and render sets -2 after each draw.
   */
  public static int layoutHint = 0;
  /**
   * Set by buildItemText for entries whose value the left and right keys change; render then draws
   * a marker beside that line.
   */
  public static boolean adjustable;
  /**
   * Set by main-menu item 39 and by state 6 when level is above 1 and Cell.count() is not zero;
   * cleared on each main-menu action. It sends Back of state 6 to state 3 instead of 5 and makes
   * Yes in state 14 restart setup.
   */
  public static boolean skipSetup;
  /**
   * Set when state 1 is left; afterwards start and loadResources skip the intro states and their
   * assets.
   */
  public static boolean introShown = false;
  /**
   * Position computed by the draw helpers, reused by render as the running line offset of the item
   * list.
   */
  public static int drawX;
  public static int drawY;
  public static Image titleImage;

  /**
   * Builds menus from the item-array fields as they are now: the table keeps those references, so
   * writes into an array (as enterState does with mainMenuItems) show up, but assigning a new
   * array to one of the fields later does not. Null entries mark states without a list.
   */
  public MenuScreen() {
    // item lists indexed by menu state
    menus = new byte[][] { null, textItems, null, mainMenuItems, optionItems, selectItems, readyItems, null, helpItems,
        textItems, textItems, statsItems, resultItems, textItems, confirmItems, textItems, resetItems, textItems,
        settingsItems, textItems, newGameItems, quitItems };
    actionPending = false;
    textArea = new Rect(0, 0, 0, 0);
    animFrame = 0;
    frameToggle = 1;
    text = ResourceLoader.buffer;
  }

  /**
   * Releases what the menu holds while it is not shown: the soft keys and listener, the image
   * references so they can be collected, the worker and the save record buffer.
   */
  public void pause()
  {
    clearCommands();

    backImage = null;
    textData = null;
    items = null;

    titleImage = null;
    for (int i = 0; i < images.length; i++) {
      images[i] = null;
    }

    Game.stopWorker();
    SaveRecord.release();
  }

  /**
   * Stores the pair before adding them so commandAction can compare against commands[0] and
   * commands[1]; a null is stored but not added. enterState runs clearCommands first so the
   * previous state's keys are gone.
   */
  public static void setCommands(Command command1, Command command2)
  {
    commands[0] = command1;
    commands[1] = command2;
    if (command1 != null) {
      AppController.canvas.addCommand(commands[0]);
    }

    if (command2 != null) {
      AppController.canvas.addCommand(commands[1]);
    }

    AppController.canvas.setCommandListener(Game.menuScreen);
  }

  /**
   * Removes both stored commands and detaches the listener; the slots keep their old values until
   * setCommands overwrites them.
   */
  public static void clearCommands()
  {
    if (commands[0] != null) {
      AppController.canvas.removeCommand(commands[0]);
    }

    if (commands[1] != null) {
      AppController.canvas.removeCommand(commands[1]);
    }

    AppController.canvas.setCommandListener(null);
  }

  /**
   * Centers titleImage; offsetX and offsetY shift the centre by half their value. In state 0 it
   * lays out a 72-pixel-high block: the title 54 pixels down and, once animFrame is above 0, a
   * 37x54 window at drawX + 34 showing frame animFrame - 1 of the backImage strip. Anchor 20 is
   * TOP | LEFT.
   */
  public static final void drawTitle(Graphics graphics, int offsetX, int offsetY)
  {
    drawX = (Game.screenWidth - titleImage.getWidth() + offsetX) / 2;

    if (state == 0) {
      drawY = (Game.screenHeight - 72 + offsetY) / 2;

      // Frame 0 draws only the title, clipped to the 100x72 block.
      if (animFrame == 0) {
        graphics.setClip(drawX, drawY, 100, 72);
      }

      graphics.drawImage(titleImage, drawX, drawY + 54, 20);

      if (animFrame == 0) {
        return;
      }

      drawX += 34;

      graphics.setClip(drawX, drawY, 37, 54);

      // Example: animFrame 2 draws the strip 37 pixels to the left, so its second 37-pixel frame
      // fills the window.
      graphics.drawImage(backImage, drawX - (animFrame - 1) * 37, drawY, 20);
    }
    else {
      // Example: a 208-pixel screen, a 40-pixel title and offsetY 37 give drawY (208 + 37 - 40) /
      // 2 = 102.
      drawY = (Game.screenHeight + offsetY - titleImage.getHeight()) / 2;

      graphics.drawImage(titleImage, drawX, drawY, 20);
    }
  }

  /**
   * Draws images[0] centered horizontally at the top and resets textArea to an 18-pixel margin
   * under a 55-pixel top. Example: a 176x208 screen gives textArea at 18,55 sized 140x135.
   */
  public static final void drawBackground(Graphics graphics)
  {
    backImage = images[0];

    drawX = (Game.screenWidth - backImage.getWidth()) / 2;
    drawY = (Game.screenHeight - backImage.getHeight()) / 2;

    int margin = 18;
    int top = 37 + margin;
    textArea.setBounds(margin, top, Game.screenWidth - margin * 2, Game.screenHeight - top - margin);

    graphics.drawImage(backImage, drawX, 0, 20);
  }

  /**
   * Draws the current state: a one-time fill after a state change, the background or a title, an
   * extra title for states 7 and 15, then either a scrolling text page or the item list.
   */
  public void render(Graphics graphics) {
    // Fills once per state: white (16777215 is 0xFFFFFF) for state 0, black otherwise.
    if (!backgroundDrawn) {
      if (state == 0)
        graphics.setColor(16777215);
      else {
        graphics.setColor(0);
      }
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      backgroundDrawn = true;
    }

    // States 0 and 2 show only a centered title; the others draw the background image, which also
    // resets textArea.
    if ((state != 0) && (state != 2)) {
      drawBackground(graphics);
    } else {
      drawTitle(graphics, 0, 0);
    }

    // These run after drawBackground, so titleImage lands lower by half the offset; state 1
    // instead replaces the textArea just set with a wider one starting at y 37.
    if (state == 7) {
      drawTitle(graphics, 0, 37);
    } else if (state == 15) {
      drawTitle(graphics, 0, 70);
    } else if (state == 1) {
      textArea.setBounds(5, 37, Game.screenWidth - 10, Game.screenHeight - 37 - 10);
    }

    if (items != null) {
      if (items[0] == -10)
      {
        // A first byte of -10 marks a text page: text is drawn wrapped inside textArea and shifted
        // by the scroll offsets.
        scrollFlags = TextLayout.drawWrappedText(graphics, text, textOffsetX, textOffsetY, textArea, layoutHint, layout);

        layoutHint = -2;

        // arrows showing that the text can scroll further
        if ((scrollFlags & 0x2) != 0) {
          // Each arrow is an 11x6 piece of titleImage shown through a clip centered under or above
          // textArea; the -12 and -23 shifts choose which piece shows.
          graphics.setClip(Game.screenWidth / 2 - 5, textArea.bottom + 3, 11, 6);

          graphics.drawImage(titleImage, Game.screenWidth / 2 - 5 - 12, textArea.bottom + 3, 20);
        }

        if ((scrollFlags & 0x1) != 0) {
          graphics.setClip(Game.screenWidth / 2 - 5, textArea.top - 6 - 3, 11, 6);

          graphics.drawImage(titleImage, Game.screenWidth / 2 - 5 - 23, textArea.top - 9 - 3, 20);
        }

      }
      else
      {
        int count = 0;

        // drawY accumulates line offsets relative to textArea, one lineHeight per entry that takes
        // a line.
        drawX = 0;
        drawY = 0;

        for (int i = 0; i < items.length; i++) {
          // Only positive ids are drawn; the long condition lists the states whose lists show no
          // cursor.
          if (items[i] > 0) {
            if ((i == selectedIndex) && (state != 6) && (state != 11) && (state != 12) && (state != 14) && (state != 16) && (state != 20) && (state != 21) && (state != 15) && (state != 17) && (state != 19))
            {
              // the cursor animation advances every second frame
              if (frameToggle == 0) {
                animFrame = ++animFrame % 10;
                frameToggle = 1;
              } else {
                frameToggle = 0;
              }

              // The cursor strip holds 10x10 frames: shifting it left by animFrame * 10 shows that
              // frame in the clip, e.g. frame 4 is drawn 40 pixels to the left.
              graphics.setClip(5, textArea.top + drawY - 1, 10, 10);

              graphics.drawImage(images[1], graphics.getClipX() - animFrame * 10, graphics.getClipY(), 20);
            }

            // Writes the label and any value into text and sets adjustable for this line.
            buildItemText(items[i]);

            TextLayout.drawText(graphics, text, drawX, drawY, textArea, layout);

            // Entries changed with left and right get a 6x9 piece of titleImage at the line's left
            // edge.
            if (adjustable) {
              graphics.setClip(textArea.left + 4, textArea.top + drawY + 1, 6, 9);
              graphics.drawImage(titleImage, graphics.getClipX() - 6, graphics.getClipY(), 20);
            }
          }

          // -1 and 0 still take a line; -2 and the -10 marker take none, so hidden entries close
          // up.
          if (items[i] > -2) {
            drawY += lineHeight;
          }
        }
      }
    }
  }

  /**
   * Reads chunk 5 of resource 1 into a table sized from the offsets1 entries around it; once
   * loaded, later calls do nothing.
   */
  public static void loadStrings()
  {
    if (stringTable == null) {
      stringTable = new byte[ResourceLoader.offsets1[6] - ResourceLoader.offsets1[5]];
      ResourceLoader.readChunk(1, 5, stringTable, 0, -1, 0);
    }
  }

  // copies the zero-terminated string with the given id into the shared buffer
  public static byte[] getString(byte id)
  {
    if (stringTable == null) {
      loadStrings();
    }
    // Id n starts at the short stored at byte 2n + 2 and ends at the short at 2n + 4, the next
    // id's start. Example: id 5 reads bytes 12 and 14.
    short start = BufferUtil.readShort(stringTable, id * 2 + 2);
    short end = BufferUtil.readShort(stringTable, id * 2 + 4);
    System.arraycopy(stringTable, start, stringBuffer, 0, end - start);
    // Zero-terminates the copy; callers use it before the next getString call reuses the buffer.
    stringBuffer[end - start] = 0;
    return stringBuffer;
  }

  /**
   * Puts the label of item into text, then for ids that show a value appends it and sets
   * adjustable when left and right can change it. 53, 55 and 56 are adjustable only in state 5, 54
   * only there at level 1, and 45 only while playoffTeams is not zero.
   */
  public static void buildItemText(byte item) {
    adjustable = false;

    // -10 is the text-page marker, not a string id.
    if (item == -10) {
      return;
    }
    // assign replaces the previous contents of text with the label; the cases below add to it.
    ByteString.assign(text, getString(item));
    switch (item) {
    case 44:
      adjustable = true;

      appendLevel();

      break;
    case 45:
      appendMode();

      if (GameState.playoffTeams > 0) {
        adjustable = true;
      }
      break;
    case 47:
      adjustable = true;

      appendLives();

      break;
    case 48:
      adjustable = true;

      appendScore();

      break;
    case 53:
      if (state == 5) {
        adjustable = true;
      }
      appendSelection((byte)0);
      break;
    case 54:
      if ((state == 5) && (GameState.level == 1)) {
        adjustable = true;
      }
      appendSelection((byte)1);
      break;
    case 55:
      if (state == 5) {
        adjustable = true;
      }
      appendSlotName((byte)0);
      break;
    case 56:
      if (state == 5) {
        adjustable = true;
      }
      appendSlotName((byte)1);
      break;
    case 57:
      appendSlotName((byte)2);
      break;
    case 58:
      appendSlotName((byte)3);
      break;
    case 64:
      adjustable = true;

      // Strings 66 and 65 are the two value texts shared by the sound and vibration entries.
      if (GameState.soundOn) {
        ByteString.append(text, getString((byte)66));
        break;
      }
      ByteString.append(text, getString((byte)65));

      break;
    case 68:
      // Entry 68 gets a leading byte 13, the same first byte the text pages start with.
      ByteString.insertByte(text, 0, (byte)13);
      break;
    case 69:
    case 70:
    case 71:
    case 72:
    case 73:
    case 74:
    case 75:
      appendStat(item);
      break;
    case 93:
      adjustable = true;

      if (GameState.vibrateOn) {
        ByteString.append(text, getString((byte)66));
        break;
      }
      ByteString.append(text, getString((byte)65));
      break;
    case 103:
      appendResult();
      break;
    default:
      break;
    }
  }

  /**
   * Maps the two soft keys per state. Slot 0 mostly sets actionPending so update runs the state's
   * forward action, and slot 1 mostly goes back with setState. States 14 and 16 hold (No, Yes), so
   * there slot 1 is the yes and acts at once, while 20 and 21 hold (Yes, No).
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    switch (state) {
    case 3:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        // Quit asks for confirmation in state 21.
        setState(21);
      }
      break;
    case 4:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        // Backing out of state 4 drops level to 1 and playoffTeams to 0.
        GameState.level = 1;
        GameState.playoffTeams = 0;

        setState(3);
      }
      break;
    case 5:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        setState(4);
      }
      break;
    case 6:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        // With skipSetup the match setup of state 5 is bypassed on the way back.
        if (skipSetup) {
          setState(3);
          break;
        }
        setState(5);
      }
      break;
    case 7:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        setState(6);
      }
      break;
    case 8:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        setState(3);
      }
      break;
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 15:
    case 17:
      // Single-key states: the one command sets actionPending and update decides where to go.
      if (command == commands[0]) {
        actionPending = true;
      }
      break;
    case 14:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        // Yes resets the save; the main-menu item that led here decides the rest: item 39
        // (skipSetup set) restarts setup at once, item 38 lets update return to state 3.
        BufferUtil.resetSave();

        if (skipSetup) {
          restartSetup();
          break;
        }
        actionPending = true;
      }
      break;
    case 16:
      if (command == commands[1]) {
        // Yes clears the stats first; both answers return to state 8 through update.
        BufferUtil.clearStats();

        actionPending = true;
        break;
      }
      if (command == commands[0]) {
        actionPending = true;
      }
      break;
    case 18:
      if (command == commands[0]) {
        actionPending = true;
        break;
      }
      if (command == commands[1]) {
        // Back in state 18 saves personal data before returning to the main menu.
        BufferUtil.savePersonalData();

        setState(3);
      }
      break;
    case 20:
      if (command == commands[0]) {
        // Confirms the main-menu choice that was held back for confirmation in update state 3.
        // The saved match ends.
        GameState2.paused = false;
        BufferUtil.saveGameState();
        // pendingItem repeats the main-menu action held back in update: 38 leads to state 4 after
        // clearing the schedule, 39 restarts setup.
        switch (pendingItem) {
        case 38:
          if (Game.currentScreen != null) {
            Game.gameScreen.pause();
          }
          Game.stopWorker();
          BufferUtil.loadPersonalData();
          BufferUtil.clearSchedule();

          setState(4);
          return;
        case 39:
          restartSetup();
          return;
        default:
          return;
        }
      }
      if (command == commands[1]) {
        setState(3);
      }
      break;
    case 21:
      if (command == commands[1]) {
        setState(3);
        break;
      }
      if (command == commands[0]) {
        // Removing the commands also detaches this listener before the exit request.
        clearCommands();
        AppController.canvas.requestExit();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Resets input, commands, list, selection, scroll and timer, configures the state in the switch,
   * then copies the chosen layout's lineHeight and forces a full redraw. It always returns true.
   */
  public static final boolean enterState()
  {
    layout = Game.font;
    needsRepaint = true;
    upHeld = false;
    downHeld = false;
    actionPending = false;
    state = state;
    clearCommands();

    // menus is indexed by state, so a state number must be below its length of 22.
    items = menus[state];
    if (items != null)
      lastItem = items.length - 1;
    else {
      lastItem = 0;
    }
    firstItem = 0;
    selectedIndex = firstItem;

    textOffsetY = 0;
    textOffsetX = 0;
    scrollFlags = 0;
    layoutHint = -1;

    timer = 0L;

    // Text states read their chunks into the shared rawData buffer through textData.
    textData = ResourceLoader.rawData;

    backImage = null;

    System.gc();

    int count = 0;

    switch (state) {
    case 0:
      // A four-second intro: update turns -4000 into a deadline and drives animFrame from the time
      // left.
      timer = -4000L;
      titleImage = images[4];
      backImage = images[5];
      System.gc();
      break;
    case 1:
      layout = Game.smallFont;
      titleImage = images[2];
      break;
    case 2:
      playIntro = true;
      if (playIntro) {
        playIntro = false;
        Game.sendInput(1, false);
      }
      timer = -4000L;
      titleImage = images[6];
      System.gc();
      break;
    case 3:
      // Entry 0 (item 37) shows while level is above 1 or a paused match other than mode 4 is
      // saved; otherwise it is hidden with -2 and selection starts at index 1. Entry 5 is hidden
      // in every case.
      if (GameState.level > 1) {
        mainMenuItems[0] = 37;
      }
      else if (GameState2.paused && (GameState2.mode != 4)) {
        mainMenuItems[0] = 37;
      }
      else {
        firstItem = 1;
        selectedIndex = firstItem;
        mainMenuItems[0] = -2;
      }
      mainMenuItems[5] = -2;

      Game.hideLoadBar();

      setCommands(selectCommand, quitCommand);

      break;
    case 4:
      setCommands(selectCommand, backCommand);
      titleImage = images[2];
      break;
    case 5:
      setCommands(selectCommand, backCommand);
      titleImage = images[2];
      // Selection starts on the second entry.
      selectedIndex++;
      break;
    case 6:
      // Sets skipSetup only when level is above 1 and Cell.count() is not zero; it is not cleared
      // here.
      if ((GameState.level > 1) && (Cell.count() != 0))
      {
        skipSetup = true;
      }

      setCommands(playCommand, backCommand);

      break;
    case 7:
      setCommands(playCommand, backCommand);
      titleImage = images[3];
      break;
    case 8:
      setCommands(selectCommand, backCommand);
      break;
    case 9:
    {
      setCommands(backCommand, null);
      // readChunk returns the byte count; a zero is written after it, like getString's results,
      // and text becomes byte 13 followed by the chunk.
      int length = ResourceLoader.readChunk(1, 10, textData, 0, -1, 0);

      textData[length] = 0;
      ByteString.assignByte(text, (byte)13);
      ByteString.append(text, textData);
      titleImage = images[2];
      SaveRecord.allocBuffer(2);
      break;
    }
    case 10:
    {
      setCommands(backCommand, null);
      int length = ResourceLoader.readChunk(1, 11, textData, 0, -1, 0);

      textData[length] = 0;
      ByteString.assignByte(text, (byte)13);
      ByteString.append(text, textData);
      titleImage = images[2];
      SaveRecord.allocBuffer(2);
      break;
    }
    case 11:
      setCommands(backCommand, null);
      // Selection starts on the second entry before the stats are loaded.
      selectedIndex++;
      BufferUtil.loadStats();
      break;
    case 12:
      // The single key is labelled for what update does next: Play resumes a paused match, Menu
      // returns at level 1, Next continues otherwise.
      if (GameState2.paused && (GameState2.mode != 4)) {
        setCommands(playCommand, null);
        break;
      }
      if (GameState.level == 1) {
        setCommands(menuCommand, null);
        break;
      }
      setCommands(nextCommand, null);
      break;
    case 13:
    {
      setCommands(backCommand, null);
      int length = ResourceLoader.readChunk(1, 9, textData, 0, -1, 0);
      textData[length] = 0;
      ByteString.assignByte(text, (byte)13);
      ByteString.append(text, textData);
      // Appends the MIDlet-Version application property, read through MIDlet.getAppProperty.
      String version = new StringBuffer().append("\n \nVersion ")
          .append(AppController.midlet.getAppProperty("MIDlet-Version")).toString();
      ByteString.append(text, version.getBytes());
      ByteString.append(text, "\n \nCustomer Service:\nSend email to help@support.example".getBytes());
      titleImage = images[2];
      SaveRecord.allocBuffer(2);
      break;
    }
    case 14:
      setCommands(noCommand, yesCommand);
      break;
    case 15:
      setCommands(menuCommand, null);
      ByteString.assignByte(text, (byte)13);
      // seasonOutcome picks the closing text (strings 76, 83, 81 or 82) and the title image; any
      // other value leaves text as byte 13 and titleImage unchanged.
      switch (GameState.seasonOutcome) {
      case 1:
        ByteString.append(text, getString((byte)76));
        titleImage = ResourceLoader.loadImage(2, 18);
        break;
      case 2:
        ByteString.append(text, getString((byte)83));
        titleImage = ResourceLoader.loadImage(2, 20);
        break;
      case 3:
      {
        ByteString.append(text, getString((byte)81));

        // fill the two '%' placeholders
        int first = ByteString.indexOf(text, (byte)37);
        ByteString.remove(text, first, 1);
        // & 0x7F keeps the low 7 bits, e.g. a count of 130 becomes 2.
        ByteString.insertInt(text, first, Cell.count() & 0x7F);

        int second = ByteString.indexOf(text, (byte)37);
        ByteString.remove(text, second, 1);
        ByteString.insertInt(text, second, GameState.level);
        titleImage = ResourceLoader.loadImage(2, 19);

        break;
      }
      case 4:
        ByteString.append(text, getString((byte)82));
        titleImage = ResourceLoader.loadImage(2, 19);
        break;
      default:
        break;
      }
      break;
    case 16:
      setCommands(noCommand, yesCommand);
      break;
    case 17:
      setCommands(backCommand, null);
      ByteString.assignByte(text, (byte)13);
      ByteString.append(text, getString((byte)102));
      break;
    case 18:
      setCommands(null, backCommand);
      titleImage = images[2];
      break;
    case 19:
      // A half-second wait before update hands control on through Game.requestAdvance; text is
      // only byte 13.
      timer = -500L;
      ByteString.assignByte(text, (byte)13);
      break;
    case 20:
    case 21:
      // (Yes, No): slot 0 confirms.
      setCommands(yesCommand, noCommand);
      break;
    default:
      break;
    }

    // Runs after the switch because state 1 swaps in the small font.
    lineHeight = layout.lineHeight;

    backgroundDrawn = false;

    return true;
  }

  public final void update(long time) {
    // Holding a key repeats scrolling on text pages, the only place the held flags are set.
    if (downHeld) {
      moveDown();
    }
    else if (upHeld) {
      moveUp();
    }

    if (timer != 0L)
    {
      // a negative timer is a delay still to be turned into a deadline
      if (timer < 0L) {
        // Example: timer -4000 at time 10000 becomes the deadline 14000.
        timer = time + -timer;
      }
      else if (timer < time) {
        actionPending = true;

        timer = 0L;
      }
      if ((state == 0) && !actionPending)
      {
        // Counts the intro frames up as the deadline nears: more than 3 s left shows frame 0, then
        // 1 and 2, and 3 in the last second.
        if (timer - time <= 1000L)
          animFrame = 3;
        else if (timer - time <= 2000L)
          animFrame = 2;
        else if (timer - time <= 3000L)
          animFrame = 1;
        else {
          animFrame = 0;
        }
      }
    }
    if (!actionPending) {
      return;
    }
    actionPending = false;
    // Clearing the timer also drops a pending deadline when a key fired first.
    timer = 0L;

    switch (state) {
    // The intro runs 0 -> 2 -> 1 -> 3; leaving state 1 marks it as shown.
    case 0:
      setState(2);
      break;
    case 1:
      introShown = true;
      setState(3);
      break;
    case 2:
      setState(1);
      break;
    case 3:
      skipSetup = false;
      // items[selectedIndex] is a string id, so main-menu actions are keyed by id, not by
      // position.
      switch (items[selectedIndex]) {
      case 37:
        // Resuming a paused match goes through the loading state 19; otherwise startGame prepares
        // the next game.
        if (GameState2.paused && (GameState2.mode != 4))
        {
          Game.resumePending = false;

          setState(19);

          AppController.canvas.repaint();

          AppController.canvas.serviceRepaints();

          Game.startLoadBar(false, 12);
          break;
        }
        startGame();
        break;
      case 38:
        // Item 38 leads to state 4 but asks first: state 14 while level is above 1, state 20 while
        // entry 0 offers to continue.
        if (GameState.level > 1) {
          setState(14);
          break;
        }
        if (items[0] == 37) {
          pendingItem = 38;
          setState(20);
          break;
        }
        if (Game.currentScreen != null) {
          Game.gameScreen.pause();
        }
        Game.stopWorker();
        BufferUtil.loadPersonalData();
        BufferUtil.clearSchedule();

        setState(4);
        break;
      case 39:
        // Item 39 restarts setup under the same two confirmations; skipSetup tells state 14 which
        // item asked.
        skipSetup = true;

        if (GameState.level > 1) {
          setState(14);
          break;
        }
        if (items[0] == 37) {
          pendingItem = 39;
          setState(20);
          break;
        }
        restartSetup();
        break;
      case 40:
        setState(8);
        break;
      case 41:
        setState(18);
        break;
      case 67:
        setState(13);
        break;
      case 101:
        setState(17);
        break;
      default:
        break;
      }
      break;
    case 4:
      if (GameState.level > 1) {
        // Above level 1 cells are allocated and the schedule saved before state 5.
        Cell.allocate();

        BufferUtil.saveSchedule();
      }
      setState(5);

      break;
    case 5:
      // Copies the choices of state 5 into GameState; slot0.score and slot1.score hold the record
      // indices the slots were loaded from.
      GameState.teamIndex = GameState2.userTeam.index;
      GameState.firstPlayerId = GameState2.slot0.score;
      GameState.secondPlayerId = GameState2.slot1.score;

      setState(6);

      break;
    case 6:
      setState(7);

      break;
    case 7:
      // The loading screen must be painted before showScreen starts, so the repaint is serviced
      // synchronously first.
      // A new match starts from a clear score and layout.
      GameState2.reset();
      GameState2.restoreMode = 0;
      BufferUtil.savePersonalData();

      setState(19);

      AppController.canvas.repaint();

      AppController.canvas.serviceRepaints();

      Game.startLoadBar(false, 31);

      break;
    case 8:
      // Submenu of state 8: ids 60 to 63 lead to states 9, 10, 11 and 16, which return here.
      switch (items[selectedIndex]) {
      case 60:
        setState(9);
        break;
      case 61:
        setState(10);
        break;
      case 62:
        setState(11);
        break;
      case 63:
        setState(16);
        break;
      default:
        break;
      }
      break;
    case 9:
    case 10:
    case 11:
      setState(8);

      break;
    case 12:
      // A paused match is resumed through the loading state instead of being scored.
      if (GameState2.paused && (GameState2.mode != 4)) {
        setState(19);

        AppController.canvas.repaint();

        AppController.canvas.serviceRepaints();

        Game.startLoadBar(false, 12);
        break;
      }
      BufferUtil.resetAll();
      // The finished match is counted once: its save no longer reads as one to resume.
      GameState2.paused = false;
      BufferUtil.saveGameState();
      // At level 1 the menu returns; other levels run evaluateMove first, which the seasonOutcome
      // test below reads.
      if (GameState.level != 1) {
        BufferUtil.evaluateMove();
        // A non-zero seasonOutcome selects the result screen of state 15. With zero, the next game
        // starts directly.
        if (GameState.seasonOutcome != 0) {
          setState(15);
          break;
        }
        startGame();
        break;
      }
      setState(3);
      break;
    case 13:
      setState(3);

      break;
    case 14:
      setState(3);
      break;
    case 15:
      // Outcomes 2, 3 and 4 end the saved run with resetSave; other values keep it.
      switch (GameState.seasonOutcome) {
      case 2:
        BufferUtil.resetSave();
        break;
      case 3:
        BufferUtil.resetSave();
        break;
      case 4:
        BufferUtil.resetSave();
        break;
      default:
        break;
      }

      SaveRecord.allocBuffer(2);

      setState(3);

      break;
    case 16:
      setState(8);

      break;
    case 17:
      setState(3);
      break;
    case 18:
      // Here update only saves personal data and stays in state 18; Back in commandAction leaves
      // it.
      BufferUtil.savePersonalData();
      switch (items[selectedIndex]) {
      default:
        break;
      }
      break;
    case 19:
      // Removes the soft keys before control passes on.
      clearCommands();

      Game.requestAdvance();

      break;
    default:
      break;
    }
  }

  /**
   * Moves to the next selectable entry, wrapping past lastItem to firstItem, or on a text page
   * scrolls 5 pixels while bit 0x2 says more lies below. Selectable depends on state: -1 never; in
   * state 5 not 51 or 52, nor 54 above level 1; in state 3 not -2; elsewhere not 45 while
   * playoffTeams is 0.
   */
  public static final void moveDown()
  {
    if (items != null) {
      // equals on arrays compares references, so only the shared textItems array counts as a text
      // page.
      if (!items.equals(textItems)) {
        // skip hidden and disabled items, wrapping around
        while (true) {
          selectedIndex++;
          if (selectedIndex > lastItem) {
            if (firstItem != lastItem) {
              // firstItem - 1 lets the next pass increment onto firstItem and test it like any
              // entry; a one-entry list stays put.
              selectedIndex = firstItem - 1;
              continue;
            }
            selectedIndex = firstItem;
            break;
          }
          if ((items[selectedIndex] != -1) && (state == 5 ? (items[selectedIndex] != 51) && (items[selectedIndex] != 52) && ((GameState.level <= 1) || (items[selectedIndex] != 54))
              : state == 3 ? items[selectedIndex] != -2 : (items[selectedIndex] != 45) || (GameState.playoffTeams != 0))) {
            break;
          }
        }
      }
      else {
        // Marks the key as held so update keeps scrolling until handleEvent clears the flag.
        downHeld = true;
        if ((scrollFlags & 0x2) != 0) {
          textOffsetY -= 5;
        }
      }
      // Entry 68 is stepped over: moving down lands on the index after it.
      if (items[selectedIndex] == 68) {
        selectedIndex++;
      }
    }
  }

  /**
   * Mirror of moveDown: steps back, wrapping below firstItem to lastItem with the same selectable
   * rules, or scrolls a text page 5 pixels the other way while bit 0x1 allows.
   */
  public static final void moveUp()
  {
    if (items != null) {
      if (!items.equals(textItems)) {
        while (true) {
          selectedIndex--;
          if (selectedIndex < firstItem) {
            if (firstItem != lastItem) {
              selectedIndex = lastItem + 1;
              continue;
            }
            selectedIndex = lastItem;
            break;
          }
          if ((items[selectedIndex] != -1) && (state == 5 ? (items[selectedIndex] != 51) && (items[selectedIndex] != 52) && ((GameState.level <= 1) || (items[selectedIndex] != 54))
              : state == 3 ? items[selectedIndex] != -2 : (items[selectedIndex] != 45) || (GameState.playoffTeams != 0))) {
            break;
          }
        }
      }
      else {
        upHeld = true;
        if ((scrollFlags & 0x1) != 0) {
          textOffsetY += 5;
        }
      }
      // Landing on entry 68 while moving up jumps to lastItem instead.
      if (items[selectedIndex] == 68) {
        selectedIndex = lastItem;
      }
    }
  }

  /**
   * Flips vibration and, when it turns on, vibrates for 200 ms through Display.vibrate.
   */
  public static final void toggleVibration()
  {
    GameState.vibrateOn = !GameState.vibrateOn;

    if (GameState.vibrateOn) {
      AppController.display.vibrate(200);
    }
  }

  /**
   * Turning sound on sends input 3 to the game; turning it off stops the worker.
   */
  public static final void toggleSound()
  {
    GameState.soundOn = !GameState.soundOn;

    if (GameState.soundOn)
      Game.sendInput(3, false);
    else
      Game.stopWorker();
  }

  /**
   * Left key: steps the value of the selected entry backward in states 4, 5 and 18; state 7
   * returns at once and other states change nothing.
   */
  public final void previousOption() {
    if (state == 7) {
      return;
    }

    if (state == 4)
    {
      switch (items[selectedIndex]) {
      case 44:
        // Level cycles 1 -> 29 -> 15 -> 7 -> 1 going back; leaving level 1 sets 3 playoff teams
        // and reaching it sets 0.
        if (GameState.level == 1) {
          GameState.level = 29;
          GameState.playoffTeams = 3;
        } else if (GameState.level == 7) {
          GameState.level = 1;
          GameState.playoffTeams = 0;
        } else if (GameState.level == 15) {
          GameState.level = 7;
        } else if (GameState.level == 29) {
          GameState.level = 15;
        }
        break;
      case 45:
        // Above level 1 the count toggles between 3 and 5 in either direction; at level 1 it is
        // set to 0.
        if (GameState.level == 1)
          GameState.playoffTeams = 0;
        else if (GameState.playoffTeams == 3)
          GameState.playoffTeams = 5;
        else {
          GameState.playoffTeams = 3;
        }
        break;
      case 47:
        // Minutes cycle 4 -> 12 -> 8 -> 4 going back; other values are left as they are.
        if (GameState.matchMinutes == 4)
          GameState.matchMinutes = 12;
        else if (GameState.matchMinutes == 8)
          GameState.matchMinutes = 4;
        else if (GameState.matchMinutes == 12) {
          GameState.matchMinutes = 8;
        }
        break;
      case 48:
        GameState.difficulty += 1;
        GameState.difficulty %= 3;
        break;
      default:
        break;
      }
    }
    else if (state == 5)
    {
      switch (items[selectedIndex]) {
      case 53:
      {
        // Team ids wrap within 0..headerCount - 1; -1 is passed in the position of the other team.
        int id = GameState2.userTeam.index;
        if (id == 0) {
          id = BufferUtil.headerCount - 1;
        } else {
          id--;
        }

        BufferUtil.selectHeaders(id, -1);

        break;
      }
      case 54:
      {
        int id = GameState2.opponentTeam.index;
        if (id == 0) {
          id = BufferUtil.headerCount - 1;
        } else {
          id--;
        }

        BufferUtil.selectHeaders(-1, id);

        break;
      }
      case 55:
      {
        // step back, wrapping within the range and skipping the other slot's choice
        int index = GameState2.slot0.score;
        // Example: firstRecord 10 and recordCount 5 give 10..14; with slot0 at 10 and slot1 at 14
        // the step wraps to 14, meets slot1 and goes on to 13.
        do {
          if (index == GameState2.userTeam.firstRecord) {
            index = GameState2.userTeam.firstRecord + GameState2.userTeam.recordCount - 1;
          } else {
            index--;
          }
        } while (GameState2.slot1.score == index);

        BufferUtil.loadSection(GameState2.slot0, (short)index);

        break;
      }
      case 56:
      {
        int index = GameState2.slot1.score;
        do {
          if (index == GameState2.userTeam.firstRecord) {
            index = GameState2.userTeam.firstRecord + GameState2.userTeam.recordCount - 1;
          } else {
            index--;
          }
        } while (GameState2.slot0.score == index);

        BufferUtil.loadSection(GameState2.slot1, (short)index);
        break;
      }
      default:
        break;
      }
    }
    else if (state == 18)
    {
      // In state 18 both directions toggle the setting.
      if (items[selectedIndex] == 64) {
        toggleSound();
      }
      else if (items[selectedIndex] == 93) {
        toggleVibration();
      }
    }
  }

  /**
   * Right key: the same entries as previousOption stepped forward: level 1 -> 7 -> 15 -> 29 -> 1,
   * minutes 4 -> 8 -> 12 -> 4, difficulty 0 -> 1 -> 2 -> 0, team ids and slot records upward with
   * wrap.
   */
  public final void nextOption() {
    if (state == 7) {
      return;
    }

    if (state == 4)
    {
      switch (items[selectedIndex]) {
      case 44:
        if (GameState.level == 1) {
          GameState.level = 7;
          GameState.playoffTeams = 3;
        } else if (GameState.level == 7) {
          GameState.level = 15;
        } else if (GameState.level == 15) {
          GameState.level = 29;
        } else if (GameState.level == 29) {
          GameState.level = 1;
          GameState.playoffTeams = 0;
        }
        break;
      case 45:
        if (GameState.level == 1)
          GameState.playoffTeams = 0;
        else if (GameState.playoffTeams == 3)
          GameState.playoffTeams = 5;
        else {
          GameState.playoffTeams = 3;
        }
        break;
      case 47:
        if (GameState.matchMinutes == 4)
          GameState.matchMinutes = 8;
        else if (GameState.matchMinutes == 8)
          GameState.matchMinutes = 12;
        else if (GameState.matchMinutes == 12) {
          GameState.matchMinutes = 4;
        }
        break;
      case 48:
        GameState.difficulty += 1;
        GameState.difficulty %= 3;
        break;
      default:
        break;
      }
    }
    else if (state == 5)
    {
      switch (items[selectedIndex]) {
      case 53:
      {
        int id = GameState2.userTeam.index;
        if (id == BufferUtil.headerCount - 1) {
          id = 0;
        } else {
          id++;
        }

        BufferUtil.selectHeaders(id, -1);

        break;
      }
      case 54:
      {
        int id = GameState2.opponentTeam.index;
        if (id == BufferUtil.headerCount - 1) {
          id = 0;
        } else {
          id++;
        }

        BufferUtil.selectHeaders(-1, id);

        break;
      }
      case 55:
      {
        // Example with the range 10..14: slot0 at 14 wraps to 10, and if slot1 holds 10 the loop
        // moves on to 11.
        int index = GameState2.slot0.score;
        do {
          // Wraps from the last index of userTeam's range to its first.
          if (index == GameState2.userTeam.firstRecord + GameState2.userTeam.recordCount - 1) {
            index = GameState2.userTeam.firstRecord;
          } else {
            index++;
          }
        } while (GameState2.slot1.score == index);

        BufferUtil.loadSection(GameState2.slot0, (short)index);

        break;
      }
      case 56:
      {
        int index = GameState2.slot1.score;
        do {
          if (index == GameState2.userTeam.firstRecord + GameState2.userTeam.recordCount - 1) {
            index = GameState2.userTeam.firstRecord;
          } else {
            index++;
          }
        } while (GameState2.slot0.score == index);

        BufferUtil.loadSection(GameState2.slot1, (short)index);
        break;
      }
      default:
        break;
      }
    }
    else if (state == 18)
    {
      if (items[selectedIndex] == 64) {
        toggleSound();
      }
      else if (items[selectedIndex] == 93) {
        toggleVibration();
      }
    }
  }

  /**
   * Appends level, then string 87 after level 1 or string 88 after any other level.
   */
  public static final void appendLevel()
  {
    ByteString.appendNumber(text, GameState.level);

    if (GameState.level == 1)
      ByteString.append(text, getString((byte)87));
    else {
      ByteString.append(text, getString((byte)88));
    }
  }

  /**
   * With playoffTeams 0 appends string 46 in place of a number; otherwise the count and string 88.
   */
  public static final void appendMode()
  {
    if (GameState.playoffTeams == 0)
      ByteString.append(text, getString((byte)46));
    else {
      ByteString.appendNumber(text, GameState.playoffTeams);
      ByteString.append(text, getString((byte)88));
    }
  }

  /**
   * Appends matchMinutes followed by string 89.
   */
  public static final void appendLives()
  {
    ByteString.appendNumber(text, GameState.matchMinutes);
    ByteString.append(text, getString((byte)89));
  }

  /**
   * Appends string 90, 91 or 92 for difficulty 0, 1 or 2; other values add nothing.
   */
  public static final void appendScore()
  {
    if (GameState.difficulty == 0)
      ByteString.append(text, getString((byte)90));
    else if (GameState.difficulty == 1)
      ByteString.append(text, getString((byte)91));
    else if (GameState.difficulty == 2) {
      ByteString.append(text, getString((byte)92));
    }
  }

  /**
   * Replaces text, including the label buildItemText put there, with byte 13 and string 103, 104
   * or 105 for mode 3, 5 or 4.
   */
  public static void appendResult()
  {
    ByteString.assignByte(text, (byte)13);

    if (GameState2.mode == 3) {
      ByteString.append(text, getString((byte)103));
    }
    else if (GameState2.mode == 5) {
      ByteString.append(text, getString((byte)104));
    }
    else if (GameState2.mode == 4) {
      ByteString.append(text, getString((byte)105));
    }
  }

  /**
   * In state 12 replaces the label with both teams' signatures separated by a tab (byte 9);
   * elsewhere appends two spaces and the user's title (which 0) or the opponent's.
   */
  public static void appendSelection(byte which)
  {
    if (state == 12)
    {
      ByteString.assign(text, GameState2.userTeam.signature);
      ByteString.appendByte(text, (byte)9);
      ByteString.append(text, GameState2.opponentTeam.signature);
    }
    else {
      ByteString.append(text, shortIndent);

      if (which == 0)
        ByteString.append(text, GameState2.userTeam.title);
      else {
        ByteString.append(text, GameState2.opponentTeam.title);
      }
    }
  }

  /**
   * Appends four spaces and the name held by slot 0 to 3; other values add only the spaces.
   */
  public static void appendSlotName(byte slot) {
    ByteString.append(text, longIndent);

    switch (slot) {
    case 0:
      ByteString.append(text, GameState2.slot0.name);
      break;
    case 1:
      ByteString.append(text, GameState2.slot1.name);
      break;
    case 2:
      ByteString.append(text, GameState2.slot2.name);
      break;
    case 3:
      ByteString.append(text, GameState2.slot3.name);
      break;
    default:
      break;
    }
  }

  /**
   * In state 11 appends one career value from PlayerState; in other states builds two columns: the
   * user's value, a tab, the label, then the opponent's value. Percentages are integer made * 100
   * / tried, e.g. 7 of 9 gives 77, and zero attempts show string 46 so nothing divides by zero.
   */
  public static void appendStat(int item)
  {
    if (state == 11) {
      switch (item) {
      case 69:
        ByteString.appendInt(text, PlayerState.points);

        break;
      case 70:
        if (PlayerState.shotsTried == 0) {
          ByteString.append(text, getString((byte)46));
          break;
        }
        ByteString.appendInt(text, PlayerState.shotsMade * 100 / PlayerState.shotsTried);

        break;
      case 71:
        if (PlayerState.threesTried == 0) {
          ByteString.append(text, getString((byte)46));
          break;
        }
        ByteString.appendInt(text, PlayerState.threesMade * 100 / PlayerState.threesTried);

        break;
      case 72:
        ByteString.appendInt(text, PlayerState.steals);

        break;
      case 73:
        ByteString.appendInt(text, PlayerState.blocks);

        break;
      case 74:
        ByteString.appendNumber(text, PlayerState.games);

        break;
      case 75:
        ByteString.appendNumber(text, PlayerState.wins);
        break;
      default:
        break;
      }

    }
    else
    {
      // two columns separated by a tab
      switch (item) {
      case 69:
        // The tab goes in first so the user's number, inserted at 0 next, ends up before it: label
        // L with scores 52 and 48 becomes 52, tab, L, 48.
        ByteString.insertByte(text, 0, (byte)9);

        ByteString.insertInt(text, 0, GameState2.scores[0]);

        ByteString.appendInt(text, GameState2.scores[1]);

        break;
      case 70:
        ByteString.insertByte(text, 0, (byte)9);

        if (GameState2.shotsTried == 0)
          ByteString.insert(text, 0, getString((byte)46));
        else {
          ByteString.insertInt(text, 0, GameState2.shotsMade * 100 / GameState2.shotsTried);
        }

        if (GameState2.opponentShotsTried == 0) {
          ByteString.append(text, getString((byte)46));
          break;
        }
        ByteString.appendInt(text, GameState2.opponentShotsMade * 100 / GameState2.opponentShotsTried);

        break;
      case 71:
        ByteString.insertByte(text, 0, (byte)9);

        if (GameState2.threesTried == 0)
          ByteString.insert(text, 0, getString((byte)46));
        else {
          ByteString.insertInt(text, 0, GameState2.threesMade * 100 / GameState2.threesTried);
        }

        if (GameState2.opponentThreesTried == 0) {
          ByteString.append(text, getString((byte)46));
          break;
        }
        ByteString.appendInt(text, GameState2.opponentThreesMade * 100 / GameState2.opponentThreesTried);

        break;
      case 72:
        ByteString.insertByte(text, 0, (byte)9);

        ByteString.insertInt(text, 0, GameState2.steals);
        ByteString.appendInt(text, GameState2.opponentSteals);

        break;
      case 73:
        ByteString.insertByte(text, 0, (byte)9);

        ByteString.insertInt(text, 0, GameState2.blocks);
        ByteString.appendInt(text, GameState2.opponentBlocks);
        break;
      default:
        break;
      }

    }
  }

  /**
   * If the app is in state 2 and stateChanged is set, only the current state is re-entered.
   * Otherwise resources are loaded and the first state chosen: 0 before the intro is shown, 12 for
   * a paused match in mode 3, 4 or 5, 3 for another paused match or for app state 2, and 0
   * otherwise. It always returns true.
   */
  public boolean start() {
    if ((Game.app.state == 2) && Game.stateChanged) {
      Game.stateChanged = false;

      enterState();

      return true;
    }

    loadResources();

    if (!introShown) {
      setState(0);
    }
    else if (GameState2.paused) {
      BufferUtil.loadGameState();

      if ((GameState2.mode != 3) && (GameState2.mode != 5)) {
        if (GameState2.mode == 4)
          setState(12);
        else {
          setState(3);
        }
      } else {
        setState(12);
      }
    }
    else if (Game.app.state == 2) {
      setState(3);
    }
    else {
      setState(0);
    }

    return true;
  }

  /**
   * Loads images in order, advancing the load bar after each step. The code cuts each group's
   * images from rawData starting at 0, back to back, so the second starts where the first ends and
   * each length is the difference of consecutive offsets2 entries. Example: images[3] spans
   * offsets2[16] - offsets2[15] bytes from 0 and images[1] follows directly.
   */
  private void loadResources()
  {
    images[0] = ResourceLoader.loadImage(2, 17);

    Game.advanceLoadBar(true);

    images[2] = ResourceLoader.images[3];

    Game.advanceLoadBar(true);

    ResourceLoader.loadGroup(5);

    Game.advanceLoadBar(true);

    int cursorOffset = 0;
    int cursorLength = ResourceLoader.offsets2[16] - ResourceLoader.offsets2[15];
    images[3] = ResourceLoader.createImage(ResourceLoader.rawData, cursorOffset, cursorLength);

    Game.advanceLoadBar(true);

    int arrowOffset = cursorLength;
    int arrowLength = ResourceLoader.offsets2[17] - ResourceLoader.offsets2[16];
    images[1] = ResourceLoader.createImage(ResourceLoader.rawData, arrowOffset, arrowLength);

    Game.advanceLoadBar(true);
    // The intro assets and text are loaded only until the intro has been shown.
    if (!introShown) {
      ResourceLoader.loadGroup(6);

      Game.advanceLoadBar(true);

      int splashOffset = 0;
      int splashLength = ResourceLoader.offsets2[13] - ResourceLoader.offsets2[12];
      images[5] = ResourceLoader.createImage(ResourceLoader.rawData, splashOffset, splashLength);

      Game.advanceLoadBar(true);

      int logoOffset = splashLength;
      int logoLength = ResourceLoader.offsets2[14] - ResourceLoader.offsets2[13];
      images[4] = ResourceLoader.createImage(ResourceLoader.rawData, logoOffset, logoLength);

      Game.advanceLoadBar(true);

      images[6] = ResourceLoader.loadImage(2, 14);

      Game.advanceLoadBar(true);

      // The intro text is read here, after the images above have been cut from rawData, since the
      // read writes into the same buffer.
      textData = ResourceLoader.rawData;

      int length = ResourceLoader.readChunk(1, 7, textData, 0, -1, 0);

      textData[length] = 0;
      ByteString.assignByte(text, (byte)13);
      ByteString.append(text, textData);

      Game.advanceLoadBar(true);
    }

    // Allocates the save record buffer only when none exists.
    if (SaveRecord.buffer == null) {
      SaveRecord.allocBuffer(2);
    }

    Game.advanceLoadBar(true);

    Game.hideLoadBar();
  }

  /**
   * Game actions: 1 up, 6 down, 2 and 5 step the selected value back and forward, 8 sets
   * actionPending for update. Every key requests a repaint.
   */
  public void handleKey(int action) {
    needsRepaint = true;

    switch (action) {
    case 1:
      moveUp();
      break;
    case 2:
      previousOption();
      break;
    case 5:
      nextOption();
      break;
    case 6:
      moveDown();
      break;
    case 8:
      actionPending = true;
      break;
    default:
      break;
    }
  }

  /**
   * Actions 1 and 6 clear the held flags, ending the repeated scrolling in update.
   */
  public void handleEvent(int action) {
    switch (action) {
    case 1:
      upHeld = false;
      break;
    case 6:
      downHeld = false;
      break;
    default:
      break;
    }
  }

  /**
   * Stores the new state first, since enterState reads state for every choice it makes.
   */
  public static final void setState(int newState)
  {
    state = newState;
    enterState();
  }

  /**
   * Returns to match setup at state 6: pauses a running game screen if there is one, stops the
   * worker, clears the schedule and reloads personal data.
   */
  public static final void restartSetup()
  {
    if (Game.currentScreen != null) {
      Game.gameScreen.pause();
    }
    Game.stopWorker();
    BufferUtil.clearSchedule();
    BufferUtil.loadPersonalData();

    setState(6);
  }

  /**
   * Pauses any running screen, rebuilds match state, then picks the next opponent: a playoff
   * seed, or a season game with a one-game season passed as a flag.
   */
  public static final void startGame()
  {
    if (Game.currentScreen != null) {
      Game.gameScreen.pause();
    }
    GameState2.reset();
    BufferUtil.loadPersonalData();
    BufferUtil.loadSchedule();
    GameState2.linkReferences();
    if (GameState.inPlayoffs) {
      BufferUtil.selectEmptySlot();
    } else {
      BufferUtil.pickNextSlot(GameState.level == 1);
    }
    // Both branches end in state 6, whose soft keys are Play and Back.
    setState(6);
  }
}
