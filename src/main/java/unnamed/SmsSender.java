package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends SMS for the "SendSMS?" command (to=, sms=, noEdit=1, silent=1, loadUrlInBackground=1, urlAfter=;
 * tab separated) and for the script API phone.sendSMS. Without a recipient the user picks phone contacts;
 * unless noEdit the user edits the text first.
 */
public final class SmsSender {
    private Vector numbers;
    private boolean silent;
    private String urlAfter;
    private boolean background;
    private ScriptRunner script;
    private int respIndex;
    private boolean closeWhenSent;
    private boolean batch;

    public SmsSender() {
    }

    public final void send(String command) {
        Hashtable params = new Hashtable();
        StringUtil.parseParams(command.substring(command.indexOf('?') + 1), params, "\t");
        this.silent = "1".equals(params.get("silent"));
        this.urlAfter = (String) params.get("urlAfter");
        this.background = "1".equals(params.get("loadUrlInBackground"));
        start((String) params.get("to"), StringUtil.orEmpty((String) params.get("sms")),
                !"1".equals(params.get("noEdit")));
    }

    /** Script API: to = recipients (comma separated; empty: pick), msg = text; the result goes to the script. */
    public final void send(ScriptRunner cb, String to, String msg, boolean silent, String urlForResponse, int respIndex,
            boolean batch, boolean closeWhenSent) {
        this.script = cb;
        this.respIndex = respIndex;
        this.silent = silent;
        this.urlAfter = urlForResponse;
        this.background = true;
        this.closeWhenSent = closeWhenSent;
        this.batch = batch;
        start(to, StringUtil.orEmpty(msg), !silent);
    }

    private void start(String to, final String text, final boolean edit) {
        if (StringUtil.isEmpty(to)) {
            PhoneBookScreen.getInstance().selectContacts(new VectorConsumer() {
                public final void accept(Vector contacts) {
                    Vector picked = new Vector();
                    for (int i = 0; i < contacts.size(); i++) {
                        String mobile = ((PhoneContact) contacts.elementAt(i)).getString((byte) 3);
                        if (!StringUtil.isEmpty(mobile)) {
                            picked.addElement(mobile);
                        }
                    }
                    compose(picked, text, edit);
                }
            });
            return;
        }
        Vector list = new Vector();
        int from = 0;
        for (int comma; from <= to.length(); from = comma + 1) {
            if ((comma = to.indexOf(',', from)) < 0) {
                comma = to.length();
            }
            String number = to.substring(from, comma).trim();
            if (number.length() > 0) {
                list.addElement(number);
            }
        }
        compose(list, text, edit);
    }

    private void compose(Vector recipients, String text, boolean edit) {
        this.numbers = recipients;
        if (recipients.isEmpty()) {
            report(0);
            return;
        }
        if (!edit) {
            deliver(text);
            return;
        }
        new ChatTextBox(Localizer.translate("Send SMS"), text, 160).setCallback(new KeyValueSink() {
            public final void put(String edited, Object value) {
                deliver(edited);
            }
        });
    }

    private void deliver(final String text) {
        new Thread() {
            public final void run() {
                int sent = 0;
                SmsProvider transport = SmsSupport.getProvider();
                for (int i = 0; transport != null && i < SmsSender.this.numbers.size(); i++) {
                    if (transport.send((String) SmsSender.this.numbers.elementAt(i), text)) {
                        sent++;
                    }
                }
                if (!SmsSender.this.silent) {
                    Screen.manager.currentScreen.showMessageBox(Localizer.translate(
                            sent == SmsSender.this.numbers.size() ? "Message sent." : "Failed to send message."), 1);
                }
                report(sent);
            }
        }.start();
    }

    private void report(int sent) {
        if (!StringUtil.isEmpty(this.urlAfter)) {
            if (this.background) {
                Controller controller = new Controller();
                controller.background = true;
                controller.load(this.urlAfter, null, controller.currentPage, null, true, true);
            } else {
                ItemListScreen.applyFilter(this.urlAfter);
            }
        }
        if (this.script != null) {
            JsonObject result = new JsonObject();
            result.put("sent", new Integer(sent));
            result.put("total", new Integer(this.numbers == null ? 0 : this.numbers.size()));
            this.script.jumpToEnd();
            this.script.state.position = this.respIndex;
            if (this.batch) {
                this.script.state.objects[0] = result;
            } else {
                this.script.state.strings[0] = result.toString();
            }
            this.script.run();
            if (this.closeWhenSent && this.script.screen instanceof FormPage) {
                ((FormPage) this.script.screen).controller.close(false);
            }
        }
    }
}
