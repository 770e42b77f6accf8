/*
 * Runs queued Runnables front to back, removing each finished non-blocking task, and stops at the
 * first blocking task.
 */
package jp.garbetia.halnablue.halnamind;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {

  private class Task {
    private Runnable action;
    
    public boolean blocking;
    public boolean done;

    public void run() {
      action.run();
      done = true;
    }

  }

  private List<Task> tasks = new ArrayList<Task>();

  public void runPending() {
    Task task;

    while (tasks.size() > 0) {
      task = tasks.get(0);
      if (task.done) {
        // A blocking task is never removed here, done or not, so each later call stops at it
        // again.
        if (task.blocking) {
          break;
        }
      } else {
        task.run();
        if (task.blocking) {
          break;
        }
      }
      tasks.remove(task);
    }
  }

}
