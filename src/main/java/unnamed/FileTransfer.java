/*
 * Runs one outgoing file transfer inside a chat session's history, shown as a RowItem with an
 * actions button and a progress bar. A picked file gets a key of path, size and modification time.
 * The transfer registers under that key in pendingOffers, and an offer goes out as message type 1.
 * handleResponse reacts to the peer's answer: status 1 starts run on a new thread, and status 4
 * marks a re-offer for resume. run reads the file in chunks and sends each as message type 3. It
 * then waits on lock until a reply sets result, or until wakeWaiter or abort clears sending. The
 * command vector is rebuilt at each state change and offered through showCommands. offerFile and
 * resumeFrom pick up unfinished transfers from a byte offset.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileTransfer implements FileCallback, CommandListener, Runnable, TransferEvents {
    public Friend session;
    /**
     * transferKey is the key in pendingOffers. peerId is the key in activeTransfers and is sent
     * with each chunk.
     */
    public String transferKey, fileUrl, fileName;
    public int fileSize;
    public String peerId;
    private RowItem row;
    private ProgressBar progressBar;
    private CommandButton actionsItem;
    private static MenuCommand cmdOpen = new MenuCommand("Open", 1, 1);
    private static MenuCommand cmdResume = new MenuCommand("Resume", 1, 1);
    private static MenuCommand cmdDismiss = new MenuCommand("Dismiss", 1, 1);
    private static MenuCommand cmdStop = new MenuCommand("Stop", 1, 1);
    private static MenuCommand cmdBack = new MenuCommand("Back", 1, 1000);
    /**
     * Menu shown by showCommands. It is always rewritten while holding its own monitor.
     */
    private Vector commands = new Vector();
    private FileEntry pendingFile;
    /**
     * Loop flag for run. It is set at the start of run and cleared by wakeWaiter or by a failing
     * reply.
     */
    private boolean sending = false;
    /**
     * The sending thread waits on lock after each chunk. result holds the reply code that run
     * reads after waking.
     */
    public Object lock = new Object();
    public byte result = 0;
    /**
     * Bytes already delivered. run skips them once and then resets this to 0.
     */
    public int resumeOffset = 0;
    /**
     * Set by response status 4 and consumed by resume, which sends the offer again.
     */
    private boolean resumePending = false;

    /**
     * The row carries this transfer as its data. The actions button and the progress bar start
     * hidden as the row's sub-items.
     */
    public FileTransfer(Friend session) {
        this.session = session;
        this.row = new RowItem(this.session.getContainer().history);
        this.row.setUrl("sleep(0)");
        this.row.addAttributes(256);
        this.row.setIntProperty("xMargin", 0);
        this.row.setImage(Icons.get(Icons.TRANSFER_ICON));
        this.row.setData(this);
        this.row.setTitleColor(52224);
        this.row.wrapText = false;
        Vector subItems;
        this.row.setSubItems((subItems = new Vector()));
        this.actionsItem = new CommandButton(this.session.getContainer().history, Localizer.translate("Actions"));
        this.actionsItem.setVisibleAndRepaint(false, false);
        subItems.addElement(this.actionsItem);
        this.progressBar = new ProgressBar(this.session.getContainer().history);
        this.progressBar.setVisibleAndRepaint(false, false);
        subItems.addElement(this.progressBar);
    }

    public final void showCommands() {
        this.session.getContainer().history.showChoiceBox(this.fileName, this, this.commands, 0);
    }

    public final void cancel() {
        abort(Localizer.translate("Cancelled"));
        FileTransferService.getInstance();
        FileTransferService.cancel(this.peerId);
    }

    /**
     * The progress bar is visible only from the start of the send loop until the loop ends.
     */
    public final boolean isRunning() {
        return this.progressBar.isShown();
    }

    /**
     * Dismiss removes the row and returns at once. Resume starts run again on a new thread.
     */
    public final void commandAction(final Command cmd, final Displayable displayable) {
        if (cmd == cmdDismiss) {
            this.session.getContainer().history.removeItem(this.row);
            return;
        }
        if (cmd == cmdOpen) {
            try {
                InvocationBridge.open(this.fileUrl);
            } catch (Exception e) {
                MORANGE.log("FTSO: " + this.fileUrl + " " + e);
            }
        } else if (cmd == cmdStop) {
            FileTransferService.getInstance();
            FileTransferService.cancel(this.peerId);
            cancel();
            setDismissCommands();
        } else if (cmd == cmdResume) {
            new Thread(this).start();
        }
    }

    /**
     * Clearing sending under lock makes the waiting sender leave its loop after it wakes.
     */
    private void wakeWaiter() {
        synchronized (this.lock) {
            this.sending = false;
            this.lock.notifyAll();
        }
    }

    /**
     * result -1 is the branch in run that leaves the failure status alone. The loop then ends
     * because sending is already false. orEmpty keeps a null key out of the map removals.
     */
    public final void abort(final String msg) {
        this.result = -1;
        wakeWaiter();
        FileTransferService.getInstance().pendingOffers.remove(StringUtil.orEmpty(this.transferKey));
        FileTransferService.getInstance().activeTransfers.remove(StringUtil.orEmpty(this.peerId));
        showStatus(msg, false, true);
    }

    public final void onPick(FileEntry entry) {
    }

    public final byte[] readChunk(final int offset, final int maxLength, final Object lock, final int[] size) {
        return null;
    }

    public final boolean needsTitle() {
        return false;
    }

    private void setFile(final String transferKey, final String peerId, final int resumeOffset) {
        if (StringUtil.isEmpty(transferKey)) {
            return;
        }
        this.peerId = peerId;
        this.transferKey = transferKey;
        // The key has the form "url|size|..."
        final String[] parts = StringUtil.split(this.transferKey, "|");
        this.fileUrl = parts[0];
        this.fileSize = Integer.parseInt(parts[1]);
        this.fileName = StringUtil.getFileName(this.fileUrl);
        this.resumeOffset = resumeOffset;
    }

    /**
     * Re-displays an unfinished outgoing file with Resume first in its menu, highlights the
     * session, and raises an activity notice with the row title.
     */
    public final void offerFile(final String transferKey, final String peerId, final int offset) {
        if (StringUtil.isEmpty(transferKey)) {
            return;
        }
        setFile(transferKey, peerId, offset);
        synchronized (this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(cmdResume);
            this.commands.addElement(cmdStop);
            this.commands.addElement(cmdOpen);
            this.commands.addElement(cmdBack);
        }
        this.row.setTitle(
                Localizer.translate("Unfinished sending") + ": " + this.fileName + " (" + StreamUtil.toKilobytes(this.fileSize) + " " +
                        Localizer.translate("KB") + ")");
        this.actionsItem.setVisible(true);
        this.row.setRightSideText(TimeFormat.formatTime(System.currentTimeMillis()));
        this.session.getContainer().history.addItem(this.row);
        this.session.getContainer().setHighlighted(true);
        this.session.getContainer()
                .notifyActivity(this.session.getLabel(), this.row.getTitle(), true, true);
        postUpdate();
    }

    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * The offer is registered before it is sent so that the reply can find it by key. The
     * arguments go in the order session id, key, name, size, thumbnail. A missing thumbnail
     * becomes a zero-length array. pendingFile must already be set.
     */
    private void sendOffer() {
        FileTransferService.getInstance().pendingOffers.put(this.transferKey, this);
        final Vector args = new Vector();
        args.addElement(new Integer(this.session.getId()));
        args.addElement(this.transferKey);
        args.addElement(this.fileName);
        args.addElement(new Integer(this.pendingFile.size));
        args.addElement(this.pendingFile.thumbnailBytes == null ? EMPTY_BYTES : this.pendingFile.thumbnailBytes);
        FileTransferService.send((byte) 1, args, null);
    }

    /**
     * The key includes the modification time, so a changed file at the same path gets a new key.
     * pendingFile is assigned just before sendOffer, which reads its size and thumbnail.
     */
    public final void onPickBytes(final FileEntry entry) {
        this.transferKey = entry.getFullPath() + "|" + entry.size + "|" + entry.modified;
        this.fileUrl = entry.getFullPath();
        this.fileName = entry.name;
        this.fileSize = entry.size;
        synchronized (this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(cmdStop);
            this.commands.addElement(cmdOpen);
            this.commands.addElement(cmdBack);
        }
        this.row.setTitle(
                Localizer.translate("Outgoing file") + ": " + this.fileName + " (" + StreamUtil.toKilobytes(this.fileSize) + " " +
                        Localizer.translate("KB") + ")");
        this.row.setFullText(Localizer.translate("Waiting for response"));
        this.row.setRightSideText(TimeFormat.formatTime(System.currentTimeMillis()));
        if (entry.thumbnail != null) {
            this.row.setImage(StreamUtil.scaleImage(entry.thumbnail, ImAccount.getIconWidth()));
        }
        this.session.getContainer().history.addItem(this.row);
        postUpdate();
        this.pendingFile = entry;
        sendOffer();
    }

    public final void onResult(final String url, final String path, final byte status) {
    }

    public final byte writeChunk(final String key, final String id, final String fileName,
                                 final int totalSize, final int offset, final byte[] data, final Object lock) {
        return 0;
    }

    /**
     * Makes the row's current title the session's last message, sent by the own contact with type
     * 2 and state 3.
     */
    private void postUpdate() {
        final ChatMessage item = new ChatMessage(this.session.getContainer(), this.session.getContainer().getOwnContact(),
                this.row.getTitle(), null, (byte) 2, System.currentTimeMillis(), this.session.getId(), null);
        item.state = 3;
        this.session.getContainer().setLastMessage(item);
    }

    /**
     * With bringToFront, the row is removed and added again in the history, and the last message
     * is refreshed.
     */
    private void showStatus(final String statusText, final boolean bringToFront, final boolean showActions) {
        this.row.onLayoutChanged();
        this.actionsItem.setVisibleAndRepaint(showActions, false);
        this.row.setFullText(statusText);
        this.session.getContainer().history.relayout();
        if (bringToFront) {
            this.session.getContainer().history.removeItem(this.row);
            this.session.getContainer().history.addItem(this.row);
            postUpdate();
        }
    }

    private void setDismissCommands() {
        synchronized (this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(cmdDismiss);
            this.commands.addElement(cmdOpen);
            this.commands.addElement(cmdBack);
        }
    }

    public final void onDisconnect() {
        wakeWaiter();
        setDismissCommands();
        showStatus(Localizer.translate("Connection dropped"), false, false);
    }

    /**
     * The reason shown is errorDetail when it is present, otherwise the numeric code, for example
     * "(-3)".
     */
    private void fail(final int errorCode, final String errorDetail) {
        setDismissCommands();
        this.row.secondaryImage = Icons.get(Icons.FAILED_ICON);
        showStatus(Localizer.translate("Sending failed") + ". (" + (StringUtil.isEmpty(errorDetail) ? "" + errorCode : errorDetail) + ")", true, true);
    }

    /**
     * Produces text of the form "<status> <sent>KB/<total>KB".
     */
    public static void updateProgress(final ProgressBar progressBar, final String statusText, final int value, final int total) {
        progressBar.setText(statusText + " " + StreamUtil.toKilobytes(value) + "KB/" + StreamUtil.toKilobytes(total) + "KB");
    }

    /**
     * Runs on its own thread. Each setup failure closes whatever it has already opened and ends
     * with its own negative code.
     */
    public final void run() {
        this.sending = true;
        this.row.setTitle(Localizer.translate("Outgoing file") + ": " + this.fileName);
        synchronized (this.commands) {
            this.commands.removeAllElements();
            this.commands.addElement(cmdStop);
            this.commands.addElement(cmdOpen);
            this.commands.addElement(cmdBack);
        }
        Connection file = null;
        try {
            file = Connector.open(this.fileUrl, Connector.READ);
        } catch (Exception e) {
            MORANGE.log("FTSR1: " + this.fileUrl + " " + this.peerId + " " + e);
            fail(-2, Localizer.translate("File no longer exists"));
            return;
        }
        if (!(file instanceof StreamConnection)) {
            MORANGE.log("FTSR2: " + this.fileUrl + " " + this.peerId + " " + file);
            fail(-3, null);
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
            return;
        }
        DataInputStream inputStream = null;
        try {
            inputStream = ((StreamConnection) file).openDataInputStream();
        } catch (Exception e) {
            MORANGE.log("FTSR3: " + this.fileUrl + " " + this.peerId + " " + e);
            fail(-4, null);
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception ignored) {
            }
            return;
        }

        // Figure out a reasonable chunk size.
        int maxChunkSize = 50000;
        if (MORANGE.phone != null) {
            if (MORANGE.phone.needsSmallChunks()) {
                // Use a 15KB maximum chunk size on such phones.
                maxChunkSize = 15000;
            }
        }
        MORANGE.instance.ensureFreeMemory(100000);
        // About a tenth of free memory after asking for 100000 bytes. With 300000 free this gives
        // 30000, which is then capped to 15000 or 50000 and to the file size.
        int chunkSize = (int) (MORANGE.instance.freeMemory / 10);
        if (chunkSize == 0) {
            fail(-5, Localizer.translate("Memory not enough."));
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
            return;
        }
        if (chunkSize > maxChunkSize) {
            chunkSize = maxChunkSize;
        }
        if (chunkSize > this.fileSize) {
            chunkSize = this.fileSize;
        }
        byte[] data;
        if ((data = StreamUtil.allocate(chunkSize)) == null) {
            fail(-6, Localizer.translate("Memory not enough."));
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception e) {
            }
            try {
                if (file != null) {
                    file.close();
                    file = null;
                }
            } catch (Exception e) {
            }
            return;
        }
        // transferredBytes is also the offset sent with each chunk.
        int transferredBytes = 0;
        int remaining = this.fileSize;

        this.row.secondaryImage = Icons.get(Icons.SENDING_ICON);
        showStatus("", false, false);
        // Layout is paused while several row parts change, then resumed, so the history is laid
        // out once.
        this.session.getContainer().history.enableLayout(false);
        this.row.setTitle(Localizer.translate("Outgoing file") + ": " + this.fileName);
        postUpdate();
        updateProgress(this.progressBar, Localizer.translate("Sending"), 0, this.fileSize);
        this.progressBar.setProgress(StreamUtil.divide(0, this.fileSize));
        this.progressBar.setVisible(true);
        this.row.onLayoutChanged();
        this.session.getContainer().history.enableLayout(true);

        // Registered by peerId so that replies and cancellations for this peer can reach this
        // object.
        FileTransferService.getInstance().activeTransfers.put(this.peerId, this);

        while (this.sending && remaining > 0) {
            // The last chunk is read into a buffer the size of what is left, so readFully reads
            // only the tail.
            if (remaining < data.length) {
                MORANGE.instance.ensureFreeMemory(remaining);
                data = StreamUtil.allocate(remaining);
            }
            try {
                // Example: fileSize 100000, chunk 50000, resumeOffset 60000. After the skip, 40000
                // bytes remain, the buffer shrinks to 40000, and one chunk goes out at offset
                // 60000.
                if (this.resumeOffset > 0) {
                    // Skip over bytes that were previously sent.
                    transferredBytes = this.resumeOffset;
                    StreamUtil.skip(inputStream, this.resumeOffset);
                    this.resumeOffset = 0;
                    remaining -= transferredBytes;
                    if (remaining < data.length) {
                        data = StreamUtil.allocate(remaining);
                    }
                }
                inputStream.readFully(data);
            } catch (Exception e) {
                MORANGE.log("FTSR4: " + this.fileUrl + " " + this.peerId + " " + e);
                fail(-12, null);
                break;
            }
            final Vector args = new Vector();
            args.addElement(new Integer(this.session.getId()));
            args.addElement(this.peerId);
            args.addElement(new Integer(this.fileSize));
            args.addElement(new Integer(transferredBytes));
            args.addElement(data);
            // Wait for transfer result.
            synchronized (this.lock) {
                this.result = 0;
                FileTransferService.send((byte) 3, args, this);
                try {
                    this.lock.wait();
                } catch (Exception e) {
                }
            }
            // Results 1 and 2 continue the loop. -1 comes from abort, which has already cleared
            // sending. A wake with result still 0, as after onDisconnect, falls into the default
            // branch.
            switch (this.result) {
                case 1:
                case 2:
                case -1:
                    break;
                case 3:
                    fail(-8, Localizer.translate("Server error"));
                    this.sending = false;
                    break;
                case 4:
                    fail(-9, null);
                    this.sending = false;
                    break;
                default:
                    MORANGE.log("FTSR5: " + this.result);
                    fail(-10, null);
                    this.sending = false;
                    break;
            }
            if (!this.sending) {
                break;
            }
            // Example: 25000 of 100000 bytes gives 25 percent. The long multiply keeps sizes over
            // about 21 MB from overflowing int before the division.
            transferredBytes += data.length;
            remaining -= data.length;
            this.session.getContainer().history.enableLayout(false);
            updateProgress(this.progressBar, Localizer.translate("Sending"), transferredBytes, this.fileSize);
            this.progressBar.setProgress((int) (transferredBytes * 100L / this.fileSize));
            this.row.onLayoutChanged();
            this.session.getContainer().history.enableLayout(true);
        }
        this.session.getContainer().history.enableLayout(false);
        this.row.onLayoutChanged();
        this.progressBar.setVisible(false);
        this.session.getContainer().history.enableLayout(true);
        // Completion is reported only when every byte was sent. Otherwise the status set by the
        // failure, abort or disconnect stays shown.
        if (transferredBytes == this.fileSize) {
            this.row.secondaryImage = Icons.get(Icons.DONE_ICON);
            showStatus(Localizer.translate("Sending completed") + ".", true, true);
            FileTransferService.getInstance().activeTransfers.remove(StringUtil.orEmpty(this.peerId));
        }
        // Every path that reaches the end of the loop leaves Dismiss, Open and Back as the
        // commands.
        setDismissCommands();

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the peer's last response was status 4.
     */
    public final void resume() {
        if (this.resumePending) {
            this.resumePending = false;
            sendOffer();
        }
    }

    /**
     * The responder's id becomes peerId. Status 1 starts run on a new thread. Status 0 shows the
     * payload, or code -11 when the payload is empty. Unknown statuses fail with code -1.
     */
    public final void handleResponse(final byte status, final String payload, final String fromId) {
        this.peerId = fromId;
        switch (status) {
            case 0:
                setDismissCommands();
                if (StringUtil.isEmpty(payload)) {
                    fail(-11, null);
                } else {
                    showStatus(payload, true, true);
                }
                break;
            case 1:
                synchronized (this.commands) {
                    this.commands.removeAllElements();
                    this.commands.addElement(cmdStop);
                    this.commands.addElement(cmdOpen);
                    this.commands.addElement(cmdBack);
                }
                new Thread(this).start();
                break;
            case 2:
                setDismissCommands();
                showStatus(Localizer.translate("Rejected by friend"), true, true);
                break;
            case 3:
                setDismissCommands();
                showStatus(Localizer.translate("Timed out"), true, true);
                break;
            case 4:
                this.resumePending = true;
                break;
            case 5:
                setDismissCommands();
                showStatus(Localizer.translate("File type not supported by friend"), true, true);
                break;
            default:
                fail(-1, null);
                break;
        }
    }

    /**
     * run skips offset bytes on its first pass, so sending restarts from that position.
     */
    public final void resumeFrom(final String transferKey, final String peerId, final int offset) {
        setFile(transferKey, peerId, offset);
        new Thread(this).start();
    }
}
