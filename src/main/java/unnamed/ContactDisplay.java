package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Details of a phone-book entry (name, email, mobile, home, office). An entry built for an invitation
 * carries its "SendSMS?" command (string 6, PhoneContact.setCommand) and offers "Invite", which sends it.
 */
final class ContactDisplay {
    private static final byte[] FIELDS = {2, 1, 3, 4, 5};
    private static final String[] LABELS = {"Name", "Email", "Mobile", "Home", "Office"};

    static void show(PhoneContact contact) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < FIELDS.length; i++) {
            String value = contact.getString(FIELDS[i]);
            if (!StringUtil.isEmpty(value)) {
                text.append(Localizer.translate(LABELS[i])).append(": ").append(value).append('\n');
            }
        }
        final String command = contact.getString((byte) 6);
        final Command invite = new MenuCommand("Invite", Command.OK, 0);
        Vector commands = new Vector();
        if (!StringUtil.isEmpty(command)) {
            commands.addElement(invite);
        }
        commands.addElement(new MenuCommand("OK", Command.BACK, 1));
        Screen.manager.currentScreen.showChoiceBox(text.toString(), new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                Screen.manager.currentScreen.dismissModalBox();
                if (c == invite) {
                    new SmsSender().send(command);
                }
            }
        }, commands, 0);
    }
}
