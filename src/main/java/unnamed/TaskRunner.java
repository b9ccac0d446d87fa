/*
 * Runs queued Runnable tasks one at a time on its own thread, oldest first. It waits on the
 * queue's monitor while the queue is empty, then takes tasks out under the lock but runs them
 * outside it. A task's exception is logged with the task and the loop goes on.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class TaskRunner extends Thread
{
  private Vector queue = new Vector();
  public final void run() {
    while (true) {
      
    	synchronized (queue) {
    		if (queue.isEmpty()) {
    			try { queue.wait(); }
    			catch (Exception e)
    		{
    		}
    		}}
      Runnable task;
      while (true) { synchronized (queue) {
        if (queue.isEmpty()) {
          break;
        }
        task = (Runnable)queue.elementAt(0);
        queue.removeElementAt(0);
      }
      if (task != null) {
        try { task.run(); }
        catch (Exception e)
        {
          MORANGE.log(new StringBuffer().append("TEL: ").append(e).append(" ").append(task).toString());
        }
      }
    }
  }
}
}
