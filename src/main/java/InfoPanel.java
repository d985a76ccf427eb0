/*
 * Manages two on-screen texts: a timed message box built by showText and shown while timer is
 * nonzero, and a short stats label that follows the selected player for 40 ticks. update runs once
 * per tick, counting down the timer, reopening the label when the selection changes and otherwise
 * moving it to the player and clamping it to the screen; paint draws whichever is active.
 * allocateBuffers must run before either text is built, and the fonts are taken from Game lazily.
 */
import javax.microedition.lcdui.Graphics;

public class InfoPanel {

    public static final byte[] separator = {8, '\r', 0};
    public static final byte[] lineBreak = {13, 0};

    public static int timer;
    public static int visibleTicks;
    public static Rect popup = null;
    public static Rect shadowRect = null;
    public static byte[] text = null;
    public static byte[] shadowText = null;
    public static byte currentId = -1;
    public static PlayerController currentItem = null;
    public static Sprite currentInfo = null;
    public static int popupX = 0;
    public static int popupY = 0;
    public static int popupWidth = 0;

    public static TextLayout smallFont;
    public static TextLayout largeFont;

    public static final void allocateBuffers() {
        shadowText = new byte[20];
        text = new byte[60];
    }

    public static void setTimer(int ticks) {
        if (smallFont == null)
            smallFont = Game.smallFont;

        // showText does not set the timer, so a message shows only for the ticks given here.
        timer = ticks;
    }

    public static void update() {
        if (timer > 0)
            timer--;

        if (GameEngine.selectedSlot < 0) {
            visibleTicks = 0;
            currentId = -1;
        }

        else if (GameEngine.selectedSlot != currentId) {
            visibleTicks = 0;

            openPopup();
        }

        else if (visibleTicks > 0) {
            // Centres the label on a frame anchor: the player's position plus the offsets stored
            // at frameOffset + 4 and + 5, less half the label width.
            popupX = currentInfo.position.x + PlayerController.frameData[currentItem.animRow][currentItem.frameOffset + 4] - popupWidth / 2;
            popupY = currentInfo.position.y + PlayerController.frameData[currentItem.animRow][currentItem.frameOffset + 5];

            if (popupX < 0)
                popupX = 0;

            else if (popupX + shadowRect.width > Game.screenWidth)
                popupX = Game.screenWidth - shadowRect.width;

            if (popupY < 0)
                popupY = 0;

            if (popupY + largeFont.lineHeight > Game.screenHeight)
                popupY = Game.screenHeight - largeFont.lineHeight;

            shadowRect.setPosition(popupX, popupY);

            visibleTicks--;
        }
    }

    public static void showText(int id, byte[] text2) {
        if (popup == null) {
            // The box is laid out once on a ten-column grid: e.g. a 240-pixel screen gives x 24
            // and width 192, with height half the screen.
            int cellW = Game.screenWidth / 10;
            int top = Hud.panelRect.bottom + ((Hud.barY - Hud.panelRect.bottom) / 2) - 20;
            int boxW = cellW * 8;
            int boxH = Game.screenHeight / 2;

            popup = new Rect(cellW, top, boxW, boxH);
        }

        ByteString.clear(text);
        // Fills MenuScreen.stringBuffer with the text for id; it is appended after the separator
        // and after text2 when given.
        MenuScreen.getString((byte) id);
        // The message starts with separator, then text2 if given, then the looked-up string, all
        // within the 60-byte buffer.
        ByteString.assign(text, separator);

        if (text2 == null)
            ByteString.append(text, MenuScreen.stringBuffer);

        else {
            ByteString.append(text, text2);
            ByteString.append(text, MenuScreen.stringBuffer);
        }
    }

    public static void showId(int id) {
        showText(id, null);
    }

    public static void paint(Graphics g) {
        if (visibleTicks > 0)
            TextLayout.drawText(g, shadowText, 0, 0, shadowRect, largeFont);

        if (timer != 0)
            TextLayout.drawWrappedText(g, text, 0, 0, popup, 0, smallFont);
    }

    public static void openPopup() {
        if (largeFont == null)
            largeFont = Game.font;

        Actor actor = GameScreen.players[GameEngine.selectedSlot];

        if (shadowRect == null) {
            int lineH = largeFont.lineHeight;
            shadowRect = new Rect(0, 0, 1, lineH);
        }

        currentItem = actor.sprite;
        currentInfo = currentItem.sprite;

        ByteString.assign(shadowText, lineBreak);
        ByteString.append(shadowText, actor.getStatsData());

        popupWidth = TextLayout.measureLineWidth(shadowText, largeFont);
        // Placed off screen until the next update with the same selection moves it over the
        // player.
        shadowRect.setBounds(-30, -30, popupWidth, largeFont.lineHeight);

        currentId = actor.side;
        visibleTicks = 40;
    }

}
