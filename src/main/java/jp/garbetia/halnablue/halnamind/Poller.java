package jp.garbetia.halnablue.halnamind;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple polling utility that periodically evaluates a Condition and invokes a
 * callback on the UI thread when the condition is satisfied or when the maximum
 * number of attempts is reached.
 */
public class Poller {
	/**
	 * Poller uses a Timer to evaluate its Condition periodically and calls onFinished
	 * on the main thread when the condition is met or the retry count expires.
	 *
	 * @param onFinished callback to run when polling completes (executed on main thread)
	 */
	public Poller(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	/**
	 * Condition interface that should be implemented by callers to describe when polling should stop.
	 */
	public interface Condition {
		/**
		 * Return true when the desired condition is satisfied and polling should stop.
		 * @return true when checking should stop
		 */
		boolean isReady();
	}
	private Runnable onFinished;
	private Timer timer;

	/**
	 * Start polling with default parameters: interval 200ms and maxRetryCount 10.
	 *
	 * @param condition condition evaluated periodically
	 */
	public void start(Condition condition) {
		startPolling(condition, 200, 10);
	}

	/**
	 * Start polling using the supplied interval and maximum retry count.
	 *
	 * @param condition         condition evaluated periodically
	 * @param intervalMillisec  interval between checks in milliseconds
	 * @param maxRetryCount     maximum number of checks before stopping (including initial check)
	 */
	public void startPolling(final Condition condition, int intervalMillisec, final int maxRetryCount) {
		// A daemon timer thread does not keep the process alive if polling never finishes.
		timer = new Timer(true);
		// The Handler binds to the Looper of the calling thread. Call start from the main thread,
		// and onFinished then runs there.
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {
			int retryCount = maxRetryCount;
			@Override
			public void run() {
				// The first check runs immediately. With the defaults, checks fall at 0, 200, …,
				// 1800 ms: ten in all. onFinished runs whether the condition was met or the
				// retries ran out.
				if (condition.isReady() || --retryCount <= 0) {
					handler.post(onFinished);
					timer.cancel();
					timer = null;
				}
			}
		}, 0, intervalMillisec);
	}
}
