/*
 * Singleton that routes incoming push messages. dispatch takes the first child record and looks up
 * a handler by its key; when the handler's page has items, the work is queued on a TaskQueueThread
 * as a DeferredAction. Otherwise the message either shows a push menu or is answered with a type
 * 50 command carrying the key and a flag of 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageDispatcher {
    public static MessageDispatcher instance;

    private static final Byte typeOneFlag = new Byte((byte) 1);

    private TaskQueueThread requestQueue;
    public Hashtable handlers;

    private MessageDispatcher() {
        requestQueue = new TaskQueueThread();
        handlers = new Hashtable();
        instance = this;
    }

    public static synchronized MessageDispatcher getInstance() {
        if (instance == null) {
            new MessageDispatcher();
        }
        return instance;
    }

    public final void dispatch(WebCodec msg) throws IOException {
        PushRecord record;
        // A null first record or an empty key ends dispatch without any action.
        if ((record = (PushRecord) msg.children.firstElement()) == null || StringUtil.isEmpty(record.key)) return;

        boolean showPush = false;
        HandlerEntry handler = (HandlerEntry) handlers.get(record.key);

        // A kind 1 record with no handler is shown as a push.
        if (record.kind == 1 && handler == null) {
            showPush = true;
        }

        // A handler whose page has no items is treated like no handler, but without the kind 1
        // push.
        if (handler != null && !((ItemListScreen) handler.form).items.isEmpty()) {
            FormPage form = handler.form;

            /* For type 50 messages, build a ScriptRunner from the payload and
             * give it to DeferredAction to handle it.
             */
            if (msg.type == 50) {
                ScriptRunner script = new ScriptRunner(form, new ByteArrayInputStream(record.payload));
                requestQueue.enqueue(new DeferredAction(script), null);
            } else {
                requestQueue.enqueue(new DeferredAction(form, record.data), null);
            }

            // Kind 3 both queues the work and shows the push; other kinds stop after queuing.
            if (record.kind != 3) {
                return;
            }
            showPush = true;
        }

        if (showPush) {
            ShowHideMenu.show(record.title, record.url);
        } else {
            // For key "k" this sends the vector ["k", 1] as command 50.
            Vector vector = new Vector();
            vector.addElement(record.key);
            vector.addElement(typeOneFlag);
            WebServiceClient.getInstance();
            WebServiceClient.sendCommand(null, (byte) 50, vector, null, 0, null, false);
        }
    }
}
