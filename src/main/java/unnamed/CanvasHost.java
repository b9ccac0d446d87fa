/*
 * Mirrors the display calls of an MIDP Canvas and its Displayable base, namely key mapping,
 * repainting, full-screen mode, commands, title and size, plus setScreen for a GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

public interface CanvasHost {
    void setScreen(GameScreen screen);

    int getGameAction(int code);

    String getKeyName(int code);

    void setFullScreenMode(boolean on);

    void repaint();

    void serviceRepaints();

    boolean hasPointerEvents();

    void setCommandListener(CommandListener listener);

    void setTitle(String title);

    int getWidth();

    int getHeight();

    boolean isShown();
}
