/*
 * Lets the user pick an image, scales it, uploads it on a background thread, and then resumes a
 * ScriptRunner with the outcome. start opens the picker, and onPick or onImageReady pass the
 * scaled bytes to upload. upload enqueues a TransferRequest on the Controller and blocks until
 * notified. The result code is written into the runner's state at responseIndex before the runner
 * runs again, and the other FileCallback methods do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Uploader implements FileCallback, ImageLoadListener {
    private Controller client;
    private ScriptRunner task;          
    /**
     * Position at which the task resumes once the upload has finished.
     */
    private int responseIndex;
    private String url;
    
    private Uploader(Controller client, ScriptRunner task, int responseIndex, String url) {
        this.client = client;
        this.task = task;
        this.responseIndex = responseIndex;
        this.url = url;
    }
    
    public static void start(Controller client, ScriptRunner task, int responseIndex, String url) {
        // opens the file picker; the picked file is uploaded and the outcome is handed to the task
        SnapshotSupport.pick(new Uploader(client, task, responseIndex, url));
    }
    
    private void reportResult(byte status) {
        task.jumpToEnd();
        task.state.position = this.responseIndex;
        // Status 0 means the request's code was 0, and 3 means any other code; the task reads it
        // from ints[0].
        task.state.ints[0] = status;
        task.run();
    }
    
    private void upload(final byte[] data, final String fileName) {
        // Null data means no upload and no result report, so the task is not resumed.
        if (data == null) return;
        (new Thread() {
            private final String name;             
            private final byte[] content;               
            
            {
                this.name = fileName;
                this.content = data;
            }
    
    
            public final void run() {
                Screen displayManager = Screen.manager.currentScreen;
                displayManager.showProgressBox(Localizer.translate("Uploading"));
                Vector args = new Vector();
                args.addElement(Uploader.getUrl(Uploader.this));
                args.addElement(name);
                args.addElement(name);
                // The file name is sent twice, followed by its byte length, a 0 and the bytes
                // themselves.
                args.addElement(new Integer(content.length));
                args.addElement(new Integer(0));
                args.addElement(content);
                Object lock = new Object();
                TransferRequest request = new TransferRequest(Uploader.getUrl(Uploader.this), args, lock);
                // Enqueuing while holding the lock means any notify that synchronizes on it cannot
                // happen before wait starts, so the thread is not left waiting forever.
                synchronized(lock) {
                    getClient(Uploader.this).enqueue(request);
                    try {
                        lock.wait();
                    } catch(Exception e) {}
                }
                // The progress box is dismissed on the screen that showed it, even if another
                // screen has become current by then.
                displayManager.dismissModalBox();
                invokeReportResult(Uploader.this, request.code == 0 ? (byte)0 : (byte)3);
            }
        }).start();
    }


    public final void onImageReady(byte[] data, Image image, String fileName) {
        FileEntry entry;
        // Image data is wrapped in a FileEntry so the same scaleImage call used by onPick applies.
        StreamUtil.scaleImage(entry = new FileEntry(data), -1, 640);
        upload(entry.content, fileName);
    }


    public final boolean isDone() {
        return false;
    }

    public final boolean needsTitle() {
        return false;
    }


    public final void onPick(FileEntry entry) {
        StreamUtil.scaleImage(entry, -1, 640);
        upload(entry.content, entry.name);
    }


    public final byte[] readChunk(int offset, int maxLength, Object lock, int[] size) {
        return null;
    }


    public final void onPickBytes(FileEntry entry) {}


    public final byte writeChunk(String key, String id, String fileName, int totalSize, int offset, byte[] data, Object lock) {
        return 0;
    }


    public final void onResult(String url, String path, byte status) {}


    public static String getUrl(Uploader uploader) {
        return uploader.url;
    }


    public static Controller getClient(Uploader uploader) {
        return uploader.client;
    }


    public static void invokeReportResult(Uploader uploader, byte status) {
        uploader.reportResult(status);
    }

}
