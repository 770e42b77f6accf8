/*
 * Queues runnables posted through runWhenResumed while paused and runs them in posting order on
 * the next onResume; runnables posted otherwise run at once.
 */
package jp.garbetia.halnablue.halnamind;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PausableActivity extends SafActivity {
    private Deque<Runnable> pendingRunnables = new ArrayDeque<Runnable>();
    private boolean paused;

    /**
     * Runs the specified runnable now, or queues it until the activity resumes if paused.
     */
    protected void runWhenResumed(Runnable runnable) {
        if (isPaused()) {
            pendingRunnables.addLast(runnable);
        } else {
            runnable.run();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Runnable runnable;
        // paused is cleared before draining, so a queued runnable that posts more work runs it
        // directly.
        while ((runnable = pendingRunnables.poll()) != null) {
            runnable.run();
        }
    }

    protected boolean isPaused() {
        return paused;
    }
}
