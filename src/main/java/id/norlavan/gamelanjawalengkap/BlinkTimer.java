/*
 * Repeats one task on a handler until stopped. start posts the tick at once, and each tick runs
 * the task and then reposts itself. Runs are therefore half a second plus the task's own time
 * apart.
 */
package id.norlavan.gamelanjawalengkap;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second from start() until stop(), so a view can
 * blink.
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLISECONDS = 500;

	/**
	 * The handler is bound to the looper of the thread that builds the timer, which has to be the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLISECONDS);
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * A second start while running restarts the cycle instead of doubling it.
	 */
	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
