/*
 * Shows one line of banner text near the bottom of the screen and triggers a refresh whenever the
 * text changes. showFor sets the text and schedules a task on the shared timer that clears it
 * after the delay. paint draws nothing while no message is set.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBanner {
    private static String message;

    private MessageBanner() {
    }

    public static void setMessage(String message) {
        MessageBanner.message = message;
        Screen.manager.refresh();
    }

    /**
     * When the scheduled clear fires, it removes whatever message is current at that moment.
     */
    public static void showFor(String message, long delay) {
        MessageBanner.setMessage(message);
        TimerTask timerTask = new TimerTask(){

            public final void run() {
                MessageBanner.clearMessage();
            }
        };
        MORANGE.instance.timer.schedule(timerTask, delay);
    }

    public static void clearMessage() {
        message = null;
        Screen.manager.refresh();
    }

    public static void paint(Graphics g) {
        String text = message;
        if (text == null) {
            message = null;
            return;
        }
        Image bg = Icons.bgImage;
        int bgHeight = Icons.unit * 2;
        Screen currentScreen = Screen.manager.currentScreen;
        int reserved = GameScreen.getBottomBarHeight() + SearchBox.getHeight() + (currentScreen == null ? 0 : currentScreen.getExtraHeight());
        // The banner is two units tall and sits directly above the reserved area; with
        // screenHeight 320, reserved 60 and unit 16, it spans rows 228 to 259 and the text starts
        // at row 236.
        int yPos = Screen.screenHeight - reserved - bgHeight;
        int textY = yPos + (bgHeight - Icons.unit) / 2;
        // The background image is drawn once per row, each copy shifted down by one pixel, to fill
        // the banner's height.
        for (int i = yPos; i < yPos + bgHeight; ++i) {
            g.drawImage(bg, 0, i, 0);
        }
        g.setColor(0xFFFFFF);
        g.setFont(Icons.font);
        int x = (Screen.screenWidth - Icons.font.stringWidth(text)) / 2;
        // Text wider than the screen would give a negative x, so it is clamped to start at the
        // left edge.
        x = Math.max(x, 0);
        g.drawString(text, x, textY + Icons.textOffset, 0);
    }
}
