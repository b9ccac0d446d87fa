/*
 * Browses the device file system through FileConnection and serves four kinds of request: saving a
 * download into a chosen folder, picking a file's bytes, picking a file's image and thumbnail, and
 * uploading a file in chunks. Each public entry point first resets the shared request fields with
 * clearRequest, then sets action and its own fields. It then either shows the list and browses on
 * a background thread, or starts a thread whose run() does the transfer. Choosing a file opens a
 * preview form whose Use File command hands the entry to the FileCallback. The last folder browsed
 * is kept in ConfigStore under "FC_LAST_PATH".
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Runnable because run() performs the transfer of the current request; the request fields below
 * describe one request at a time and are overwritten by the next entry point.
 */
public final class LocalFileBrowser extends ItemListScreen implements TransferCallback, Runnable {
    /**
     * Shared entries of the "Please select" choice box; handleCommand maps them to fileType 1, 2,
     * 4 and 0, and Cancel leaves the browser.
     */
    public static final MenuCommand imageChoice;
    public static final MenuCommand videoChoice;
    public static final MenuCommand audioChoice;
    public static final MenuCommand anyChoice;
    public static final MenuCommand cancelChoice;
    /**
     * Created only by openPreview when the callback needs a title; handleCommand reads it and
     * clears it when Use File fires.
     */
    public TextField titleField;
    /**
     * Folder being listed; an entry with null path and name stands for the list of file system
     * roots.
     */
    public FileEntry currentDir = null;
    public int titleMax = 1000;

    public final boolean hasScrollbar() {
        return true;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * The ".." row, inserted at the top of every listing except the roots list.
     */
    public RowItem upItem;
    /**
     * Values of action; clearRequest resets it to BROWSE, and run() acts only on DOWNLOAD and
     * UPLOAD.
     */
    private static final byte BROWSE = 0;

    static {
        imageChoice = new MenuCommand(0, "Image", 1, 0, null);
        videoChoice = new MenuCommand(0, "Video", 1, 1, null);
        audioChoice = new MenuCommand(0, "Audio", 1, 2, null);
        anyChoice = new MenuCommand(0, "Any", 1, 3, null);
        cancelChoice = new MenuCommand(0, "Cancel", 1, 4, null);
    }
    private static final byte DOWNLOAD = 1;
    private static final byte PICK = 2;
    private static final byte PICK_BYTES = 3;
    private static final byte UPLOAD = 4;
    public byte action;
    /**
     * Name of the file to save; only the part after the last slash or backslash is used for the
     * new file.
     */
    public String downloadPath;
    /**
     * Expected download size; the download counts as saved only when the bytes written equal the
     * total that readChunk leaves in sizeResult.
     */
    public int totalSize;
    public FileCallback fileCallback;

    /**
     * Name patterns for listed files; null or empty lets every file through matchesFilter.
     */
    public String[] filters;

    /**
     * 0 means any kind; handleCommand uses 1 for image, 2 for video and 4 for audio.
     */
    public int fileType;
    public String uploadPath;
    /**
     * Bytes already sent in an earlier attempt; runUpload skips this many before reading and
     * starts counting from it.
     */
    public int uploadOffset;
    public String uploadKey;
    /**
     * Two-slot array used by requestConnection: the download step puts the new FileConnection and
     * its URL here instead of streaming. Waiters on the array are notified with them, or with
     * nulls on goBack.
     */
    public Object[] resultSlot;
    /**
     * Appended only in DOWNLOAD mode; firing it sends cmdOk, which starts run() and saves into the
     * current folder.
     */
    public RowItem saveHereItem;
    public MenuCommand refreshCommand;
    public MenuCommand openCommand;
    public MenuCommand openExternalCommand;
    public MenuCommand useFileCommand;
    public MenuCommand backCommand;

    /**
     * Builds the fixed rows and commands, then restores the last folder from the saved path.
     */
    public LocalFileBrowser() {
        super(Localizer.translate("Local Files"), null, false);
        
        upItem = new RowItem(this, "..", "", "", 1, Icons.get(Icons.UP_ICON), null);
        upItem.setUrl("url"); // rows fire (FIRE -> navigateTo) like the grid's pictures
        saveHereItem = new RowItem(this);
        saveHereItem.setTitle(Localizer.translate("Save to here"));
        saveHereItem.addAttributes(2);
        saveHereItem.setUrl("url");
        
        // Priorities one below and one above cmdOk place Open and Refresh on either side of it
        // when addCommands inserts them by priority.
        openCommand = new MenuCommand(0, "Open", 1, cmdOk.getPriority()-1, null);
        refreshCommand = new MenuCommand(0, "Refresh", 1, cmdOk.getPriority()+1, null);
        // Open and Use File carry the previewed file in payload, which openPreview sets and
        // handleCommand reads.
        openExternalCommand = new MenuCommand(0, "Open", 1, 0, null);
        useFileCommand = new MenuCommand(0, "Use File", 1, 0, null);
        backCommand = new MenuCommand(0, "Back", 1, 1000, null);
        
        currentDir = parsePath(ConfigStore.get("FC_LAST_PATH"));
    }

    private static FileEntry parsePath(String fullPath) {
        String path = null;
        String name = null;
        String url = StringUtil.stripPrefix(fullPath, "file:///");
        String[] parts = tokens(url, "/");
        // No segments: path and name both stay null, which browse treats as the roots list.
        if (parts == null || parts.length == 0) {
            name = null;
        } else if (parts.length == 1) {
            // a bare root: only the name is set
            path = null;
            name = parts[0] + "/";
        } else {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < parts.length - 1; i++) {
                b.append(parts[i]).append('/');
            }
            path = b.toString();
            name = parts[parts.length - 1] + "/";
        }
        return new FileEntry(path, name, null, 0, 0);
    }

