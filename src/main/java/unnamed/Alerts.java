package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Popup notifications (new chat message, server question) shown one at a time over the current screen;
 * "View" runs the popup's action, "Close" drops it, and the next queued one is shown.
 */
final class Alerts implements CommandListener {
    private static final Vector queue = new Vector();
    private static final Alerts listener = new Alerts();
    private static final Command viewCommand = new MenuCommand("View", Command.OK, 1);
    private static final Command closeCommand = new MenuCommand("Close", Command.BACK, 2);
    private static Object[] shown;

    /** Shows the popup, or queues it behind the one that is up; an action has at most one popup. */
    static synchronized void show(String text, Image icon, AlertAction onOpen) {
        dismiss(onOpen);
        queue.addElement(new Object[] {text, icon, onOpen});
        if (shown == null) {
            next();
        }
    }

    /** Removes the popup of that action, shown or queued. */
    static synchronized void dismiss(AlertAction action) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (((Object[]) queue.elementAt(i))[2] == action) {
                queue.removeElementAt(i);
            }
        }
        if (shown != null && shown[2] == action) {
            shown = null;
            Screen.manager.currentScreen.dismissModalBox();
            next();
        }
    }

    private static void next() {
        Screen screen = Screen.manager.currentScreen;
        if (queue.isEmpty() || screen == null) {
            return;
        }
        shown = (Object[]) queue.elementAt(0);
        queue.removeElementAt(0);
        Vector commands = new Vector();
        commands.addElement(viewCommand);
        commands.addElement(closeCommand);
        screen.showChoiceBox((String) shown[0], listener, commands, 0);
    }

    public final void commandAction(Command command, Displayable d) {
        Object[] popup;
        synchronized (Alerts.class) {
            popup = shown;
            shown = null;
            Screen.manager.currentScreen.dismissModalBox();
        }
        if (popup != null && command == viewCommand) {
            ((AlertAction) popup[2]).onAlertOpened();
        }
        synchronized (Alerts.class) {
            if (shown == null) {
                next();
            }
        }
    }
}
