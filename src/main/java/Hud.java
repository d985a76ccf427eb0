/*
 * Heads-up display for a match. init loads images from ResourceLoader, works out layout sizes from
 * the screen and tile sizes, and creates the fixed decoration, button, hint and arrow sprites.
 * update runs once per frame with a millisecond time stamp: it counts the game and shot clocks
 * down and places the hint and arrow icons. paintBar and paintTimer then draw the bottom tile
 * strip, the score and clock panel, the shot-clock box and the fire gauge from the values update
 * left. All state is static and init must run before the other methods; tmpRect, tmpPoint and
 * textBuffer are scratch objects shared by every method, so none of them keeps a value across
 * calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud
{
	public static final byte[] emptyBytes = {};
    /**
     * Time stamp of the previous update call. A value of 0 means it is not yet seeded, so the
     * first call measures a delta of zero.
     */
    public static int tickStart;
    public static Rect tmpRect ;
    public static Point tmpPoint;
    /**
     * Scratch text that paintBar and paintTimer rebuild before each drawText call; init gives it
     * 40 bytes.
     */
    public static byte[] textBuffer = null;
    public static short charWidth;
    public static short charHeight;
    public static short barHeight;
    /**
     * Number of tile columns in the strip, set by init.
     */
    public static short columns;
    public static short barY;
    public static short timerY;
    public static Image tileImage;    
	public static Image  barImage;
    public static Sprite[] buttons;
    /**
     * Index into buttons of the button whose press animation is running, or -1 when none runs;
     * update clears it when the animation ends.
     */
    public static int pendingButton;
	/**
	 * blinkStep is the current button animation frame. minutes, seconds and countdown are the
	 * rounded clock readouts that update derives for the paint methods.
	 */
	public static int blinkStep,elapsed, minutes, seconds,countdown; 

    public static Rect panelRect, timeRect, clockRect;
    public static short clipLimit;
    public static TextLayout textStyle;
    public static Sprite hintIcon, arrowIcon;
    public static Image blinkImage;
	public static int blinkCounter;
    public static boolean blinkOn;
        
    public static byte[] hashChar = {(byte) 35 };
    public static final boolean init()
    {
        int spriteLayer= 13;				
		tickStart=0;
		tmpRect = new Rect();
		tmpPoint= new Point();
		textBuffer = new byte[40];
		barImage = ResourceLoader.images[4];
        tileImage = ResourceLoader.images[2];
        charWidth = (short)tileImage.getWidth();
        charHeight = (short)tileImage.getHeight();
        barHeight = (short)barImage.getHeight();
        // One column more than the screen needs, so the strip still fills the width while shifted
        // by the scroll offset. A 240-wide screen with 16-px tiles gives (240+31)/16 = 16, and
        // paintBar's loop then draws 17 tiles per row.
        columns = (short)((Game.screenWidth + 2 * charWidth - 1) / charWidth);
        barY =(short) (Game.bottomY - barHeight);
        timerY=(short) (barY - charHeight);
        Image image = ResourceLoader.images[0];
        // Positions are laid out for a width of 240 and shifted left by half the difference so
        // they stay centred; a 176-wide screen gives x = -32.
        tmpPoint.setPosition(-(240 - Game.screenWidth) / 2, Game.screenHeight - 39);
        tmpRect.setBounds(0, 0, 8, 31);
        // The sprite is not stored. Its constructor registers it with SpriteManager and copies
        // tmpPoint and tmpRect into new objects, so both can be reset for the next sprite.
        new Sprite(image, tmpPoint, tmpRect, 1);
        tmpPoint.setPosition(240 - 8 + -(240 - Game.screenWidth)/2, Game.screenHeight - 39);
        tmpRect.setBounds(8, 0, 8, 31);
        new Sprite(image, tmpPoint, tmpRect, 1);
		Object points= null;
        buttons = new Sprite[2];
        image = ResourceLoader.images[5];
        tmpPoint.setPosition(8 +-(240 - Game.screenWidth) / 2, Game.screenHeight - 19);
        // Button regions are 12 px wide. Button 0 starts at column 60, which is frame 5, and
        // button 1 at column 0, which is frame 0; update returns each button to this rest frame.
        tmpRect.setBounds(60, 3, 12, 10);
        buttons[0] = new Sprite(image, tmpPoint, tmpRect, spriteLayer + 4);
        tmpPoint.setPosition(220 +-(240 - Game.screenWidth) / 2, Game.screenHeight - 19);
        tmpRect.setBounds(0, 3, 12, 10);
        buttons[1] = new  Sprite(image, tmpPoint, tmpRect, spriteLayer + 4);
        tmpPoint.setPosition( 8 +-(240 - Game.screenWidth) / 2, Game.screenHeight - 22);
        tmpRect.setBounds(60, 0, 12, 3);
        new  Sprite(image, tmpPoint, tmpRect, spriteLayer + 2);
        tmpPoint.setPosition(220 +-(240 - Game.screenWidth) / 2, Game.screenHeight - 22);
        tmpRect.setBounds(0, 0, 12, 3);
        new  Sprite(image, tmpPoint, tmpRect, spriteLayer + 2);        
		 blinkStep=0;elapsed=0; minutes=0; seconds=0;countdown=0;
	
        textStyle = Game.font;
        Image image2 = ResourceLoader.images[3];
        tmpPoint.setPosition(0, 0);
        tmpRect.setBounds(12, 0, 9, 9);
        hintIcon = new Sprite(image2, tmpPoint, tmpRect, spriteLayer + 1);
        hintIcon.visible = false;
        // Starts with the whole image as its region; update picks the left or right part when it
        // shows the arrow.
        arrowIcon = new Sprite(image2, spriteLayer + 1);
        arrowIcon.visible = false;
        panelRect = new Rect(0, 0, Game.screenWidth, textStyle.lineHeight * 2 - 2);
        int w = TextLayout.measureLineWidth(new byte[0], textStyle);
        // The clock box is centred horizontally and is two text lines tall.
        clockRect = new Rect((Game.screenWidth - w) / 2, 0, w, textStyle.lineHeight * 2);
        w = TextLayout.measureLineWidth(emptyBytes, textStyle);
        // The shot-clock box sits at the bottom left, 1.5 lines tall, with its bottom 2 px above
        // bottomY.
        timeRect = new Rect(2,Game.bottomY -  (textStyle.lineHeight * 3 / 2 + 2),  w, textStyle.lineHeight * 3 / 2);
        // clipLimit records the clock panel's bottom edge only when the timer tile row reaches up
        // into the panel.
        if (timerY <= clockRect.bottom) {
            clipLimit = (short) clockRect.bottom;
        }
        blinkImage = ResourceLoader.images[6];
		blinkCounter = 0 ;
        blinkOn = true;
		System.gc();
        return true;
    }

    public static final void update(long now)
    {
        if (pendingButton != -1)
        {
            // Each call advances one frame within a five-frame group. Button 1 steps through 1, 2,
            // 3, 4 and back to 0; button 0 steps through 6, 7, 8, 9 and back to 5, where the
            // animation stops. The frame number times 12 becomes the x of the button's source
            // region.
            blinkStep = (blinkStep + 1) % 5 + ((pendingButton == 0) ? 5 : 0);
            buttons[pendingButton].bounds.setPosition(blinkStep * 12, 3);
            if (blinkStep == 0 || blinkStep == 5) {
                pendingButton = -1;
            }
        }
        // Seeding on the first call keeps that call's delta at zero instead of the whole time
        // stamp.
        if (tickStart == 0) {
            tickStart = (int)now;
        }
        int delta =(int) (now - tickStart);
        // The game clock only runs down while touchHeld is set, and it is clamped at 0 rather than
        // going negative.
        if (GameEngine.touchHeld)
        {
            if (delta >= GameState2.gameClock) {
                GameState2.gameClock = 0;
            } else {
                GameState2.gameClock -= delta;
            }
            // With no slot selected and RaceController.state at 3, the clock is held at 1 ms, so
            // it cannot reach zero in that situation.
            if (GameState2.gameClock == 0 && GameEngine.selectedSlot == -1 && RaceController.state == 3) {
                GameState2.gameClock = 1;
            }
        }
        // In single-player games the shot clock runs down by the same delta while the game clock
        // is above zero, with the same clamp and the same hold at 1 ms.
        if (GameEngine.singlePlayer) {
            if (GameState2.gameClock != 0)
            {
                // was1 records whether the shot clock was already zero. bonusPending is therefore
                // set only on the call where the clock drops to zero, not on later calls.
                boolean was1 = GameState2.shotClock == 0;
                if (delta >= GameState2.shotClock) {
                    GameState2.shotClock = 0;
                } else {
                    GameState2.shotClock -= delta;
                }
                if (GameState2.shotClock == 0 && GameEngine.selectedSlot == -1 && RaceController.state == 3) {
                    GameState2.shotClock = 1;
                }
                if (GameState2.shotClock == 0 && !was1) {
                    GameEngine.bonusPending = true;
                }
            }
        }
        // Stored after both clocks are updated, so the next call's delta covers only the time
        // since this call.
        tickStart =(int) now;
        // Milliseconds are rounded up to whole seconds, so any remaining fraction still shows as a
        // second: 59001 ms gives 60, shown as 1:00.
        int t = (GameState2.gameClock + 999) / 1000;
        minutes = t / 60;
        seconds = t % 60;
        countdown = (GameState2.shotClock + 999) / 1000;
        // The hint icon appears only in mode 2, with facing 0, a slot selected and that player's
        // getPosition(0) above 11750.
        if (GameState2.mode == 2 && GameEngine.facing == 0 && GameEngine.selectedSlot != -1 && GameScreen.players[GameEngine.selectedSlot].getPosition(0) > 11750) {
            tmpPoint = GameScreen.players[GameEngine.selectedSlot].getPathInfo(false);
            // A 12-frame bob, indexed by frameCounter, that rises up to 6 px above the base and
            // falls back.
            short[] offsets = {0, -2, -4, -5, -6, -6, -6, -5, -4, -2, 0, 0};
            hintIcon.visible = true;
            hintIcon.position.setPosition(tmpPoint.x - 3, tmpPoint.y - 40 + offsets[GameEngine.frameCounter % 12]);
        }
        else {
            hintIcon.visible = false;
        }
        // The arrow appears when the point returned for the current side's player lies more than 4
        // px past either screen edge. It is pinned to that edge 10 px above the point, and a
        // different source region is chosen for each edge.
        tmpPoint = GameScreen.players[GameEngine.getSide()].getPathInfo(false);
        if (tmpPoint.x < -4) {
            arrowIcon.visible = true;
            arrowIcon.bounds.setBounds(0, 0, 6, 9);
            arrowIcon.position.setPosition(0, tmpPoint.y - 10);
        }
        else if (tmpPoint.x > Game.screenWidth + 4) {
            arrowIcon.visible = true;
            arrowIcon.bounds.setBounds(6, 0, 12, 9);
            arrowIcon.position.setPosition(Game.screenWidth - 6, tmpPoint.y - 10);
        }
        else {
            arrowIcon.visible = false;
        }
    }

    /**
     * Draws the bar image scrolled by Camera.scroll, then two tile rows above it, then the black
     * score panel with the clock box and the score and time text.
     */
    public static final void paintBar(Graphics g)
    {
        g.setClip(0, barY,Game.screenWidth, barHeight);
        g.drawImage(barImage, Camera.scroll, barY, 20);
        int y = timerY - charHeight + 8;
        // There are two tile rows: the first with its top 8 px below timerY minus one tile height,
        // the second at timerY. Each row is drawn right to left from columns tiles out, offset by
        // the scroll remainder so the tiles move with the camera.
        for (int row = 1; row >= 0; row--) {
            int x = columns * charWidth + Camera.scroll % charWidth;
            for (int col = columns; col >= 0; col--)
            {
                tmpRect.setBounds(x, y,  charWidth, charHeight);
                // intersect shrinks tmpRect to the part inside GameEngine.viewport, so each tile
                // is clipped to the viewport; tiles wholly outside it are skipped.
                if (tmpRect.intersect(GameEngine.viewport)) {
                    g.setClip(tmpRect.left, tmpRect.top, tmpRect.width, tmpRect.height);
                    g.drawImage(tileImage, x, y, 20);
                }
                x -= charWidth;
            }
            y = timerY;
        }
        int by = timerY - charHeight;
        g.setColor(0);
        // The clip height is the larger of the panel height and the distance down to timerY minus
        // one tile height. fillRect reuses that clip height, so the black fill stretches down to
        // meet the tiles when they sit lower.
        g.setClip(panelRect.left, panelRect.top, panelRect.width, Math.max((int)(by - panelRect.top), panelRect.height));
        g.fillRect(panelRect.left, panelRect.top, panelRect.width, g.getClipHeight());
        g.setColor(250, 250, 250);
        g.drawRect(clockRect.left, panelRect.top + 1, clockRect.width, panelRect.height - 2);
        // The score line holds each team's version, a space, and the score padded to two
        // characters with a space, with a tab between the two halves. drawText gives that single
        // tab all the spare width, which pushes the second team to the panel's right side.
        ByteString.assignByte(textBuffer,(byte)32);
        ByteString.appendInt(textBuffer,  GameState2.userTeam.version);
        ByteString.appendByte(textBuffer,(byte)32);
        if ( GameState2.scores[0] < 10) {
            ByteString.appendByte(textBuffer,(byte)32);
        }
        ByteString.appendInt(textBuffer,  GameState2.scores[0]);
        ByteString.appendByte(textBuffer,(byte) 9);
        ByteString.appendInt(textBuffer, GameState2.opponentTeam.version);
        ByteString.appendByte(textBuffer, (byte)32);
        if ( GameState2.scores[1] < 10) {
            ByteString.appendByte(textBuffer,(byte)32);
        }
        ByteString.appendInt(textBuffer,  GameState2.scores[1]);
        ByteString.appendByte(textBuffer,(byte)32);
        TextLayout.drawText(g, textBuffer, 0,textStyle.lineHeight / 2, panelRect, textStyle);
        ByteString.appendByte(textBuffer,(byte)32);
        // The leading byte 13 makes drawText centre the time in clockRect. Minutes are padded with
        // a space and seconds with a zero, so 65 s reads as " 1:05".
        ByteString.assignByte(textBuffer,(byte)13);
        if (minutes < 10) {
            ByteString.appendByte(textBuffer,(byte)32);
        }
        ByteString.appendInt(textBuffer, minutes);
        ByteString.appendByte(textBuffer,(byte)58);
        if (seconds < 10) {
            ByteString.appendByte(textBuffer,(byte)48);
        }
        ByteString.appendInt(textBuffer,seconds);
        TextLayout.drawText(g, textBuffer,0 ,textStyle.lineHeight / 2, clockRect, textStyle);
    }

    /**
     * Draws the shot-clock readout in timeRect and, at the bottom right, a gauge image that fills
     * in steps for fireLevel 1 to 3 and blinks at level 3.
     */
    public static final void paintTimer(Graphics g)
    {
        g.setColor(0);
        g.setClip(timeRect.left, timeRect.top, timeRect.width, timeRect.height);
        g.fillRect(timeRect.left, timeRect.top, timeRect.width, timeRect.height);
        g.setColor(250, 250, 250);
        g.drawRect(timeRect.left, timeRect.top, timeRect.width - 1, timeRect.height - 1);
        // The text is a centred colon followed by the countdown padded to two digits, so 7 s reads
        // as ":07".
        ByteString.assignByte(textBuffer, (byte)13);
        ByteString.appendByte(textBuffer, (byte)58);
        if (countdown< 10) { ByteString.appendByte(textBuffer,(byte)48); }
        ByteString.appendInt(textBuffer,countdown);
        TextLayout.drawText(g, textBuffer, 0,textStyle.lineHeight / 2 - 1,
        timeRect, textStyle);
        if (GameState2.fireLevel == 3) {
            // At fireLevel 3 the gauge toggles whenever the counter is 0, and the counter then
            // reloads to 3 and counts down. Visibility therefore flips every third call; at other
            // levels the gauge stays shown.
            if ( blinkCounter== 0) {
                blinkCounter = 3;
                blinkOn = !blinkOn;
            }
            blinkCounter--;
        }
        else {
            blinkOn = true;
        }
        if (blinkOn) {
            // The image's first 18x18 cell is drawn as the empty gauge. The cell starting 19 px to
            // the right in the image is drawn over it, clipped to the bottom 6, 12 or all 18 rows
            // for levels 1, 2 and 3.
            int x = Game.screenWidth - 19;
            int y = Game.bottomY- 20;
            g.setClip(x, y, 18, 18);
            g.drawImage(blinkImage, x, y, 20);
            if (GameState2.fireLevel == 1) {
                g.setClip(x, y + 12, 18, 6);
                g.drawImage( blinkImage, x - 19, y, 20);
            }
            else if (GameState2.fireLevel == 2) {
                g.setClip(x, y + 6, 18, 12);
                g.drawImage(blinkImage, x - 19, y, 20);
            }
            else if (GameState2.fireLevel == 3) {
                g.drawImage(blinkImage, x - 19, y, 20);
            }
        }
        if (GameState2.fireLevel == 3) {
            // tmpRect is reused here as the box for the one-byte text in hashChar, drawn over the
            // full gauge.
            if (tmpRect == null) {
                tmpRect = new Rect();
            }
            tmpRect.setBounds(Game.screenWidth - 14, Game.bottomY - 22,  16, 16);
            TextLayout.drawText(g, hashChar, 0,textStyle.lineHeight / 2, tmpRect, textStyle);
        }
    }
}
