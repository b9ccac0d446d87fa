package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File-transfer service (friend-to-friend offers and chunks relayed by the server), command {@link #COMMAND}.
 * Wire: u8 type, u8 0, fields in list order (Integer i32, String u16 length + UTF-8, byte[] u32 length, Byte u8).
 * Client to server: 1 offer {friendId, transferKey, fileName, size, thumbnail}; 2 offer answer {transferId, Byte 1 accept/2 reject};
 * 3 chunk {friendId, transferId, fileSize, offset, data} (keyed, answered by 3); 4 chunk request {friendId, transferId, offset, length}
 * (keyed, answered by 4); 5 cancel {transferId}.
 * Server to client: 1 offer {i32 friendId, transferId, fileName, i32 size, thumbnail}; 2 answer to our offer {transferKey, u8 status, text, transferId};
 * 3 chunk result {u8 result}; 4 chunk {u8 signal, data}; 6 unfinished outgoing {i32 friendId, transferKey, transferId, i32 offset};
 * 7 unfinished incoming {i32 friendId, transferId, fileName, i32 size}; 8 friend resumes {transferKey, transferId, i32 offset}.
 */
public final class FileTransferService implements PacketListener {
    public static final int COMMAND = 0x11;
    private static FileTransferService instance;
    /** transferKey ("url|size|mtime") -> FileTransfer whose offer awaits the answer */
    public Hashtable pendingOffers = new Hashtable();
    /** transfer id -> FileTransfer being sent */
    public Hashtable activeTransfers = new Hashtable();
    /** transfer id -> FileReceiver being received */
    public Hashtable transfers = new Hashtable();

    private FileTransferService() {
        instance = this;
        MORANGE.instance.connection.receiver.addPacketProcessor(COMMAND, this);
    }

    public static synchronized FileTransferService getInstance() {
        if (instance == null) {
            new FileTransferService();
        }
        return instance;
    }

    private static void post(byte type, Vector args, Object waiter) {
        MORANGE.instance.connection.sendCommand(waiter == null ? null : StreamUtil.newId(), COMMAND, 0, new Codec().set(type, args), waiter);
    }

    /** Sender requests (1 offer, 3 chunk); the chunk answer sets waiter.result and wakes waiter.lock. */
    public static void send(byte type, Vector args, FileTransfer waiter) {
        post(type, args, waiter);
    }

    /** Receiver requests (2 offer answer, 4 chunk request); the chunk answer sets waiter.chunk/result and wakes waiter.lock. */
    public static void dispatch(byte type, Vector args, FileReceiver waiter) {
        post(type, args, waiter);
    }

    /** Picks a file and offers it to the friend. */
    public static void pickAndOfferFile(Friend friend) {
        FileSupport.get().pickFileToSend(new FileTransfer(friend), null, 0);
    }

    private static void sendCancel(String transferId) {
        Vector args = new Vector();
        args.addElement(transferId);
        post((byte) 5, args, null);
    }

    /** The outgoing transfer is stopped. */
    public static void cancel(String transferId) {
        getInstance().activeTransfers.remove(StringUtil.orEmpty(transferId));
        sendCancel(transferId);
    }

    /** The incoming transfer is stopped. */
    public final void unregister(String transferId) {
        this.transfers.remove(StringUtil.orEmpty(transferId));
        sendCancel(transferId);
    }

    /** Link lost: tell every running transfer. */
    public final void onDisconnect() {
        Enumeration e = this.activeTransfers.elements();
        while (e.hasMoreElements()) {
            ((TransferEvents) e.nextElement()).onDisconnect();
        }
        e = this.transfers.elements();
        while (e.hasMoreElements()) {
            ((TransferEvents) e.nextElement()).onDisconnect();
        }
    }

    public final ServiceMessage parse(int command, InputStream in) throws IOException {
        return new Codec().readFrom(in);
    }

    public final void process(String key, ServiceMessage record, int command) {
        if (!StreamUtil.isValidResponse(record, Screen.manager.currentScreen)) {
            return;
        }
        try {
            Vector v = record.children;
            switch (record.type) {
                case 1:
                case 7: {
                    Friend friend = FriendManager.getInstance().getContactById(((Integer) v.elementAt(0)).intValue());
                    if (friend != null) {
                        FriendManager.getInstance().activateContact(friend.getId(), false, false);
                        new FileReceiver(friend, (String) v.elementAt(1), (String) v.elementAt(2), ((Integer) v.elementAt(3)).intValue(),
                                record.type == 1 ? (byte[]) v.elementAt(4) : null, record.type == 7);
                    }
                    break;
                }
                case 2: {
                    FileTransfer transfer = (FileTransfer) this.pendingOffers.remove(v.elementAt(0));
                    if (transfer != null) {
                        transfer.handleResponse(((Byte) v.elementAt(1)).byteValue(), (String) v.elementAt(2), (String) v.elementAt(3));
                    }
                    break;
                }
                case 3: {
                    FileTransfer transfer = (FileTransfer) MORANGE.instance.connection.takeAttribute(key);
                    if (transfer != null) {
                        synchronized (transfer.lock) {
                            transfer.result = ((Byte) v.elementAt(0)).byteValue();
                            transfer.lock.notifyAll();
                        }
                    }
                    break;
                }
                case 4: {
                    FileReceiver receiver = (FileReceiver) MORANGE.instance.connection.takeAttribute(key);
                    if (receiver != null) {
                        synchronized (receiver.lock) {
                            receiver.result = ((Byte) v.elementAt(0)).byteValue();
                            receiver.chunk = (byte[]) v.elementAt(1);
                            receiver.lock.notifyAll();
                        }
                    }
                    break;
                }
                case 6: {
                    Friend friend = FriendManager.getInstance().getContactById(((Integer) v.elementAt(0)).intValue());
                    if (friend != null) {
                        FileTransfer transfer = new FileTransfer(friend);
                        transfer.offerFile((String) v.elementAt(1), (String) v.elementAt(2), ((Integer) v.elementAt(3)).intValue());
                        this.activeTransfers.put(v.elementAt(2), transfer);
                    }
                    break;
                }
                case 8: {
                    FileTransfer transfer = (FileTransfer) this.activeTransfers.get(v.elementAt(1));
                    if (transfer != null) {
                        transfer.resumeFrom((String) v.elementAt(0), (String) v.elementAt(1), ((Integer) v.elementAt(2)).intValue());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            MORANGE.log("FT.P: " + e);
        }
    }

    /** Codec of the file-transfer packets. */
    private static final class Codec extends ServiceMessage {
        public final ServiceMessage readFrom(InputStream in) throws IOException {
            this.type = (byte) in.read();
            in = StreamUtil.openBlock(in);
            this.children = new Vector();
            switch (this.type) {
                case 1:
                    this.children.addElement(new Integer(StreamUtil.readInt(in)));
                    this.children.addElement(readString(in));
                    this.children.addElement(readString(in));
                    this.children.addElement(new Integer(StreamUtil.readInt(in)));
                    this.children.addElement(StreamUtil.readLongBytes(in));
                    break;
                case 2:
                    this.children.addElement(readString(in));
                    this.children.addElement(new Byte((byte) in.read()));
                    this.children.addElement(readString(in));
                    this.children.addElement(readString(in));
                    break;
                case 3:
                    this.children.addElement(new Byte((byte) in.read()));
                    break;
                case 4:
                    this.children.addElement(new Byte((byte) in.read()));
                    this.children.addElement(StreamUtil.readLongBytes(in));
                    break;
                case 6:
                case 7:
                    this.children.addElement(new Integer(StreamUtil.readInt(in)));
                    this.children.addElement(readString(in));
                    this.children.addElement(readString(in));
                    this.children.addElement(new Integer(StreamUtil.readInt(in)));
                    break;
                case 8:
                    this.children.addElement(readString(in));
                    this.children.addElement(readString(in));
                    this.children.addElement(new Integer(StreamUtil.readInt(in)));
                    break;
            }
            return this;
        }

        private static String readString(InputStream in) throws IOException {
            return StringUtil.orEmpty(StringUtil.fromBytes(StreamUtil.readBlock(in)));
        }

        public final void writeTo(OutputStream out) throws IOException {
            out.write(this.type);
            out.write(0);
            for (int i = 0; this.items != null && i < this.items.size(); i++) {
                Object value = this.items.elementAt(i);
                if (value instanceof Integer) {
                    StreamUtil.writeInt(out, ((Integer) value).intValue());
                } else if (value instanceof String) {
                    StreamUtil.writeBlock(out, StringUtil.toBytes((String) value));
                } else if (value instanceof byte[]) {
                    StreamUtil.writeLongBlock(out, (byte[]) value);
                } else if (value instanceof Byte) {
                    out.write(((Byte) value).byteValue());
                }
            }
        }
    }
}
