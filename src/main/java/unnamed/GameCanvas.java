package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The application canvas (MORANGE loads it by name as its CanvasHost): hands
 * painting, keys, pointer events and size changes to the display manager.
 * The other CanvasHost methods are Canvas' own.
 */
public class GameCanvas extends Canvas implements CanvasHost {
	private GameScreen manager;

	public GameCanvas() {
	}

	public void setScreen(GameScreen screen) {
		manager = screen;
		screen.attach(this);
	}

	protected void paint(Graphics g) {
		if (manager != null)
			manager.paint(g);
	}

	protected void keyPressed(int keyCode) {
		if (manager != null)
			manager.keyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		if (manager != null)
			manager.pointerPressed(x, y);
	}

	protected void pointerDragged(int x, int y) {
		if (manager != null)
			manager.pointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y) {
		if (manager != null)
			manager.pointerReleased(x, y);
	}

	protected void sizeChanged(int w, int h) {
		if (manager != null)
			manager.sizeChanged(w, h);
	}

	protected void showNotify() {
		if (manager != null)
			manager.showNotify();
	}
}
