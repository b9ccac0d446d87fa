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
      Runnable localRunnable;
      while (true) { synchronized (queue) {
        if (queue.isEmpty()) {
          break;
        }
        localRunnable = (Runnable)queue.elementAt(0);
        queue.removeElementAt(0);
      }
      if (localRunnable != null) {
        try { localRunnable.run(); }
        catch (Exception localException)
        {
          MORANGE.log(new StringBuffer().append("TEL: ").append(localException).append(" ").append(localRunnable).toString());
        }
      }
    }
  }
}
}
