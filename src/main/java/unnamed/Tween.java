package unnamed;

/**
 * Script animation ("view.startAnimation"): on its own thread, hands the target
 * a value going from one number to another over a duration, one per frame.
 * Easing: 1 ease in, 2 ease out, 3 ease in and out, anything else linear.
 */
public final class Tween implements Runnable {
	private static final int FRAME_MS = 40;

	private final EventHandler target;
	private final byte easing;
	private final int duration;
	private int from;
	private int to;

	public Tween(EventHandler target, byte easing, int durationMs) {
		this.target = target;
		this.easing = easing;
		this.duration = Math.max(0, durationMs);
	}

	public void animate(int from, int to) {
		this.from = from;
		this.to = to;
		new Thread(this).start();
	}

	public void run() {
		long start = System.currentTimeMillis();
		int elapsed;
		while ((elapsed = (int) (System.currentTimeMillis() - start)) < duration) {
			target.handleEvent(from + (int) ((long) (to - from) * ease(elapsed) / duration), this);
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		target.handleEvent(to, this);
	}

	// eased progress in 0..duration for an elapsed time t in 0..duration
	private int ease(int t) {
		long d = duration;
		switch (easing) {
		case 1:
			return (int) (t * (long) t / d);
		case 2:
			return (int) (d - (d - t) * (d - t) / d);
		case 3:
			if (2 * t < d)
				return (int) (2 * (long) t * t / d);
			return (int) (d - 2 * (d - t) * (d - t) / d);
		default:
			return t;
		}
	}
}
