/*
 * Tracks work submitted through TrackedExecutor and tells listeners when tracked work starts and
 * when all of it has finished. Each submit adds the task's Future to a shared list and queues the
 * watcher on a single-thread executor. The watcher sets running, waits on the futures oldest first
 * until the list is empty, then clears the flag. Each change is reported to the listeners on a
 * separate single-thread notify executor.
 */
package com.solbenix.androidutil;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** enable an executor to notify when a one or many submitted items are done */
public class ObservableExecutorManager {

  /**
   * Filled by TrackedExecutor.submit and drained by the watcher; both change it only while holding
   * its lock.
   */
  private final ArrayList<Future<?>> futures = new ArrayList<>();
  private boolean running = false;
  /**
   * A copy-on-write list lets listeners be added or removed while a notification is iterating over
   * them.
   */
  private final List<Callback<Boolean>> listeners = new CopyOnWriteArrayList<>();

  /** Submits work to an executor and lets the manager track it until it is done */
  public static class TrackedExecutor {

    private final ExecutorService executor;
    private final ObservableExecutorManager manager;

    public TrackedExecutor(ObservableExecutorManager manager, ExecutorService executorService) {
      this.executor = executorService;
      this.manager = manager;
    }

    public Future<?> submit(Runnable runnable) {
      Future<?> future = executor.submit(runnable);
      synchronized (manager.futures) {
        Log.d("ObsrvblExctrMgr", "adding future");
        manager.futures.add(future);
        // Every submit queues one more watcher run. The single watcher thread runs them one at a
        // time, and a run that finds the list already empty still reports true and then false.
        manager.watcherExecutor.submit(manager.watcher);
        return future;
      }
    }
  }

  /** anything that needs to know operation is complete, or running status. */
  public void addListener(Callback<Boolean> listener) {
    listeners.add(listener);
  }

  public boolean isRunning() {
    return running;
  }

  private ExecutorService watcherExecutor =
      Executors.newSingleThreadExecutor(); // executes service watching

  public void removeListener(Callback<Boolean> listener) {
    listeners.remove(listener);
  }

  private void notifyListeners() {
    notifyExecutor.submit(
        () -> {
          for (Callback<Boolean> listener : listeners) {
            // The lambda reads running when it runs on the notify thread, so a listener may see a
            // later value than the one that queued the notification.
            listener.call(running);
          }
        });
  }

  private ExecutorService notifyExecutor = Executors.newSingleThreadExecutor();

  /** runs on the watcher executor and waits for every tracked future to finish */
  private Runnable watcher =
      () -> {
        // Inside a lambda, hashCode() belongs to the enclosing manager, so the logs identify which
        // manager is watching.
        int hashCode = hashCode();
        Log.d("ObsrvblExctrMgr", hashCode + " serviceWatcher start " + running);
        if (running) {
          Log.d("ObsrvblExctrMgr", hashCode + " serviceWatcher returning");
          notifyListeners();
          return;
        }
        running = true;
        notifyListeners(); // running = true
        try {

          String log = hashCode + " futures remaining " + futures.size();
          while (true) {
            Log.d("ObsrvblExctrMgr", log);

            if (futures.size() > 0) {
              Future<?> oldest = null;
              synchronized (futures) {
                oldest = futures.get(0);
                futures.remove(0);
              }
              // Blocks until the oldest task ends, so a slow early task delays noticing later ones
              // even if they are already done.
              oldest.get();
            } else {

              break;
            }
            log = hashCode + " futures remaining " + futures.size();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (ExecutionException e) {
          e.printStackTrace();
        }
        // A failed or interrupted wait also ends the loop here. Futures still in the list stay
        // there for a later watcher run.
        running = false;
        Log.d("ObsrvblExctrMgr", hashCode + " serviceWatcher done " + running);
        notifyListeners(); // running = false;
      };
}