    /** The non-empty parts of s between separators ("e/photos/" -> e, photos). */
    private static String[] tokens(String s, String sep) {
        // Dropping empty pieces keeps leading, trailing or doubled separators from making empty
        // segments.
        Vector v = new Vector();
        String[] parts = StringUtil.split(s, sep);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                v.addElement(parts[i]);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * Creates a new file for a download in the device's media folder for its extension. On success
     * slot[0] gets the open FileConnection and slot[1] the URL used. Slot is left untouched when
     * the name is empty, has no extension, has an unlisted extension, or no folder accepts the
     * file.
     */
    public final void openConnection(String name, Object[] slot) {
        if (StringUtil.isEmpty(name)) {
            return;
        }
        // Only the base name is kept, so the folder comes from the system properties and never
        // from the given path.
        name = baseName(name);
        if (StringUtil.isEmpty(name)) {
            return;
        }
        String[] parts = StringUtil.split(name, ".");
        // Fewer than two parts from splitting on '.' means no extension, so there is no folder to
        // choose.
        if (parts.length < 2) {
            return;
        }
        // The extension gets a leading dot and trailing '|' so that only whole entries of the
        // lists match. Example: "song.MP3" gives ".mp3|", found in the audio list, while a ".mp"
        // extension gives ".mp|", which is in no list.
        String extWithSuf = "." + parts[parts.length - 1].toLowerCase() + "|";
        Vector paths = new Vector();
        if (StringUtil.indexOf(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|", extWithSuf, 0) >= 0) {
            // Candidates are tried in the order added, memory card folders before phone folders;
            // entries that StringUtil.isEmpty rejects are skipped in the loop below.
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.music"));
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.tones"));
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.music"));
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.tones"));
        } else if (StringUtil.indexOf(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", extWithSuf, 0) >= 0) {
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.photos"));
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.photos"));
        } else if (StringUtil.indexOf(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|", extWithSuf, 0) >= 0) {
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.videos"));
            paths.addElement(MORANGE.getSystemProperty("fileconn.dir.videos"));
        }
        for (int i = 0; i < paths.size(); i++) {
            String path = (String) paths.elementAt(i);
            if (!StringUtil.isEmpty(path)) {
                String fullPath = path + name;
                FileConnection fc;
                // The first folder where creation succeeds wins and ends the search.
                if ((fc = createFile(fullPath)) != null) {
                    slot[0] = fc;
                    slot[1] = fullPath;
                    return;
                }
            }
        }
    }

    /**
     * Creates the file at fullPath. On any failure it tries once more with
     * StreamUtil.uniqueSuffix() in parentheses before the extension, for example ".../a.mp3"
     * becomes ".../a(<suffix>).mp3". It returns null if both attempts fail.
     */
    private FileConnection createFile(String fullPath) {
        String[] parts = splitExtension(fullPath);
        String name = parts[0];
        String ext = parts[1];
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(fullPath, Connector.WRITE);
            fc.create();
        } catch (Exception e) {
            try {
                fc = (FileConnection) Connector.open(name + "(" + StreamUtil.uniqueSuffix() + ")" + ext, Connector.WRITE);
                fc.create();
            } catch (Exception ex) {
                fc = null;
            }
        }
        return fc;
    }

    /**
     * Replaces the file's content: an existing file is deleted and created again before all bytes
     * are written. A failure is logged with the URL, and the connection is closed in every case.
     */
    private static void writeFile(byte[] data, FileConnection fc) {
        if (fc == null) {
            return;
        }
        try {
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            OutputStream os = fc.openOutputStream();
            os.write(data);
            os.close();
        } catch (Exception e) {
            MORANGE.log("FCMI._S: " + e + " " + fc.getURL());
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when openConnection found no media folder for the name, so the caller gets no
     * signal that the bytes were not saved.
     */
    public final void saveBytes(byte[] data, String fullPath) {
        Object[] slot = {
            null,
            null
        };
        openConnection(fullPath, slot);
        FileConnection fc;
        if (slot[0] instanceof FileConnection) {
            if ((fc = (FileConnection) slot[0]) != null) {
                writeFile(data, fc);
            }
        }
    }

    private void showSelf() {
        super.goForward();
    }

    /**
     * Shows the browser and lists currentDir on a new thread, so the file system calls run off the
     * thread that asked.
     */
    private void startSelectTask(final int type) {
        (new Thread() {
            private final int selected;

            public final void run() {
                // isBusy returns false, so this guard always passes.
                if (!LocalFileBrowser.isBusy()) {
                    LocalFileBrowser.showSelfFor(LocalFileBrowser.this);
                    browse(currentDir);
                }
            }

            {
                this.selected = type;
            }
        }).start();
    }

    private void browseInThread(final FileEntry file) {
        (new Thread() {
            private final FileEntry entry;

            public final void run() {
                browse(entry);
            }

            {
                entry = file;
            }
        }).start();
    }

    private void previewInThread(final FileEntry file) {
        (new Thread() {
            private final FileEntry entry;

            public final void run() {
                openPreview(entry);
            }

            {
                entry = file;
            }
        }).start();
    }

    public final byte[] toBytes() {
        return null;
    }

    public final boolean isImageCached() {
        return false;
    }

    /**
     * Resets every per-request field so a new request cannot inherit an earlier callback, slot,
     * filter or title field. currentDir is kept, so browsing resumes in the last folder.
     */
    private void clearRequest() {
        action = BROWSE;
        downloadPath = null;
        totalSize = 0;
        fileCallback = null;
        filters = null;
        fileType = 0;
        uploadPath = null;
        uploadOffset = 0;
        uploadKey = null;
        resultSlot = null;
        titleField = null;
    }

    /**
     * Reopens an existing file read-write: out[0] gets the connection and out[1] its size as an
     * Integer. If reading the size throws, out holds null and 0. If the open fails, out is left as
     * it was.
     */
    public final void restoreConnection(String path, Object[] out) {
        FileConnection fc;
        if ((fc = openConnection(path, Connector.READ_WRITE)) == null) {
            return;
        }
        try {
            out[0] = fc;
            out[1] = new Integer((int) fc.fileSize());
        } catch (Exception e) {
            out[0] = null;
            out[1] = new Integer(0);
        }
    }

    /**
     * DOWNLOAD with a result slot: the user picks a folder, and Save to here runs runDownload,
     * which creates the file there and passes it back through the slot instead of streaming data.
     */
    public final void requestConnection(FileCallback callback, String path, int total, Object[] slot) {
        clearRequest();
        action = DOWNLOAD;
        downloadPath = path;
        totalSize = total;
        fileCallback = callback;
        resultSlot = slot;
        super.goForward();
        browseInThread(currentDir);
    }

    /**
     * PICK: after preview, Use File calls onPick with an entry whose content holds the file's
     * bytes.
     */
    public final void pickFile(FileCallback callback, String[] exts, int type) {
        clearRequest();
        action = PICK;
        filters = exts;
        fileCallback = callback;
        fileType = type;
        dispatchPick();
    }

    /**
     * With MORANGE.phone set and a known type, the browser opens directly. With phone set and type
     * 0, the user picks a type first. Without phone, the browser shows and lists currentDir.
     */
    private void dispatchPick() {
        if (fileType != 0 && MORANGE.phone != null) {
            startSelectTask(fileType);
            return;
        }
        if (fileType == 0 && MORANGE.phone != null) {
            Vector commands = new Vector();
            commands.addElement(imageChoice);
            commands.addElement(videoChoice);
            commands.addElement(audioChoice);
            commands.addElement(anyChoice);
            commands.addElement(cancelChoice);
            // This screen is the listener, so the choice returns to handleCommand, which sets
            // fileType and starts the listing.
            Screen.manager.currentScreen.showChoiceBox(Localizer.translate("Please select"), this, commands, 0);
        } else {
            super.goForward();
            browseInThread(currentDir);
        }
    }

    /**
     * PICK_BYTES: Use File calls onPickBytes, and the preview stores the decoded image and its
     * captured bytes as the thumbnail instead of the whole file.
     */
    public final void pickFileToSend(FileCallback callback, String[] exts, int type) {
        clearRequest();
        action = PICK_BYTES;
        filters = exts;
        fileCallback = callback;
        fileType = type;
        dispatchPick();
    }

    /**
     * Shows no listing; the upload starts at once on its own thread through run().
     */
    public final void uploadFile(FileCallback callback, String fullPath, int offset, String key) {
        clearRequest();
        action = UPLOAD;
        fileCallback = callback;
        uploadPath = fullPath;
        uploadOffset = offset;
        uploadKey = key;
        new Thread(this).start();
    }

    /**
     * True when no patterns are set or when any one pattern matches the name.
     */
    private boolean matchesFilter(String name) {
        String[] patterns;
        if ((patterns = filters) != null && patterns.length != 0) {
            for (int i = 0; i < patterns.length; i++) {
                if (StringUtil.matchesPattern(name, patterns[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Every row type works on a background thread except Save to here, and the method always
     * reports the item as handled.
     */
    public final boolean navigateTo(PageItem item) {
        if (item == upItem) {
            // parsePath makes the last segment of currentDir.url the folder to open, for example
            // "e/photos/" opens "photos/" under path "e/".
            browseInThread(parsePath(currentDir.url));
        } else if (item == saveHereItem) {
        	// Takes the same path as the OK command: run() on a new thread, which saves into
        	// currentDir.
        	handleCommand(cmdOk, manager.canvas);
        } else if (((FileEntry) item.getData()).isDirectory()) {
            browseInThread((FileEntry) item.getData());
        } else {
            previewInThread((FileEntry) item.getData());
        }
        return true;
    }

    /**
     * Used as the folder prefix for downloaded files and as the value saved under "FC_LAST_PATH".
     */
    private String currentPath() {
        return currentDir.getFullPath();
    }

    /**
     * Returns null on any failure; only a SecurityException is shown to the user, and other
     * failures are only logged.
     */
    private FileConnection openConnection(String fullPath, int mode) {
        String url = FileEntry.normalizeUrl(fullPath);
        try {
            return (FileConnection) Connector.open(url, mode);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                showNoPermission(manager.currentScreen);
            }
            MORANGE.log("OF: " + e + " " + url + " " + mode);
        }
        return null;
    }

    /**
     * Grid mode appends picture items in listing order. List mode inserts rows with insertSorted
     * so out stays ordered as each row is added.
     */
    private void addEntries(Vector files, boolean folder, Vector out, boolean grid) {
        PageItem item;
        for (int i = 0; i < files.size(); i++) {
            FileEntry fe = (FileEntry) files.elementAt(i);
            // folders are listed when requested; files only when they match the filters outside download mode
            if ((folder && fe.isDirectory()) || action != DOWNLOAD && matchesFilter(fe.name)) {
                // Files get a picture loaded from their own path; folders get the folder icon.
                Image bitmap = !fe.isDirectory() ? StreamUtil.loadImage(fe.getFullPath()) : Icons.get(Icons.FOLDER_ICON);
                if (grid) {
                    item = new ImageItem(this, bitmap, 0).setData(fe);
                    ((ImageItem) item).setAutoBreak(false);
                    ((ImageItem) item).setTip(fe.name);
                    ((ImageItem) item).setUrl("url");
                    out.addElement(item);
                } else {
                    item = new RowItem(this, fe.name, "", "", 1, bitmap, null).setData(fe); 
                    item.setUrl("url");
                    StreamUtil.insertSorted(out, (Sortable) item, -1, 0, out.size() - 1);
                }
            }
        }
    }

    /**
     * After a failed or refused read, removes Use File from the menu and form and clears its
     * payload, so the entry cannot be handed on.
     */
    private void finishPreview(ItemListScreen form, Vector commands, CommandButton ok) {
        commands.removeElement(useFileCommand);
        form.removeItem(ok);
        useFileCommand.payload = null;
    }

    /**
     * Opens the file for reading and builds the preview form with its commands. It shows a
     * progress box and, for picture files, reads or decodes the image. In PICK mode it reads the
     * raw bytes if decoding did not capture them. Then it shows the size, closes the file and
     * shows the image. It runs on a preview thread started by navigateTo.
     */
    public final void openPreview(FileEntry file) {
        FileConnection fc;
        if ((fc = openConnection(file.getFullPath(), Connector.READ)) == null) {
            showMessageBox(Localizer.translate("Cannot open file."), 1);
            return;
        }
        Vector commands = new Vector();
        if (InvocationBridge.isAvailable()) {
            commands.addElement(openExternalCommand);
        }
        commands.addElement(useFileCommand);
        commands.addElement(backCommand);
        ItemListScreen form = new ItemListScreen();
        // This screen handles the form's commands, so Use File, Open and Back all end in
        // handleCommand.
        form.setCommandListener(this);
        form.setTitle(new StringBuffer().append(Localizer.translate("Preview")).append(" ").append(file.name).toString());
        form.addItem(new GroupBox(form, "", -1, 
        		true, (byte) 1).setClosedState(true));
        HorizontalRule rule = new HorizontalRule(form, 0);
        rule.setVisible(false);
        ImageItem imageItem = new ImageItem(form, (Image) null);
        imageItem.addStyle(4);
        imageItem.setVisible(false);
        form.addItem(imageItem);
        form.addItem(rule);
        FileCallback cb;
        // The title box is added only when the callback asks for one; handleCommand copies its
        // text into displayName in PICK mode.
        if ((cb = fileCallback) != null && cb.needsTitle()) {
        	titleField = new TextField(form, null, null, null, 0, 0, false,0);
        	titleField.setHint(Localizer.translate("Title"));
        	titleField.setMaxLength(titleMax);
            form.addItem(titleField);
        }
        CommandButton ok = new CommandButton(form, useFileCommand, 1);
        form.addItem(ok);
        form.addItem(new CommandButton(form, openExternalCommand, 4));
        form.addItem(new CommandButton(form, backCommand, 10));
        form.goForward();
        form.showCancellableProgressBox(new StringBuffer().append(Localizer.translate("Loading")).append("...").toString());
        // -1 marks an unknown size, and the size label below is skipped for it.
        long totalSize = -1;
        try {
            totalSize = fc.fileSize();
        } catch (Exception e) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();        
        Image image = null;
        // The entry built from the open connection becomes the Use File payload; its full path
        // becomes the Open payload.
        FileEntry fe = new FileEntry(fc.getPath(), file.name, null, (int) totalSize, fc.lastModified());
        useFileCommand.payload = fe;
        openExternalCommand.payload = fe.getFullPath();
        // Checks the last four characters against the picture extension list, so "cat.PNG" matches
        // ".png" and "x.jpeg" matches "jpeg". Names of four characters or fewer, and empty files,
        // skip decoding.
        if (file.name.length() > 4 && ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|".indexOf(file.name.substring(file.name.length() - 4).toLowerCase()) >= 0 && totalSize > 0) {
			try {
				// Example: imageMaxSize 400 and screenHeight 320 give min(400, 256) = 256.
				int maxWidth = Math.min(MORANGE.instance.imageMaxSize, (screenHeight * 4) / 5);

				DataInputStream dis = fc.openDataInputStream();

				// With MORANGE.phone set, the whole file is read into content and the image comes
				// from phone.captureImage() instead of the decoder.
				if (MORANGE.phone != null) {
					fe.content = new byte[(int) fc.fileSize()];
					dis.readFully(fe.content);
					image = MORANGE.phone.captureImage();
					ImAccount.getIconWidth();
					if (fe.thumbnailBytes != null) {
						MORANGE.log("TU.TB.L: " + fe.thumbnailBytes.length);
					}
					if (fe.thumbnailBytes != null && fe.thumbnailBytes.length > 65535) {
						fe.thumbnailBytes = null;
					}
					fe.icon = image;
					try {
						dis.close();
					} catch (Exception e) {
					}
				} else {
					// Without phone, the decoder reads the stream. Only the two pick modes pass
					// baos, which receives the bytes the decoder handles.
					InputStream in = null;
					try {
						in = new BufferedInput(dis);
						MORANGE.instance.ensureFreeMemory(100000);
						ImageDecoder dec = new ImageDecoder();
						dec.menu = form.modalBox;
						image = dec.decode(in, maxWidth, false, (action == PICK || action == PICK_BYTES) ? baos : null);
						fe.icon = image;
						if (action == PICK_BYTES) {
							fe.thumbnail = image;
						}
						try {
							in.close();
						} catch (Exception e) {
						}
						// In PICK the captured bytes become content, which spares the raw read
						// below. In PICK_BYTES they become thumbnailBytes.
						if (action == PICK) {
							fe.content = StreamUtil.toByteArray(baos);
						} else if (action == PICK_BYTES) {
							fe.thumbnailBytes = StreamUtil.toByteArray(baos);
							// Thumbnail data over 65535 bytes is dropped, so onPickBytes then sees
							// null thumbnailBytes.
							if (fe.thumbnailBytes != null && fe.thumbnailBytes.length > 65535) {
								fe.thumbnailBytes = null;
							}
						}
					} catch (Throwable e) {
						MORANGE.log("OF1: " + e);
					} finally {
						if (dis != null) {
							try {
								dis.close();
							} catch (Exception e) {
							}
						}
					}
					// When content was captured, the size shown is its length.
					if (fe.content != null) {
						totalSize = fe.content.length;
					}
				}
			} catch (Exception e) {
				MORANGE.log("OF2: " + fe.getFullPath() + " " + e);
			} finally {
				try {
					if (action != PICK || fe.content != null) { // else the file's bytes are read below
						fc.close();
					}
				} catch (Exception e) {
				}
			}
		}
        form.dismissModalBox();
        // The size label is left out when a thumbnail was made, which happens only in PICK_BYTES.
        if (totalSize >= 0 && fe.thumbnail == null) {
            form.addLabel(new StringBuffer().append(Localizer.translate("Size")).append(": ").append(StreamUtil.toKilobytes((int) totalSize)).append("KB").toString());
        }
        // PICK without content reads the raw file only for sizes from 1 to 999999 bytes. Example:
        // 2500000 bytes shows "File is too big." and removes Use File, and size 0 only removes it.
        if (action == PICK && fe.content == null) {
            if (totalSize > 0 && totalSize < 1000000) {
                // If allocation yields null, readFully throws, and the catch leaves content null,
                // which is reported just below.
                fe.content = StreamUtil.allocate((int) totalSize);
                try { // the file's bytes (pictures were read while decoding)
                    DataInputStream in = fc.openDataInputStream();
                    in.readFully(fe.content);
                    in.close();
                    fc.close();
                } catch (Exception e) {
                    fe.content = null;
                }
                if (fe.content == null) {
                    form.addLabel(Localizer.translate("Could not read file."));
                    finishPreview(form, commands, ok);
                }
            } else {
                if (totalSize >= 1000000) {
                    form.addLabel(Localizer.translate("File is too big."));
                }
                finishPreview(form, commands, ok);
            }
        }
        // Closes the connection kept open for the raw read; an error from closing an already
        // closed connection is swallowed.
        try {
            fc.close();
        } catch (Exception e) {
        }
        form.loaded = true;
        if (image != null) {
            // The image is scaled to the screen height less 12, and only then are the picture and
            // rule made visible.
            imageItem.setImage(StreamUtil.scaleImage(image, screenHeight - 12));
            imageItem.setVisible(true);
            rule.setVisible(true);
        }
        // Focus goes to the title box when there is one, otherwise to the Use File button.
        form.setFocusedItem(titleField == null ? ok : titleField);
        form.addItem(new GroupBox(form, "", -1, true, (byte) 2));
    }

    /**
     * Turns the names from a listing into entries under path and into sorted rows, merged into
     * items with sortInto. Layout is switched off while items change and on again at the end. The
     * title is the path, or "Local Files" for the roots list.
     */
    private void listDirectory(String path, Enumeration list) {
        enableLayout(false);
        setTitle(StringUtil.isEmpty(path) ? Localizer.translate("Local Files") : path);
        Vector entries = new Vector();
        while (list.hasMoreElements()) {
            String filename = (String) list.nextElement();
            entries.addElement(new FileEntry(path, filename, null, 0, 0));
        }
        Vector entryIcons = new Vector();
        addEntries(entries, true, entryIcons, false);
        StreamUtil.sortInto(entryIcons, items);
        enableLayout(true);
    }

    /**
     * A null file lists the roots and sets currentDir to the root entry. Otherwise the folder is
     * opened and listed. A path that cannot be opened or no longer exists falls back to the roots
     * and clears the saved path. Afterwards the ".." row and, in DOWNLOAD mode, the Save to here
     * row are added.
     */
    public final void browse(FileEntry file) {
        FileConnection fc;
        if (file == null) {
            try {
                currentDir = new FileEntry(null, null, null, 0, 0);
                listDirectory(null, FileSystemRegistry.listRoots());
            } catch (Exception e) {
                showNoPermission(manager.currentScreen);
                MORANGE.log("FC.OD1: " + e);
            }
        } else {
            // When openConnection returned null, the close inside the try throws and the catch
            // swallows it.
            if ((fc = openConnection(file.getFullPath(), Connector.READ)) == null || !fc.exists()) {
                try {
                    fc.close();
                } catch (Exception e2) {
                }
                currentDir = new FileEntry(null, null, null, 0, 0);
                ConfigStore.put("FC_LAST_PATH", "");
                // The recursive call lists the roots and adds the extra rows itself, so this call
                // returns at once.
                browse((FileEntry) null);
                return;
            }
            // A path that exists but is a plain file lists nothing and leaves currentDir
            // unchanged.
            if (fc != null && fc.isDirectory()) {
                try {
                    // list("*", true) includes hidden entries.
                    listDirectory(file.getFullPath(), fc.list("*", true));
                    // Refreshing passes currentDir itself, so this identity test skips rebuilding
                    // and saving the same folder.
                    if (currentDir != file) {
                        currentDir = new FileEntry(file.url, file.name, null, 0, 0);
                        // Entries without a name, such as the roots list, are never saved as the
                        // last path.
                        if (!StringUtil.isEmpty(file.name)) {
                            ConfigStore.put("FC_LAST_PATH", currentPath());
                        }
                    }
                } catch (Exception e) {
                    showNoPermission(manager.currentScreen);
                    MORANGE.log("FC.OD2: " + e);
                }
            }
            try {
                fc.close();
            } catch (Exception ex) {
            }
        }
        enableLayout(false);
        if (!currentDir.isRoot()) {
            insertItem(upItem, 0);
        }
        if (action == DOWNLOAD) {
            addItem(saveHereItem);
        }
        enableLayout(true);
    }

    /**
     * Cuts at the last '/' or '\\', for example "a/b\\c.txt" gives "c.txt". A name with neither is
     * returned whole.
     */
    private static String baseName(String name) {
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return pos >= 0 ? name.substring(pos + 1) : name;
    }

    /**
     * Splits at the last dot, but only past the first character. "photo.tar.gz" gives "photo.tar"
     * and ".gz", while ".profile" keeps an empty extension.
     */
    private static String[] splitExtension(String path) {
        String name = path;
        String ext = "";
        int pos;
        if ((pos = path.lastIndexOf('.')) > 0) {
            ext = path.substring(pos, path.length());
            name = path.substring(0, pos);
        }
        return (new String[] { name, ext });
    }

    /**
     * Creates currentPath() plus the download's base name. If that throws an IOException, it
     * retries with a unique suffix, for example "report.pdf" then "report(<suffix>).pdf". Null
     * means both failed or another exception occurred.
     */
    private FileConnection openDownloadConnection(String fileName) {
        String saveName = null;
        FileConnection fc = null;
        try {
            String currentPath = currentPath();
            String[] components = splitExtension(baseName(fileName));
            String name = components[0];
            String extension = components[1];
            try {
                saveName = new StringBuffer().append(currentPath).append(name).append(extension).toString();
                fc = (FileConnection) Connector.open(saveName, Connector.WRITE);
                fc.create();
            } catch (IOException error) {
                try {
                    saveName = new StringBuffer().append(currentPath).append(name).append("(").append(StreamUtil.uniqueSuffix()).append(")").append(extension).toString();
                    fc = (FileConnection) Connector.open(saveName, Connector.WRITE);
                    fc.create();
                } catch (IOException ignored) {
                    fc = null;
                }
            }
        } catch (Exception e) {
            fc = null;
        }
        return fc;
    }

    private static void showNoPermission(Screen sc) {
        sc.showMessageBox(Localizer.translate("No permission to access local storage."), 1);
    }

    /**
     * Shows a cancellable progress box whose listener sets the cancel flag. The lock is the same
     * object later passed to readChunk and writeChunk, so anything waiting on it is woken at once.
     */
    private void showProgressDialog(Screen sc, String text, final Object lock) {
        CommandListener listener = new CommandListener() {
            private final Object monitor;

            public final void commandAction(Command command, Displayable dis) {
                // a command of type 4 in the dialog cancels the running transfer
                if (command instanceof MenuCommand && ((MenuCommand) command).kind == 4) {
                    synchronized (monitor) {
                        // The flag is set on the screen current at cancel time; the transfer loops
                        // read it from the screen that was current when they started.
                        Screen.manager.currentScreen.cancelled = true;
                        monitor.notifyAll();
                    }
                }
            }

            {
                monitor = lock;
            }
        };
        sc.showCancellableProgressBox(text, null, null);
        ModalBox progress;
        // The listener is attached only when showCancellableProgressBox left a modal box.
        if ((progress = sc.modalBox) != null) {
            progress.listener = listener;
        }
    }

    /**
     * When a result slot is pending, leaving the browser fills it with nulls and wakes its
     * waiters. runDownload clears resultSlot before calling this, so a finished hand-off is not
     * overwritten.
     */
    public final void goBack() {
    	if (resultSlot != null) {
            resultSlot[0] = null;
            resultSlot[1] = null;
            synchronized (resultSlot) {
                resultSlot.notifyAll();
            }
        }
        super.goBack();
    }

    /**
     * Creates the target file in currentDir. It either hands the file back through resultSlot or
     * streams chunks from readChunk into it. Status codes passed to onResult: 0 saved, 1
     * cancelled, 2 could not open, 3 failed or out of memory.
     */
    private void runDownload() {
        Screen sc = manager.currentScreen;
        FileConnection fc = openDownloadConnection(downloadPath);
        // Slot mode: the file is handed back and the waiter is notified under the slot's lock,
        // then the browser closes without writing any data.
        if (resultSlot != null && resultSlot.length > 1) {
            synchronized (resultSlot) {
                resultSlot[0] = fc;
                resultSlot[1] = (fc == null) ? null : fc.getURL();
                resultSlot.notifyAll();
            }
            resultSlot = null;
            if (isCurrent()) {
                goBack();
            }
            return;
        } else if (fc == null) {
            fileCallback.onResult("", downloadPath, (byte) 2);
        } else {
            String path = fc.getName();
            String url = fc.getURL();
            Object lock = new Object();
            int done = 0;
            showProgressDialog(sc, new StringBuffer().append(Localizer.translate("Downloading")).append("\n").append(downloadPath).toString(), lock);
            OutputStream os = null;
            try {
                os = fc.openOutputStream();
            } catch (Exception e) {
            }
            if (os == null) {
                fileCallback.onResult(url, path, (byte) 2);
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ignored) {
                }
            } else {
                int chunkSize;
                MORANGE.instance.ensureFreeMemory(100000);
                // Chunks are a tenth of free memory, capped at 100000. Example: 600000 free gives
                // 60000, and 2000000 free gives 200000, capped to 100000. Under 10 bytes free
                // gives 0, which is refused.
                if ((chunkSize = (int) (MORANGE.instance.freeMemory / 10)) == 0) {
                    sc.showMessageBox(Localizer.translate("Memory not enough."), 1);
                    fileCallback.onResult(url, path, (byte) 3);
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (fc != null) {
                            fc.close();
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    if (chunkSize > 100000) {
                        chunkSize = 100000;
                    }
                    // One-cell array so readChunk can report a corrected total that the success
                    // test uses.
                    int[] sizeResult = { totalSize };
                    byte[] chunk;
                    // Stops on a null or empty chunk, on cancel, or on a write error, which breaks
                    // out after logging.
                    while ((chunk = fileCallback.readChunk(done, chunkSize, lock, sizeResult)) != null && !sc.cancelled && chunk != null && chunk.length != 0) {
                        try {
                            os.write(chunk, 0, chunk.length);
                        } catch (Exception e) {
                            MORANGE.log(new StringBuffer().append("dl: ").append(e).toString());
                            break;
                        }
                        done += chunk.length;
                    }
                    String message;
                    // Success means exactly the expected bytes were written, so a total of 0 with
                    // an empty first chunk also counts as saved.
                    if (done == sizeResult[0]) {
                        sc.dismissModalBox();
                        message = new StringBuffer().append(Localizer.translate("File saved at:")).append("\n").append(fc.getPath()).toString();
                        fileCallback.onResult(url, path, (byte) 0);
                    } else {
                        sc.dismissModalBox();
                        message = Localizer.translate(sc.cancelled ? "Cancelled by user." : "Saving failed.");
                        fileCallback.onResult(url, path, sc.cancelled ? (byte) 1 : (byte) 3);
                    }
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (fc != null) {
                            fc.close();
                        }
                    } catch (Exception ignored) {
                    }
                    if (isCurrent()) {
                        goBack();
                    }
                    StreamUtil.showMessage(manager.currentScreen, message, true); // where the user is back
                    return;
                }
            }
        }
    }

    /**
     * Reads the file at uploadPath in chunks, starting at uploadOffset, and passes each chunk to
     * writeChunk. It uses the same status codes and progress box as the download.
     */
    private void runUpload() {
        Screen sc = manager.currentScreen;
        FileConnection fc;
        // Failing to open the file reports status 2 with an empty URL and name.
        if ((fc = openConnection(uploadPath, Connector.READ)) == null) {
            fileCallback.onResult("", "", (byte) 2);
            return;
        }
        String path = fc.getName();
        String url = fc.getURL();
        Object lock = new Object();
        showProgressDialog(sc, Localizer.translate("Uploading"), lock);
        DataInputStream dis = null;
        try {
            dis = fc.openDataInputStream();
        } catch (Exception e) {
        }
        // A file that opens but cannot be read is shown as a permission problem.
        if (dis == null) {
            showNoPermission(sc);
            fileCallback.onResult(url, path, (byte) 2);
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception ignored) {
            }
            return;
        }
        String fileName = null;
        long totalSize = 0;
        long lastModified = 0;
        try {
            fileName = fc.getName();
            lastModified = fc.lastModified();
            totalSize = fc.fileSize();
        } catch (Exception e) {
            MORANGE.log("up1: " + e);
        }
        // The upload id is encoded from the key, path, size and modification time; the same id
        // goes with every chunk.
        String uploadId = (new Encoder()).encode(new StringBuffer().append(uploadKey).append(uploadPath).append(totalSize).append(lastModified).toString());
        String message;
        sc.setModalBoxText(new StringBuffer().append(Localizer.translate("Uploading")).append("\n").append(fileName).toString());
        MORANGE.instance.ensureFreeMemory(100000);
        int chunkSize = (int) (MORANGE.instance.freeMemory / 10);
        if (chunkSize == 0) {
            sc.showMessageBox(Localizer.translate("Memory not enough."), 1);
            fileCallback.onResult(url, path, (byte) 3);
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception ignored) {
            }
        } else {
            if (chunkSize > 100000) {
                chunkSize = 100000;
            }
            // The buffer never exceeds the file. For an empty file, remaining starts at 0, so no
            // chunk is read.
            if (chunkSize > totalSize) {
                chunkSize = (int) totalSize;
            }
            byte[] data;
            if ((data = StreamUtil.allocate(chunkSize)) == null) {
                sc.showMessageBox(Localizer.translate("Memory not enough."), 1);
                fileCallback.onResult(url, path, (byte) 3);
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ignored) {
                }
            } else {
                // remaining counts down by the buffer length, and a short last part gets a smaller
                // buffer. Example: total 250000, chunk 100000, offset 0 reads 100000, 100000, then
                // 50000.
                int done = uploadOffset;
                for (int remaining = (int) totalSize - done; !sc.cancelled && 
                        remaining > 0; remaining -= data.length) {
                    if (remaining < data.length) {
                        MORANGE.instance.ensureFreeMemory(remaining);
                        data = StreamUtil.allocate(remaining);
                    }
                    try {
                        // done equals uploadOffset only before the first chunk is sent, so the
                        // skip happens once.
                        if (done == uploadOffset) { // a resumed upload goes on from its offset
                            StreamUtil.skip(dis, done);
                        }
                        dis.readFully(data);
                    } catch (Exception e) {
                        MORANGE.log(new StringBuffer().append("up2: ").append(e).toString());
                        break;
                    }
                    byte status;
                    // Any nonzero status from writeChunk ends the loop, leaving done short of the
                    // total, which is reported as a failure or a cancel.
                    if ((status = fileCallback.writeChunk(uploadKey, uploadId, fileName, (int) totalSize, done, data, lock)) != 0) {
                        break;
                    }
                    done += data.length;
                }
                if (done == totalSize) {
                    sc.dismissModalBox();
                    message = Localizer.translate("File uploaded.");
                    fileCallback.onResult(url, path, (byte) 0);
                } else {
                    sc.dismissModalBox();
                    message = Localizer.translate(sc.cancelled ? "Cancelled by user." : "Uploading failed.");
                    fileCallback.onResult(url, path, sc.cancelled ? (byte) 1 : (byte) 3);
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (fc != null) {
                        fc.close();
                    }
                } catch (Exception ignored) {
                }
                if (isCurrent()) {
                    goBack();
                }
                StreamUtil.showMessage(manager.currentScreen, message, true); // where the user is back
            }
        }
    }

    /**
     * Only DOWNLOAD and UPLOAD do work here; in other modes a started thread returns at once.
     */
    public final void run() {
        if (action == DOWNLOAD) {
            runDownload();
        } else if (action == UPLOAD) {
            runUpload();
        }
    }

    /**
     * Open is offered only when the focused row is a folder; Refresh and Back are always offered.
     */
    public final void addCommands(Vector commands) {
        PageItem focusedItem = getFocusedItem();
        if (focusedItem != null && focusedItem.getData() instanceof FileEntry && ((FileEntry) focusedItem.getData()).isDirectory()) {
            insertCommandByPriority(commands, openCommand);
        }
		insertCommandByPriority(commands, refreshCommand);
		insertCommandByPriority(commands, cmdBack);
    }

    public final boolean handleCommand(Command command, Displayable displayable) {
        // OK runs run() on a new thread; in DOWNLOAD mode that saves into the current folder.
        if (command == cmdOk) {
            (new Thread(this)).start();
        } else if (command == refreshCommand) {
            // With a chosen type, refresh goes through startSelectTask, which shows the browser
            // again before listing.
            if (fileType != 0) {
                startSelectTask(fileType);
            } else {
                browseInThread(currentDir);
            }
        } else if (command == openCommand) {
            navigateTo(super.getFocusedItem());
        } else if (command == openExternalCommand) {
            String fullPath = (String) openExternalCommand.payload;
            try {
            	InvocationBridge.open(fullPath);
            } catch (Exception e) {
                MORANGE.log("FCMI.PCO: " + fullPath + " " + e);
            }
        } else if (command == useFileCommand) {
            // Leaves the preview form, then the browser too if it became current, before
            // delivering the entry.
            Screen.manager.currentScreen.goBack();
            if (isCurrent()) {
                Screen.manager.currentScreen.goBack();
            }
            // Payload and title field are cleared before the callback, so a later preview starts
            // empty.
            FileEntry entry = (FileEntry) useFileCommand.payload;
            useFileCommand.payload = null;
            TextField field = titleField;
            titleField = null;
            FileCallback cb = fileCallback;
            // PICK gets onPick, with the title text when the callback wants one; every other
            // action gets onPickBytes.
            if (action == PICK) {
                if (cb != null && cb.needsTitle() && field != null) {
                    entry.displayName = field.getText();
                }
                fileCallback.onPick(entry);
            } else {
                fileCallback.onPickBytes(entry);
            }
        } else if (command == backCommand) {
            useFileCommand.payload = null;
            manager.currentScreen.goBack();
        } else if (command == imageChoice) {
            fileType = 1;
            startSelectTask(fileType);
        } else if (command == audioChoice) {
            fileType = 4;
            startSelectTask(fileType);
        } else if (command == videoChoice) {
            fileType = 2;
            startSelectTask(fileType);
        } else if (command == anyChoice) {
            fileType = 0;
            startSelectTask(fileType);
        } else {
            // Commands not handled here return false so the caller can process them.
            if (command != cancelChoice) {
                return false;
            }
            goBack();
        }
        return true;
    }

    public final boolean isScrollable() {
        return true;
    }

    /**
     * Shows only rows whose FileEntry name contains filter. Rows without a FileEntry, such as ".."
     * and Save to here, keep their visibility. The pass holds the items lock so the list does not
     * change during it.
     */
    public final void onFilterChanged(String filter) {
        enableLayout(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                PageItem item = (PageItem) items.elementAt(i);
                Object obj;
                if ((obj = item.getData()) != null && obj instanceof FileEntry) {
                    if (StringUtil.isEmpty(filter)) {
                        item.setVisibleAndRepaint(true, false);
                    }
                    item.setVisibleAndRepaint(StringUtil.indexOf(((FileEntry) obj).name, filter, 0) >= 0, false);
                }
            }
        }
        enableLayout(true);
    }

    /**
     * Always false, so startSelectTask always shows the browser.
     */
    public static boolean isBusy() {
        return false;
    }

    public static void showSelfFor(LocalFileBrowser browser) {
    	browser.showSelf();
    }
}
