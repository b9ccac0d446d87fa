package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Uploader implements FileCallback, ImageLoadListener {
    private Controller client;
    private ScriptRunner task;          
    private int type;
    private String name;
    
    private Uploader(Controller client, ScriptRunner task, int type, String name) {
        this.client = client;
        this.task = task;
        this.type = type;
        this.name = name;
    }
    
    public static void start4(Controller client, ScriptRunner task, int type, String name) {
        // opens the file picker; the picked file is uploaded and the outcome is handed to the task
        SnapshotSupport.pick(new Uploader(client, task, type, name));
    }
    
    private void sendType(byte b) {
        task.jumpToEnd();
        task.state.position = this.type;
        task.state.ints[0] = b;
        task.run();
    }
    
    private void upload(final byte[] data, final String fileName) {
        if (data == null) return;
        Thread t;
        (t = new Thread() {
            private final String name;             
            private final byte[] content;               
            
            {
                this.name = fileName;
                this.content = data;
            }
    
    
            public final void run() {
                Screen displayManager = Screen.manager.displayManager;
                displayManager.addCommandTitled(Localizer.translate("Uploading"));
                Vector vector = new Vector();
                vector.addElement(Uploader.getName(Uploader.this));
                vector.addElement(name);
                vector.addElement(name);
                vector.addElement(new Integer(content.length));
                vector.addElement(new Integer(0));
                vector.addElement(content);
                Object lock = new Object();
                TransferRequest request = new TransferRequest(Uploader.getName(Uploader.this), vector, lock);
                synchronized(lock) {
                    getClient(Uploader.this).enqueue(request);
                    try {
                        lock.wait();
                    } catch(Exception e) {}
                }
                displayManager.resetMenu();
                invokeSendType(Uploader.this, request.code == 0 ? (byte)0 : (byte)3);
            }
        }).start();
    }


    public final void onImageReady(byte[] data, Image image, String fileName) {
        FileEntry entry;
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


    public static String getName(Uploader uploader) {
        return uploader.name;
    }


    public static Controller getClient(Uploader uploader) {
        return uploader.client;
    }


    public static void invokeSendType(Uploader uploader, byte b) {
        uploader.sendType(b);
    }

}
