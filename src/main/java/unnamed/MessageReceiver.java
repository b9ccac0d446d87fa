/*
 * Runs a background read loop over a ConnectionManager and turns each packet into calls to
 * registered handlers. Control packets handle kicks and server-address updates. Data packets are
 * routed by command number to a PacketListener, which first parses the body and then processes it;
 * command 18 instead carries system elements for ElementHandlers, with built-in instructions as
 * the fallback. After every dispatched packet, the connection's remaining input is skipped.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class MessageReceiver
implements Runnable {
    private ConnectionManager connection;
    /**
     * Maps a command number, as an Integer, to its PacketListener; commands 256 to 512 bypass this
     * table.
     */
    private Hashtable packetProcessors;
    /**
     * Mixed keys: String ids from addNamedHandler, which are used once, and Byte element types
     * from addHandler, which stay registered.
     */
    private Hashtable namedHandlers;
    /**
     * Volatile so that a stop called from another thread is seen by the read loop.
     */
    public volatile boolean running;
    private ReceiverLock lock;

    public MessageReceiver(ConnectionManager connection) {
        this.connection = connection;
        this.packetProcessors = new Hashtable();
        this.namedHandlers = new Hashtable();
        this.running = false;
        this.lock = new ReceiverLock();
    }

    public final void addNamedHandler(String n, ElementHandler h) {
        this.namedHandlers.put(n, h);
    }

    public final void addHandler(byte n, ElementHandler h) {
        this.namedHandlers.put(new Byte(n), h);
    }

    public final void addPacketProcessor(int n, PacketListener h) {
        this.packetProcessors.put(new Integer(n), h);
    }

    public final void stop() {
        this.running = false;
        this.lock.onStop();
    }

    public final void start() {
        // running is set before the thread starts, so the loop's first check does not exit at
        // once.
        this.running = true;
        new Thread(this).start();
        this.lock.onStart();
    }

    public final void run() {
        while (this.running) {
            try {
                // dispatch ignores a null packet; each pass then waits 400 ms before reading
                // again.
                this.dispatch(this.connection.readPacket());
            }
            catch (IOException e) {
                MORANGE.log(new StringBuffer().append("RCV: ").append(e).toString());
                // An error after stop ends the thread quietly; otherwise the connection is dropped
                // and the loop ends.
                if (!this.running) return;
                this.connection.disconnect();
                return;
            }
            try {
                Thread.sleep(400);
            }
            catch (Exception e) {}
        }
    }

    private void dispatchControl(PacketRecord packet) throws IOException {
        switch (packet.getKind()) {
            case 5: {
                this.handleKick(packet);
                break;
            }
            case 29: {
                try {
                    InputStream stream = packet.stream;
                    byte[] bytes = StreamUtil.readBytes(stream);
                    String servers = StringUtil.fromBytes(bytes);
                    MORANGE.log(new StringBuffer().append("SGS: ").append(servers).toString());
                    // The payload is a semicolon-separated list of three addresses, so "a;b;c"
                    // stores a, b and c. Empty entries leave the stored value unchanged, and any
                    // exception is only logged.
                    Tokenizer tokens = new Tokenizer(servers, ";");
                    String internet = tokens.nextToken();
                    String wap = tokens.nextToken();
                    String apiCenter = tokens.nextToken();
                    if (!StringUtil.isEmpty(internet)) {
                        ConfigStore.put("SINTERNET", internet);
                    }
                    if (!StringUtil.isEmpty(wap)) {
                        ConfigStore.put("SWAP", wap);
                    }
                    if (!StringUtil.isEmpty(apiCenter)) {
                        ConfigStore.put("SAPICENTER", apiCenter);
                    }
                }
                catch (Exception e) {
                    MORANGE.log(new StringBuffer().append("SGS: ").append(e).toString());
                }
            }
            // Kind 29 runs on into this empty case, so nothing more happens; other kinds are
            // ignored.
            case 1: {}
        }
    }

    private void dispatch(PacketRecord packet) throws IOException {
        if (packet == null) {
            return;
        }
        // The trace is "Q" for kind 1, otherwise the command in hex, for example T=1c for command
        // 28.
        String trace = packet.getKind() == 1 ? "Q" : new StringBuffer().append("T=").append(Integer.toString(packet.getInt((byte)0), 16)).toString();
        MORANGE.log(trace);
        if (packet.isControl()) {
            this.dispatchControl(packet);
        } else {
            this.dispatchData(packet);
        }
        this.connection.skipInput();
    }

    private void dispatchData(PacketRecord packet) throws IOException {
        int command = packet.getInt((byte)0);
        Integer commandKey = new Integer(command);
        InputStream stream = packet.stream;
        String key = packet.getString((byte)0);
        // Command 18 is parsed here as a SystemCodec rather than through the processor table;
        // failures are logged and the packet is dropped.
        if (commandKey.intValue() == 18) {
            try {
                SystemCodec element = new SystemCodec();
                element = (SystemCodec)element.readValue(stream);
                this.deliverSession(key, element);
            }
            catch (Exception e) {
                MORANGE.log(new StringBuffer().append("RCV.DP.SI: ").append(e).toString());
            }
            return;
        }
        // Any command from 256 through 512 goes to the default GroupChatManager, even if a
        // processor is registered for it.
        PacketListener processor = command >= 256 && command <= 512 ? GroupChatManager.getDefault() : (PacketListener)this.packetProcessors.get(commandKey);
        if (processor == null) {
            MORANGE.log(new StringBuffer().append("RCV.DP.NPFT ").append(Integer.toString(commandKey.intValue(), 16)).append(".").toString());
            return;
        }
        this.processPacket(command, key, stream, processor);
    }

    private void processPacket(int command, String key, InputStream stream, PacketListener processor) throws IOException {
        Object msg = null;
        try {
            msg = processor.parse(command, stream);
        }
        catch (IOException e) {
            msg = ServiceMessage.BLANK;
            MORANGE.log(new StringBuffer().append("RCV.PP1: ").append(e).toString());
            this.connection.skipInput();
        }
        catch (Error e) {
            msg = ServiceMessage.EMPTY;
            MORANGE.log(new StringBuffer().append("RCV.PP2: ").append(e).toString());
            this.connection.skipInput();
        }
        catch (Exception e) {
            msg = null;
            MORANGE.log(new StringBuffer().append("RCV.PP3: ").append(e).toString());
            this.connection.skipInput();
        }
        if (msg == null) {
            MORANGE.log("RCV.DP.PNP");
            return;
        }
        processor.process(key, (ServiceMessage)msg, command);
    }

    private void deliverSession(String key, SystemCodec element) {
        byte elementType = element.type;
        // Elements of type 0 are logged and dropped.
        if (elementType == 0) {
            MORANGE.log("DSIP.SP");
            return;
        }
        ElementHandler handler = null;
        if (!StringUtil.isEmpty(key)) {
            // A handler registered under this key is removed as it is taken, so it runs for one
            // reply only; an empty key skips this lookup.
            handler = (ElementHandler)this.namedHandlers.remove(key);
        }
        if (handler == null) {
            // Otherwise the handler for the element type is used, and it stays registered.
            handler = (ElementHandler)this.namedHandlers.get(new Byte(elementType));
        }
        if (handler == null) {
            boolean handled = this.handleSystemInstruction(element);
            if (!handled) {
                MORANGE.log(new StringBuffer().append("DSI: NPFA ").append(elementType).append(".").toString());
            }
            return;
        }
        handler.handle(element);
    }

    private void handleKick(PacketRecord packet) throws IOException {
        // Without a packet, the kick type defaults to 1, the logged-in-elsewhere case.
        int kickType = packet == null ? 1 : StreamUtil.readInt(packet.stream);
        if (kickType == 1) {
            MORANGE.log("KOBAL");
            Screen.manager.getCurrent().goForward();
            // The connection is stopped, not just disconnected, before the message is shown.
            this.connection.stop();
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Your account is logged in from another place."), (byte)1);
        } else if (kickType == 2) {
            MORANGE.log("KOBSM");
            // Counts down for five minutes, then logs in again if the menu is still shown
            Thread kick = new Thread(){
                private final MessageReceiver receiver;

                public final void run() {
                    Screen.manager.getCurrent().goForward();
                    MessageReceiver.getConnection(this.receiver).stop();
                    String prompt = Localizer.translate("System is under maintenance. Will automatically login again soon.");
                    ModalBox progress = Screen.manager.getCurrent().showMessageBox(prompt, 2);
                    // 300000 ms is the five-minute wait; the loop also ends early once the modal
                    // box is closed.
                    int duration = 300000;
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < duration && Screen.manager.getCurrent().modalBox != null) {
                        // Seconds remaining, truncated: 12.5 s into the wait gives (300000 -
                        // 12500) / 1000 = 287.
                        int secondsLeft = (int)((duration - (long)(int)(System.currentTimeMillis() - start)) / 1000);
                        if (progress != null) {
                            progress.setText(new StringBuffer().append(Localizer.translate("System is under maintenance. Will automatically login again soon.")).append(" (").append(secondsLeft).append(")").toString());
                        }
                        try {
                            Thread.sleep(1000);
                            continue;
                        }
                        catch (Exception e) {
                        }
                    }
                    // Logs in again only if the box is still open, which means the full wait
                    // elapsed without it being dismissed.
                    if (Screen.manager.getCurrent().modalBox != null) {
                        Screen.manager.getCurrent().closeModalBox();
                        MORANGE.instance.loginStored(true);
                    }
                }
                {
                    // The instance initializer captures the outer receiver so that run can reach
                    // its connection through getConnection.
                    this.receiver = MessageReceiver.this;
                }
            };
            kick.start();
        } else {
            // Any other kick type only disconnects.
            this.connection.disconnect();
        }
    }

    /**
     * Returns true for the three instruction types it knows (11, 14 and 18) and false for others.
     * A missing or wrongly typed first child is caught, and that also gives false.
     */
    private boolean handleSystemInstruction(SystemCodec element) {
        byte type;
        try {
            type = element.type;
            if (type == 11) {
                byte flags = ((Byte)element.children.elementAt(0)).byteValue();
                // Bit 1 turns off sending client info; the other bits are ignored.
                if ((flags & 1) != 0) {
                    MORANGE.instance.sendClientInfo = false;
                }
                return true;
            }
            if (type == 14) {
                Byte param = (Byte)element.children.elementAt(0);
                // A first child equal to 1 clears and refreshes the home data before the
                // reconnect; any other value only reconnects.
                boolean clearPages = 1 == param;
                if (clearPages) {
                    HomeScreen.clearCache();
                    HomeScreen.refreshData();
                }
                Thread reconnector = new Thread(){

                    public final void run() {
                        // The credentials are read before logout and then used to log straight
                        // back in, all on a separate thread.
                        String username = MORANGE.instance.username;
                        String password = MORANGE.instance.password;
                        MORANGE.instance.logout();
                        MORANGE.instance.login(username, password, true);
                    }
                };
                reconnector.start();
                return true;
            }
            if (type != 18) return false;
            // Flag bits are tested independently: 0x13 fetches requests and friends and then shuts
            // the app down, while 0x02 only fetches friends.
            int flags = ((Integer)element.children.elementAt(0)).intValue();
            if ((flags & 1) != 0) {
                FriendManager.getInstance().fetchRequests();
            }
            if ((flags & 2) != 0) {
                FriendManager.getInstance().fetchFriends();
            }
            if ((flags & 0x10) == 0) return true;
            MORANGE.instance.destroyApp(true);
            return true;
        }
        catch (Exception e) {
            MORANGE.log(new StringBuffer().append("R.PSI: ").append(e).toString());
            return false;
        }
    }

    /**
     * Static accessor that the anonymous kick thread uses to reach this receiver's connection.
     */
    public static ConnectionManager getConnection(MessageReceiver receiver) {
        return receiver.connection;
    }
}
