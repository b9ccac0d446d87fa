/*
 * A single background worker runs queued HTTP requests one at a time. enqueue adds an entry to the
 * static queue and starts the worker if none is running. run takes the head of the queue into
 * current and calls loadCurrent, retrying only after interrupted transfers. The worker exits once
 * the queue is empty. cancel removes a queued entry, or aborts the shared loader when the entry is
 * the one in progress. All hand-offs between callers and the worker go through the queue's lock.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

public final class DownloadThread extends Thread {
    /**
     * Non-null while a worker thread exists; run sets it back to null under the queue lock just
     * before the worker exits.
     */
    private static DownloadThread instance = null;
    private static Vector queue = new Vector();
    /**
     * Entry being loaded right now, null between requests; cancel reads it to decide whether to
     * abort the loader.
     */
    private static HttpRequestEntry current;
    /**
     * One loader serves every request, so cancel can abort the transfer in progress from another
     * thread.
     */
    private static RequestLoader loader = new RequestLoader();

    private DownloadThread() {
    }

    /**
     * True while anything is queued, a request is loading, or a worker is still alive.
     */
    public static boolean isBusy() {
        return !queue.isEmpty() || current != null || instance != null;
    }

    public static void enqueue(HttpRequestEntry entry) {
        synchronized (queue) {
            queue.addElement(entry);
            // run clears instance under this same lock before it returns, so a new entry is either
            // taken by the running loop or starts a new worker; it is never stranded.
            if (instance == null) {
                instance = new DownloadThread();
                instance.start();
            }
        }
    }

    /**
     * Does nothing for an empty key. Only the first queued entry with that key is removed. If the
     * entry is already loading, it is stopped through the loader instead.
     */
    public static void cancel(String key) {
        if (!StringUtil.isEmpty(key)) {
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++)
                    if (StringUtil.equal(((HttpRequestEntry) queue.elementAt(i)).key, key)) {
                        queue.removeElementAt(i);
                        break;
                    }
                if (current != null && StringUtil.equal(key, current.key)) {
                    loader.abort();
                }
            }
        }
    }

    /**
     * Called by run with current set. Any exception thrown here becomes a failed attempt in run.
     */
    private static void loadCurrent() throws Throwable {
        // Entries that are not secure load nothing; the method returns normally and run counts
        // them as done.
        if (current.secure) {
            loader.streaming = true;
            InputStream inputStream = null;
            try {
                inputStream = (InputStream) loader.request(current.method, current.url, current.headers,
                        current.payload, current.options);
            } catch (Throwable e) {
                MORANGE.log("THR.PCR-1: " + e);
                throw e;
            }
            // After an abort nothing is parsed and finish is not called here.
            if (!loader.aborted) {
                if (inputStream != null) {
                    long start = System.currentTimeMillis();
                    ProgressInputStream progressInputStream =
                            new ProgressInputStream(inputStream, null);
                    progressInputStream.readLength();
                    int count = progressInputStream.totalBytes;
                    // A zero or negative length throws a plain Exception, which run does not
                    // retry.
                    if (count <= 0) {
                        throw new Exception("THR.PCR1: " + count + " " + current.method);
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
                        // The limit is the smaller of 0x1e8480 (2,000,000) bytes and free memory.
                        // With 500,000 bytes free, a 600,000-byte response is read whole, logged
                        // and rejected here. IOException is not an InterruptedIOException, so run
                        // does not retry it.
                        throw new IOException("$$$MO_WAP_ERROR$$$");
                    }
                    PacketRecord packet =
                            new PacketRecord(progressInputStream);
                    // The body is parsed with the command codec and handed over together with the
                    // packet's int field 0, under the request's key.
                    WebServiceClient.getInstance().process(current.key, WebServiceClient.getInstance().parse(
                            WebCodec.command, packet.stream), packet.getInt((byte) 0));
                    progressInputStream.close();
                    MORANGE.log(">>>>= " + count + " b, " +
                            (System.currentTimeMillis() - start) + "ms.");
                }
                loader.finish();
            }
        }
    }

    /**
     * Serves one entry per pass until the queue is empty, then clears instance and ends the
     * thread.
     */
    public final void run() {
        do {
            int attemptsLeft;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    instance = null;
                    return;
                }
                current = (HttpRequestEntry) queue.firstElement();
                queue.removeElementAt(0);
                // Up to 5 attempts per entry.
                attemptsLeft = 5;
            }
            // Only interrupted transfers are retried
            while (attemptsLeft > 0) {
                try {
                    loadCurrent();
                    break;
                } catch (Throwable loadException) {
                    // On every failed attempt the loader is finished, and any pending controller
                    // for the key gets a null response.
                    loader.finish();
                    Controller controller;
                    if (current.key != null && (controller = (Controller) WebServiceClient.getInstance().takePending(
                            current.key)) != null) {
                        controller.onResponse((HttpRequestEntry) null, (byte[]) null);
                    }
                    MORANGE.log("THR: " + loadException);
                    if (loadException instanceof InterruptedIOException) {
                        attemptsLeft--;
                    } else {
                        break;
                    }
                }
            }
            // attemptsLeft only reaches 0 after five interrupted attempts; in that case the
            // connection is dropped.
            if (attemptsLeft <= 0) {
                MORANGE.instance.connection.disconnect();
            }
            synchronized (queue) {
                // Cleared under the lock so a later cancel for the same key does not abort the
                // next request.
                current = null;
            }
        } while (true);
    }
}
