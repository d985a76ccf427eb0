/*
 * Runs the application's screens and frame loop on one MIDP canvas. run is queued through
 * Display.callSerially once per frame; while app.state is 1 it steps runLoadStage through the
 * startup stages, then requests a repaint and requeues itself unless the canvas is hidden. paint
 * either clears the screen, shows a message, hands control to app.advance, or updates and renders
 * the current screen, drawing the load bar on top when it is visible. Key events are mapped and
 * forwarded to the current screen, and screens, fonts, layout values and flags are all static
 * fields shared with the rest of the program.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Game extends Canvas implements Runnable {
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int centerX = 0;
   public static int centerY = 0;
   public static int bottomAreaY = 61;
   /**
    * Static fields are read through the null-typed expression without dereferencing it, so at
    * class load this is 61 plus 68, which is 129; the constructor recomputes it as the screen
    * height.
    */
   public static int bottomY = ((Game)null).bottomAreaY + 68;
   /**
    * Evaluated while screenHeight is still 0, so it starts at 0; the constructor sets it to
    * screenHeight * 30 / 146, which is 42 for a 208-pixel-high screen.
    */
   public static short scaledUnit = (short)(((Game)null).screenHeight * 30 / 146);
   public static AppController app = null;
   public static Screen currentScreen = null;
   public static GameScreen gameScreen = null;
   public static MenuScreen menuScreen = null;
   public static boolean exitRequested = false;
   public static boolean clearPending = false;
   public static boolean waiting = false;
   public static boolean active = false;
   public static boolean advancePending = false;
   public static boolean showingMessage = false;
   public static String message = "";
   public static boolean started = false;
   public static TextLayout font;
   public static TextLayout smallFont;
   public static MusicPlayer musicPlayer;
   public static Thread musicThread;
   public static boolean hidden = false;
   public static boolean stopped = false;
   public String loadingText;
   /**
    * A value of -1 marks the loading text position as not yet measured; paint computes it, and the
    * bar rectangle, on first use.
    */
   public static int loadingTextX = -1;
   public static int loadingTextY = 0;
   public static Rect loadBarRect;
   public static boolean loadBarVisible = false;
   public static boolean loadBarFullScreen = false;
   public static int loadProgress;
   public static int loadSteps;
   public static int loadStep;
   /**
    * Set while paint is updating a screen or advancing the app, so a paint that arrives in the
    * meantime draws only the load bar.
    */
   public static boolean painting = false;
   /**
    * Index of the next startup step run by runLoadStage; run raises it up to 8.
    */
   public static int loadStage = 0;
   public static boolean startingGame = false;
   /**
    * Records that pauseGame arrived while startGame was running, so startGame resumes the app when
    * it finishes.
    */
   public static boolean resumePending = false;
   public static boolean stateChanged = false;
   /**
    * Time the last frame ended; run waits until 66 ms after it.
    */
   public static long frameTime = 0;

   /**
    * Resets the flags, keeps the owner and derives layout from the canvas size: bottomAreaY is 68
    * pixels above the bottom edge and bottomY equals the height.
    */
   public Game(AppController owner) {
      this.active = false;
      advancePending = false;
      exitRequested = false;
      showingMessage = false;
      started = false;
      hidden = false;
      stopped = false;
      clearPending = false;
      app = owner;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      bottomAreaY = screenHeight - 68;
      bottomY = bottomAreaY + 68;
      scaledUnit = (short)(screenHeight * 30 / 146);
   }

   public static final void startLoadBar(boolean fullScreen, int steps) {
      loadBarVisible = true;
      loadBarFullScreen = fullScreen;
      loadStep = 0;
      loadProgress = 0;
      loadSteps = steps;
   }

   /**
    * Past the last step the counter wraps to 0 with 5 steps. Progress is kept in 256ths: step 3 of
    * 6 gives 128, half the bar. repaintNow forces a paint before returning.
    */
   public static final void advanceLoadBar(boolean repaintNow) {
      ++loadStep;
      if(loadStep > loadSteps) {
         loadStep = 0;
         loadSteps = 5;
      }

      if(loadBarVisible) {
         loadProgress = (loadStep << 8) / loadSteps;
         if(repaintNow) {
            AppController.canvas.repaint();
            AppController.canvas.serviceRepaints();
         }
      }

   }

   public static final void hideLoadBar() {
      loadBarVisible = false;
      System.out.println(new StringBuffer().append("Load bar hidden after ").append(loadStep).append(" changes").toString());
   }

   /**
    * Clearing, the message and an advance each return at once; otherwise the current screen is
    * updated and rendered, and the load bar, when visible, is drawn over it. While painting is
    * set, none of those first paths run.
    */
   public final void paint(Graphics graphics) {
      if(!painting) {
         if(clearPending && app.state == 3) {
            clearPending = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }

         if(showingMessage) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            TextLayout.drawText(graphics, message.getBytes(), 10, 10, SpriteManager.owner, font);
            return;
         }

         if(advancePending) {
            advancePending = false;
            painting = true;
            if(currentScreen != null) {
               // The outgoing screen is paused and dropped before app.advance, with painting set
               // so that a paint during the advance draws only the load bar.
               currentScreen.pause();
            }

            currentScreen = null;
            app.advance();
            painting = false;
            return;
         }

         if(active && currentScreen != null) {
            painting = true;
            currentScreen.update(System.currentTimeMillis());
            currentScreen.render(graphics);
            painting = false;
         }
      }

      if(loadBarVisible) {
         if(loadingTextX == -1) {
            loadingText = "Loading";
            int textWidth = graphics.getFont().stringWidth(loadingText);
            // The text is centered, and the bar sits 20 pixels below it and 20 pixels wider on
            // each side.
            loadingTextX = (screenWidth - textWidth) / 2;
            loadingTextY = screenHeight / 2 - 5;
            if(loadBarRect == null) {
               loadBarRect = new Rect(loadingTextX - 20, loadingTextY + 20, textWidth + 40, 10);
            }
         }

         graphics.setColor(0);
         if(loadBarFullScreen) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
         } else {
            graphics.fillRect(loadBarRect.left, loadBarRect.top, loadBarRect.width, loadBarRect.height);
         }

         graphics.setColor(16777215);
         graphics.drawString(loadingText, loadingTextX, loadingTextY, 20);
         graphics.drawRect(loadBarRect.left, loadBarRect.top, loadBarRect.width, loadBarRect.height);
         graphics.setColor(13, 134, 255);
         // Width scales by the 256ths in loadProgress and is capped one pixel inside the outline:
         // a 100-pixel bar at 256 fills 99.
         int barWidth = loadBarRect.width * loadProgress >> 8;
         if(barWidth > loadBarRect.width - 1) {
            barWidth = loadBarRect.width - 1;
         }

         graphics.fillRect(loadBarRect.left + 1, loadBarRect.top + 1, barWidth, loadBarRect.height - 1);
         // A paint that comes in while painting is set stops after the bar.
         if(painting) {
            return;
         }
      }

      // Reached when painting skipped the first check or the screen update raised the request, so
      // the clear still happens in this paint.
      if(clearPending && app.state == 3) {
         clearPending = false;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         return;
      }
   }

   public final void run() {
      // Startup stages run one per frame: stages 0 to 7 each run once and raise loadStage, and
      // once loadStage is 8 each frame requests app.advance.
      if(app.state == 1) {
         runLoadStage();
         if(loadStage > 7) {
            advancePending = true;
         } else {
            ++loadStage;
            advanceLoadBar(false);
         }
      }

      this.repaint();
      // Frames are paced to 15 a second, the rate the frame counts are made for: the countdown's
      // 45 frames take 3 seconds.
      long wait = frameTime + 66 - System.currentTimeMillis();
      if(wait > 0) {
         try {
            Thread.sleep(wait);
         } catch (InterruptedException e) {
         }
      }

      frameTime = System.currentTimeMillis();
      // While hidden, the loop stops requeuing and marks itself stopped so showNotify can restart
      // it.
      if(!hidden) {
         app.display.callSerially(this);
      } else {
         stopped = true;
      }

      if(exitRequested) {
         app.exit();
      }

   }

   /**
    * Digit, star and pound key codes pass through unchanged; any other key becomes its game
    * action, a small number that cannot clash with them.
    */
   private final int mapKeyCode(int keyCode) {
      switch(keyCode) {
      case 35:
      case 42:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
         return keyCode;
      default:
         if(app.state == 3) {
            // Arrow keys become the matching number keys in game
            switch(this.getGameAction(keyCode)) {
            case 1:
               return 50;
            case 2:
               return 52;
            case 5:
               return 54;
            case 6:
               return 56;
            }
         }

         return this.getGameAction(keyCode);
      }
   }

   /**
    * A key press first dismisses any message; presses reach the screen through handleKey, releases
    * through handleEvent.
    */
   public final void keyPressed(int keyCode) {
      if(showingMessage) {
         showingMessage = false;
      }
      if(active && currentScreen != null) {
         currentScreen.handleKey(this.mapKeyCode(keyCode));
      }

   }

   /**
    * Repeats are ignored, so holding a key counts as one press and one release.
    */
   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      if(active && currentScreen != null) {
         currentScreen.handleEvent(this.mapKeyCode(keyCode));
      }

   }

   public static final void requestAdvance() {
      advancePending = true;
   }

   /**
    * Setting hidden stops run from queuing more frames; the exit itself happens at the end of a
    * run call.
    */
   public void requestExit() {
      exitRequested = true;
      hidden = true;
   }

   /**
    * One menu screen is created lazily and reused on later calls.
    */
   public final void showMenu() {
      if(menuScreen == null) {
         menuScreen = new MenuScreen();
      }

      currentScreen = menuScreen;
      ((MenuScreen)currentScreen).start();
   }

   /**
    * Switches to the game screen, retrying its start once after freeing cached images.
    */
   public final void startGame() {
      startingGame = true;

      // Create a new game screen if it doesn't exist yet.
      if(gameScreen == null) {
         gameScreen = new GameScreen();
      }

      currentScreen = gameScreen;
      boolean succeeded;
      boolean retried = false;
      do {
         succeeded = true;

         // Any Error, not only running out of memory, frees cached images and retries once; freeing
         // them again would free nothing, so a second Error is passed on.
         try {
            ((GameScreen)currentScreen).startGame();
         } catch (Error error) {
            if (retried) {
               startingGame = false;
               throw error;
            }
            retried = true;
            succeeded = false;
            System.out.println("ERR : Mem full! Retrying...");
            ImageCache.releaseImages();
         }
      } while (!succeeded);

      startingGame = false;

      // A pause that arrived during the start was deferred by pauseGame; the app is resumed only
      // now that the screen is set up.
      if (resumePending) {
         resumePending = false;
         app.resume();
      }

      resumePending = false;
   }

   /**
    * Runs the step of the startup load sequence selected by loadStage.
    */
   public static final void runLoadStage() {
      switch (loadStage) {
         case 0:
            new Point();
            Object released = null;
            System.gc();
            ResourceLoader.initBuffers();
            break;

         case 1:
            // The collection requests between allocations let the runtime reclaim garbage before
            // each next allocation.
            System.gc();
            PlayerController.initAll();
            System.gc();
            TextLayout.initClipRect();
            System.gc();
            ByteString.initScratch();
            System.gc();
            Cell.allocate();
            System.gc();
            ImageCache.init();
            System.gc();
            RaceController.initArrays();
            System.gc();
            Camera.initMap();
            System.gc();
            GameEngine.initGame();
            System.gc();
            InfoPanel.allocateBuffers();
            System.gc();
            break;

         case 2:
            Actor.resetEndRequested();
            System.gc();
            Sprite.initSharedClip();
            System.gc();
            SpriteManager.initRange();
            System.gc();
            gameScreen = new GameScreen();
            System.gc();
            break;

         case 3:
            ResourceLoader.loadImages();
            break;

         case 4:
            SaveRecord.allocBuffer(1);
            System.gc();
            break;

         case 5:
            font = new TextLayout((byte)8, TextLayout.glyphWidths);
            System.gc();
            smallFont = new TextLayout((byte)7, TextLayout.glyphOffsets);
            System.gc();
            // The music player runs on its own thread from here on; sendInput and stopWorker drive
            // it.
            musicPlayer = new MusicPlayer(app.midlet);
            musicThread = new Thread(musicPlayer);
            musicThread.start();
            BufferUtil.initData();
            // With personal data present, the game save, the personal data and the schedule are
            // loaded in that order, the first and last only when they exist; otherwise all saved
            // progress is reset. Stats are then loaded or created either way.
            if (BufferUtil.hasPersonalData()) {
               if (BufferUtil.hasGameSave()) {
                  BufferUtil.loadGameState();
               }

               BufferUtil.loadPersonalData();
               if (BufferUtil.hasSchedule()) {
                  Cell.allocate();
                  BufferUtil.loadSchedule();
               }
            } else {
               BufferUtil.resetSave();
            }

            BufferUtil.loadStatsOrInit();
            break;

         case 6:
            SpriteManager.attach(new Rect(0, 0, screenWidth, screenHeight), 20, 35);
            Object cleared = null;
            System.gc();
      }
   }

   /**
    * Cleans up and releases all scene resources.
    */
   public final void release() {
      // Marking hidden first stops the frame loop from queuing itself again while the screens are
      // torn down.
      hidden = true;
      this.stopWorker();
      ImageCache.clearCache();

      if (menuScreen != null) {
         menuScreen.pause();
         menuScreen = null;
      }

      if (gameScreen != null) {
         gameScreen.pause();
         gameScreen = null;
      }

      SpriteManager.clear();
      currentScreen = null;
      font = null;
      System.gc();
   }

   public final void pauseGame() {
      this.stopWorker();
      if (startingGame) {
         resumePending = true;
         return;
      }

      // In game the state is committed to the game store before commands are removed; on the menu
      // only its commands are cleared.
      if (app.state == 3) {
         if (gameScreen != null) {
            BufferUtil.commitState();
            gameScreen.removeCommands();
         }
      } else if (app.state == 2 && menuScreen != null) {
         menuScreen.clearCommands();
      }

      System.gc();
   }

   /**
    * Does nothing with sound off; otherwise the track is set and notify, which needs the player's
    * monitor held, wakes any thread waiting on it.
    */
   public static final void sendInput(int track, boolean loop) {
      if (!GameState.soundOn) {
         return;
      }

      musicPlayer.playTrack(track, loop);
      synchronized (musicPlayer) {
         musicPlayer.notify();
      }
   }

   /**
    * Clears the current track; pausing and releasing both call it.
    */
   public static final void stopWorker() {
      musicPlayer.clearTrack();
   }

   public final void showNotify() {
      Hud.tickStart = 0;
      // Restarts the frame loop once run() has stopped rescheduling while hidden. A loop that still
      // runs, or whose frame is still queued, is not started twice.
      this.hidden = false;
      if(stopped) {
         stopped = false;
         app.display.callSerially(this);
      }
   }

   /**
    * run sees the flag at the end of its current frame and stops requeuing.
    */
   public final void hideNotify() {
      this.hidden = true;
   }
}
