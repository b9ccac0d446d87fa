/*
 * Runs queued tasks one at a time on its own thread, which starts as soon as the object is built.
 * enqueueTask appends a key and value pair and wakes the thread; unless forced, a pair that is
 * already waiting is not added twice. The thread sleeps while the queue is empty, then takes tasks
 * from the front in order. Each task runs outside the lock, so a task can enqueue more work.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class TaskQueueThread extends Thread {
    private Vector taskQueue;
    private Binding currentTask;

    public TaskQueueThread() {
        taskQueue = new Vector();
        start();
    }

    public final void enqueue(QueuedTask key, Object value) {
        enqueueTask(key, value, false);
    }

    private boolean containsTask(QueuedTask key, Object value) {
        synchronized (taskQueue) {
            for (int i = 0; i < taskQueue.size(); ++i) {
                Binding b = (Binding)taskQueue.elementAt(i);
                if (b.matches(key, value)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void enqueueTask(QueuedTask key, Object value, boolean force) {
        synchronized (taskQueue) {
            // Duplicates are judged with Binding.matches against tasks still waiting; the task
            // currently running is not checked.
            if (force || !containsTask(key, value)) {
                taskQueue.addElement(new Binding(key, value));
                taskQueue.notifyAll();
            }
        }
    }

    public final void run() {
        while (true) {
            synchronized (taskQueue) {
                if (taskQueue.isEmpty()) {
                    try { taskQueue.wait(); } catch (Exception e) {}
                }
            }

            while (true) {
                synchronized (taskQueue) {
                    if (taskQueue.isEmpty()) break;
                    currentTask = (Binding)taskQueue.elementAt(0);
                    taskQueue.removeElementAt(0);
                }
                if (currentTask != null && currentTask.key != null) {
                    try {
                        currentTask.key.runTask(this, currentTask.value);
                    } catch (Exception e) {
                        MORANGE.log("TTM: "+e+" "+currentTask.key);
                    }                    
                    synchronized (taskQueue) {
                        currentTask = null;
                    }
                }
            }
        }
    }
}
