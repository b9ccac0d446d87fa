/*
 * A background thread that tracks chat screens reporting typing and redraws the screen manager
 * whenever the current screen joins or leaves the list. add and remove change the list under its
 * lock and notify the thread. run sleeps while the list is empty, then rechecks every second,
 * dropping screens whose isTyping is false until none remain.
 */
package unnamed;

import java.util.Vector;

public final class TypingTicker extends Thread {
    private Vector items;

    public TypingTicker()
    {
        items = new Vector();
    }

    public final void add(ChatScreen item) {
        synchronized (items) {
            if (!items.contains(item)) {
                items.addElement(item);
                if (item.isCurrent()) { Screen.manager.refresh();
                }
            }
            // Wakes run whether or not the list changed.
            items.notifyAll();
        }
    }

    public final void remove(ChatScreen item) {
        synchronized (items) {
            if ((items.removeElement(item)) && 
                (item.isCurrent())) { Screen.manager.refresh(); }
            items.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            synchronized (items) {
                if (items.isEmpty()) {
                    try {
                        items.wait();
                    } catch (Exception e) {}
                }
            }
            while (true) {
                synchronized (items) {
                    // drop screens that are no longer typing
                    for (int i = 0; i < items.size(); i++) {
                        ChatScreen item;
                        if (!(item = (ChatScreen) items.elementAt(i)).isTyping()) {
                            // The i-- keeps the loop on the element that shifted down into this
                            // index.
                            items.removeElementAt(i--);
                            if (item.isCurrent()) { Screen.manager.refresh();
                            }
                        }
                    }
                    if (items.isEmpty()) {
                        break;
                    }
                    try {
                        // Waiting releases the lock so that add and remove can run, and their
                        // notifyAll ends the wait early.
                        items.wait(1000L);
                    } catch (Exception e) {}
                }
            }
        }
    }
}
