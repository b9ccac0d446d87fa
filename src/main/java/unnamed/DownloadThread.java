package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

public final class DownloadThread extends Thread {
    private static DownloadThread instance = null;
    private static Vector queue = new Vector();
    private static CacheEntry current;
    private static RequestLoader loader = new RequestLoader();

    private DownloadThread() {
    }

    public static boolean isBusy() {
        return !queue.isEmpty() || current != null || instance != null;
    }

    public static void enqueue(CacheEntry cacheEntry) {
        synchronized (queue) {
            queue.addElement(cacheEntry);
            if (instance == null) {
                instance = new DownloadThread();
                instance.start();
            }
        }
    }

    public static void cancel(String key) {
        if (!StringUtil.isEmpty(key)) {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++)
                    if (StringUtil.equal(((CacheEntry) queue.elementAt(i)).name, key)) {
                        queue.removeElementAt(i);
                        break;
                    }
                if (current != null && StringUtil.equal(key, current.name)) {
                    loader.abort();
                }
            }
        }
    }

    private static void loadCurrent() throws Throwable {
        if (current.secure) {
            loader.streaming = true;
            InputStream inputStream = null;
            try {
                inputStream = (InputStream) loader.request(current.title, current.url, current.headers,
                        current.payload, current.options);
            } catch (Throwable loadex) {
                MORANGE.log("THR.PCR-1: " + loadex);
                throw loadex;
            }
            if (!loader.aborted) {
                if (inputStream != null) {
                    long timestamp1 = System.currentTimeMillis();
                    ProgressInputStream progressInputStream =
                            new ProgressInputStream(inputStream, null);
                    progressInputStream.readLength();
                    int count = progressInputStream.totalBytes;
                    if (count <= 0) {
                        throw new Exception("THR.PCR1: " + count + " " + current.title);
                    }
                    if (count > 14) {
                        MORANGE.log(">>>> " + count);
                    }
                    // Oversized responses are treated as a gateway error page
                    if (count >= Math.min(0x1e8480L, MORANGE.instance.freeMemory)) {
                        byte[] response = StreamUtil.readAll(inputStream);
                        MORANGE.log("THR.PRC2: " + response.length + " " +
                                StringUtil.fromBytes(response));
                        loader.finish();
                        throw new IOException("$$$MO_WAP_ERROR$$$");
                    }
                    PacketRecord responseRecord =
                            new PacketRecord(progressInputStream);
                    ChatController.getInstance().process(current.name, ChatController.getInstance().parse(
                            WebCodec.command, responseRecord.stream), responseRecord.getInt((byte) 0));
                    progressInputStream.close();
                    MORANGE.log(">>>>= " + count + " b, " +
                            (System.currentTimeMillis() - timestamp1) + "ms.");
                }
                loader.finish();
            }
        }
    }

    public final void run() {
        do {
            int counter;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    instance = null;
                    return;
                }
                current = (CacheEntry) queue.firstElement();
                queue.removeElementAt(0);
                counter = 5;
            }
            // Only interrupted transfers are retried
            while (counter > 0) {
                try {
                    loadCurrent();
                    break;
                } catch (Throwable loadException) {
                    loader.finish();
                    Controller controller;
                    if (current.name != null && (controller = (Controller) ChatController.getInstance().takePending(
                            current.name)) != null) {
                        controller.onResponse((CacheEntry) null, (byte[]) null);
                    }
                    MORANGE.log("THR: " + loadException);
                    if (loadException instanceof InterruptedIOException) {
                        counter--;
                    } else {
                        break;
                    }
                }
            }
            if (counter <= 0) {
                MORANGE.instance.connection.disconnect();
            }
            synchronized (queue) {
                current = null;
            }
        } while (true);
    }
}
