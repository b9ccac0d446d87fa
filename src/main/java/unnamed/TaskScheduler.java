/*
 * A single shared instance tracks PhotoUploadJob listeners. collectResults gathers each listener's
 * result into one JsonObject. finishRequest removes a finished job and, when setWorker registered
 * a ScriptRunner with a code of 0 or more, resumes that runner at the code. The code, message and
 * history go into string slots 0 to 2, and the number of jobs still listed goes into int slot 0.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler {
    private static TaskScheduler instance;

    private Object lock = new Object();
    private ScriptRunner worker;
    private int workerCode;
    private Vector listeners = new Vector();

    private TaskScheduler() {
        // The constructor publishes itself, which getInstance relies on after creating it.
        instance = this;
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance != null) {
            return instance;
        }

        new TaskScheduler();
        return instance;
    }

    public final void addListener(PhotoUploadJob r) {
        synchronized (this.listeners) {
            // A job already listed is not added twice.
            if (!this.listeners.contains(r)) {
                this.listeners.addElement(r);
            }
        }
    }

    public static void launch(String endpoint, ScriptRunner resultWorker, int code) {
        PhotoUploadJob t = new PhotoUploadJob(endpoint, resultWorker, code);
        t.execute();
    }

    public final JsonObject collectResults() {
        synchronized(this.listeners) {
            JsonObject result = new JsonObject();
            for (int i=0; i<this.listeners.size(); i++) {
                result.add(((PhotoUploadJob)this.listeners.elementAt(i)).getResult());
            }
            return result;
        }
    }

    public final void setWorker(ScriptRunner worker, int code) {
        synchronized(lock) {
            this.worker = worker;
            this.workerCode = code;
        }
    }
    public final void finishRequest(PhotoUploadJob t, String code, String message, String requestHistory) {
        int size;

        synchronized (this.listeners) {
            this.listeners.removeElement(t);
            // The remaining count is read under the same lock as the removal, so it reflects this
            // job being gone.
            size = this.listeners.size();
        }
        ScriptRunner worker = this.worker;
        int workerCode = this.workerCode;


        // A null worker or a negative code turns the callback off.
        if (worker != null && workerCode >= 0) {
            worker.jumpToEnd();
            worker.state.position = workerCode;
            worker.state.strings[0] = StringUtil.orEmpty(code);
            worker.state.strings[1] = StringUtil.orEmpty(message);
            worker.state.strings[2] = StringUtil.orEmpty(requestHistory);
            worker.state.ints[0] = size;
            worker.run();
        }
    }
}
