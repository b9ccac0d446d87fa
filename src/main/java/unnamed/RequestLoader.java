package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP client of DownloadThread: one request at a time.
 */
public class RequestLoader {
    /** Return the open response stream instead of the buffered body. */
    public boolean streaming;
    /** Set by abort(); the answer is dropped. */
    public volatile boolean aborted;
    private HttpConnection connection;
    private InputStream input;

    /**
     * Opens url with the given method (POST when a body is given), sends headers and body, and returns
     * the response stream (streaming) or the whole response body.
     */
    public Object request(String method, String url, Hashtable headers, ByteData body, Object options) throws Exception {
        this.aborted = false;
        this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        this.connection.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
        if (headers != null) {
            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                this.connection.setRequestProperty(name, (String) headers.get(name));
            }
        }
        if (body != null && body.data != null) {
            this.connection.setRequestProperty("Content-Length", Integer.toString(body.data.length));
            OutputStream out = this.connection.openOutputStream();
            out.write(body.data);
            out.close();
        }
        int code = this.connection.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            this.finish();
            throw new IOException("HTTP " + code);
        }
        this.input = this.connection.openInputStream();
        if (this.streaming) {
            return this.input;
        }
        byte[] answer = StreamUtil.readAll(this.input);
        this.finish();
        return answer;
    }

    /** Stops the current request. */
    public void abort() {
        this.aborted = true;
        this.finish();
    }

    /** Closes stream and connection. */
    public void finish() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        this.input = null;
        this.connection = null;
    }
}
