package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One photo upload of the page script API (photo.uploadPhoto): reads a local file and sends it
 * through the page controller as one upload TransferRequest, then reports to TaskScheduler.
 */
public class PhotoUploadJob implements Runnable {
    private String file;
    private ScriptRunner worker;
    private int index;
    private int sent;
    private int total = -1;
    /** 0 waiting, 1 uploading, 2 done, 3 failed */
    private int state;

    public PhotoUploadJob(String file, ScriptRunner worker, int index) {
        this.file = file;
        this.worker = worker;
        this.index = index;
    }

    public void execute() {
        TaskScheduler.getInstance().addListener(this);
        new Thread(this).start();
    }

    public void run() {
        byte code = 3;
        Connection connection = null;
        InputStream in = null;
        try {
            connection = Connector.open(this.file, Connector.READ);
            in = ((StreamConnection) connection).openInputStream();
            byte[] data = StreamUtil.readAll(in);
            in.close();
            this.total = data.length;
            this.state = 1;
            String name = StringUtil.getFileName(this.file);
            Vector args = new Vector();
            args.addElement(name);
            args.addElement(name);
            args.addElement(name);
            args.addElement(new Integer(data.length));
            args.addElement(new Integer(0));
            args.addElement(data);
            Object lock = new Object();
            TransferRequest request = new TransferRequest(name, args, lock);
            synchronized (lock) {
                ((FormPage) this.worker.screen).controller.enqueue(request);
                lock.wait();
            }
            code = request.code;
            if (code == 0) {
                this.sent = data.length;
            }
        } catch (Exception e) {
            MORANGE.log("PU: " + this.file + " " + e);
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        this.state = code == 0 ? 2 : 3;
        TaskScheduler.getInstance().finishRequest(this, Integer.toString(code), this.file, this.getResult().toString());
    }

    /** JSON description of the job: file, index, sent, total, state. */
    public Object getResult() {
        JsonObject result = new JsonObject();
        result.put("file", this.file);
        result.put("index", new Integer(this.index));
        result.put("sent", new Integer(this.sent));
        result.put("total", new Integer(this.total));
        result.put("state", new Integer(this.state));
        return result;
    }
}
