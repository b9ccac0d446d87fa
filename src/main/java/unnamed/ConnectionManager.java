package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionManager
implements Runnable,
ConnectionListener {
    public volatile boolean running = false;
    public volatile boolean connected = false;
    public Vector pendingPackets;
    public Thread thread;
    public Connection connection;
    public BufferedSocketOutputStream outputStream;
    public ProgressInputStream inputStream;
    public MessageReceiver receiver = null;
    public int state;
    /** Non-zero: send the cmd-42 performance reports (nothing sets it yet). */
    public int perfReports;
    public static final byte[] pingPacket = new PacketRecord(1, new ByteData("P".getBytes())).toBytes();
    public MORANGE owner;
    private Hashtable attributes = new Hashtable();
    private Vector serverQueue;
    public static String[] serverAddresses;
    private String serverNotice = null;
    private byte wasRunning = -1;
    public Object writeLock = new Object();
    private String serverInfo;
    public int bytesIn;
    public int bytesOut;
    private String username;
    private String password;

    public ConnectionManager(MORANGE owner) {
        this.owner = owner;
        this.state = 0;
        this.receiver = new MessageReceiver(this);
        this.pendingPackets = new Vector();
    }

    public static void loadServerList() {
        serverAddresses = StringUtil.split(new StringBuffer().append(MORANGE.instance.getAppProperty("SvrI")).append(",").append(ConfigStore.get("SINTERNET")).toString(), ",");
        // parsed, but the result is not kept
        StringUtil.split(new StringBuffer().append(MORANGE.instance.getAppProperty("SvrA")).append(",").append(ConfigStore.get("SAPICENTER")).toString(), ",");
    }

    private void rotateServers() {
        if (this.serverQueue == null || this.serverQueue.isEmpty()) {
            return;
        }
        int n = (int)(System.currentTimeMillis() % this.serverQueue.size());
        Object server = this.serverQueue.elementAt(n);
        this.serverQueue.setElementAt(this.serverQueue.firstElement(), n);
        this.serverQueue.setElementAt(server, 0);
    }

    public final void dropCurrentServer() {
        if (this.serverQueue == null || this.serverQueue.isEmpty()) {
            return;
        }
        this.serverQueue.removeElementAt(0);
        this.rotateServers();
    }

    private boolean isLoggingIn() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }

    public final int getBytesSent() {
        return this.bytesOut + (this.outputStream == null ? 0 : this.outputStream.bytesWritten);
    }

    public final int getBytesReceived() {
        return this.bytesIn + (this.inputStream == null ? 0 : this.inputStream.bytesRead);
    }

    public final void setInputFilter(StreamProgressListener marker) {
        if (this.inputStream != null) {
            this.inputStream.progressListener = marker;
        }
    }

    public final void skipInput() throws IOException {
        if (this.inputStream != null) {
            this.inputStream.skip(this.inputStream.remainingBytes);
        }
    }

    public final void putAttribute(String key, Object value) {
        if (StringUtil.isEmpty(key) || value == null) {
            return;
        }
        this.attributes.put(key, value);
    }

    public final void sendCommand(String key, int command, int mode, StreamWritable payload, Object attribute) {
        this.putAttribute(key, attribute);
        PacketRecord packetRecord = new PacketRecord();
        packetRecord.setString((byte)0, key);
        packetRecord.setInt((byte)0, command);
        packetRecord.child = payload;
        this.sendPacket(packetRecord, mode);
    }

    private void sendPacket(PacketRecord packetRecord, int mode) {
        this.queuePacket(packetRecord.toBytes(), mode);
    }

    private void sendPacket(PacketRecord packetRecord) {
        this.sendPacket(packetRecord, 0);
    }

    public final Object takeAttribute(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        return this.attributes.remove(key);
    }

    private void sendQueued(Vector queue) throws IOException {
        do {
            byte[] packet;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                packet = (byte[])queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                this.writePacket(packet);
            }
            catch (IOException iOException) {
                synchronized (queue) {
                    queue.insertElementAt(packet, 0);
                }
                throw iOException;
            }
        } while (true);
    }

    private boolean queuePacket(byte[] packet, int mode) {
        if (packet == null) {
            return false;
        }
        if (this.state != 1) {
            if (mode == 1 || mode == 2) {
                PendingDataStore pendingDataStore = new PendingDataStore("");
                try {
                    int recordId = pendingDataStore.addRecord(packet);
                    this.owner.logger.log(new StringBuffer().append("C.S.O.S.A: ").append(recordId).toString());
                }
                catch (Exception exception) {
                    // the packet is dropped if it cannot be stored
                }
            }
            if (mode == 2 && !this.isLoggingIn()) {
                this.owner.loginStored(true);
            }
            return false;
        }
        synchronized (this.pendingPackets) {
            this.pendingPackets.addElement(packet);
            this.pendingPackets.notifyAll();
        }
        return true;
    }

    public final PacketRecord readPacket() throws IOException {
        if (this.inputStream == null) {
            this.inputStream = new ProgressInputStream(((StreamConnection)this.connection).openInputStream(), this.connection);
        }
        if (this.inputStream.isAvailable()) {
            this.inputStream.readLength();
            int length;
            if ((length = this.inputStream.remainingBytes) < 13) {
                this.skipInput();
                MORANGE.log(new StringBuffer().append("C.ID: ").append(length).toString());
                return null;
            }
            MORANGE.log(new StringBuffer().append(">> ").append(length).toString());
            if (length <= 1000000) {
                return new PacketRecord(this.inputStream);
            }
            throw new IOException("!!!Invalid packet!!!");
        }
        return null;
    }

    private void replayStoredPackets() {
        PendingDataStore pendingDataStore = new PendingDataStore("");
        if (!pendingDataStore.tryOpen()) {
            return;
        }
        int[] recordIds = pendingDataStore.getAllRecordIds();
        if (recordIds != null) {
            int n = 0;
            while (n < recordIds.length) {
                int recordId = recordIds[n];
                byte[] packet = pendingDataStore.getRecord(recordId);
                if (packet == null) {
                    n++;
                    continue;
                }
                this.owner.logger.log(new StringBuffer().append("C.SPD ").append(recordId).toString());
                this.queuePacket(packet, 0);
                ++n;
            }
        }
        pendingDataStore.destroyStore();
        pendingDataStore.close();
    }

    public final void logout() {
        this.sendPacket(new PacketRecord(5, null));
        this.username = null;
        this.password = null;
    }

    private byte tryLogin(String user, String pass) throws Exception {
        try {
            return this.attemptLogin(user, pass);
        }
        catch (Exception exception) {
            throw exception;
        }
    }

    private byte attemptLogin(String user, String pass) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(StringUtil.passwordBytes(pass));
        StreamUtil.writeInt(byteArrayOutputStream, 1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(StringUtil.toBytes(user));
        byte[] loginBlock = new byte[128];
        byte[] encoded = StreamUtil.toByteArray(byteArrayOutputStream);
        System.arraycopy(encoded, 0, loginBlock, 0, encoded.length);
        PacketRecord packetRecord = new PacketRecord(3, new ByteData(loginBlock));
        this.writePacket(packetRecord.toBytes());
        int result = 4;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start <= 120000L) {
            PacketRecord response;
            if ((response = this.readPacket()) != null) {
                InputStream inputStream = response.stream;
                int status = StreamUtil.readInt(inputStream);
                StreamUtil.readInt(inputStream);
                this.owner.mode = StreamUtil.readInt(inputStream);
                StreamUtil.readInt(inputStream);
                StreamUtil.readInt(inputStream);
                StreamUtil.readInt(inputStream);
                if (inputStream.available() > 0) {
                    byte[] info = new byte[32];
                    StreamUtil.readFully(inputStream, info);
                    this.serverInfo = StringUtil.fromBytes(info);
                    MORANGE.log(new StringBuffer().append("C.DA.C: ").append(this.serverInfo).toString());
                }
                if (inputStream.available() > 0) {
                    this.serverNotice = StringUtil.fromBytes(StreamUtil.readBytes(inputStream));
                    MORANGE.log(new StringBuffer().append("DA.LEMF: ").append(this.serverNotice).toString());
                }
                if ((this.owner.mode & 2) != 0 || status == 4) {
                    MORANGE.log("C.DA.B");
                    result = 6;
                    break;
                }
                if (status == 1) {
                    MORANGE.log("C.DA.WUP");
                    result = 2;
                    break;
                }
                if (status == 2) {
                    MORANGE.log("C.DA.SM");
                    result = 3;
                    break;
                }
                if (status == 0) {
                    MORANGE.log("C.DA.OK");
                    result = 0;
                    break;
                }
                if (status == 3) {
                    MORANGE.log("C.DA.TMC");
                    result = 5;
                    break;
                }
            }
            this.skipInput();
            try {
                Thread.sleep(1000L);
            }
            catch (Exception exception) {}
        }
        this.skipInput();
        if (result == 0) {
            this.state = 1;
        }
        return (byte)result;
    }

    private synchronized void closeConnections() {
        try {
            if (this.inputStream != null) {
                this.bytesIn += this.inputStream.bytesRead;
                try {
                    this.inputStream.close();
                }
                catch (Exception exception) {
                    MORANGE.log(new StringBuffer().append("C.CC1: ").append(exception).toString());
                }
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.bytesOut += this.outputStream.bytesWritten;
                try {
                    this.outputStream.closeStream();
                }
                catch (Exception exception) {
                    MORANGE.log(new StringBuffer().append("C.CC2: ").append(exception).toString());
                }
                this.outputStream = null;
            }
            if (this.connection != null) {
                if (this.connection instanceof SocketConnection) {
                    try {
                        ((SocketConnection)this.connection).setSocketOption(SocketConnection.LINGER, 0);
                    }
                    catch (Exception exception) {
                        MORANGE.log(new StringBuffer().append("C.CC3: ").append(exception).toString());
                    }
                }
                try {
                    this.connection.close();
                }
                catch (Exception exception) {
                    MORANGE.log(new StringBuffer().append("C.CC4: ").append(exception).toString());
                }
                this.connection = null;
            }
            return;
        }
        catch (Exception exception) {
            this.inputStream = null;
            this.outputStream = null;
            this.connection = null;
            MORANGE.log(new StringBuffer().append("C.CC: ").append(exception).toString());
            return;
        }
    }

    private void reset() {
        this.receiver.stop();
        this.state = 0;
        this.closeConnections();
        this.owner.resumePlugins();
    }

    private static String stripScheme(String url) {
        url = url.substring(url.indexOf("://") + "://".length());
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private void connect(String url) throws Exception {
        if (!StringUtil.isEmpty(url)) {
            ConnectionManager.stripScheme(url);
        }
        while (!Screen.manager.isReady()) {
            Thread.sleep(100L);
        }
        try {
            if (MORANGE.phone != null) {
                this.connection = (StreamConnection)MORANGE.phone.openConnection();
            } else {
                this.connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
            }
        }
        catch (Exception exception) {
            MORANGE.log(new StringBuffer().append("C.C1: ").append(exception).toString());
            throw exception;
        }
        if (this.connection == null) {
            MORANGE.log("C.C.CCS");
            throw new Exception("Connection error.");
        }
    }

    public final void stop() {
        this.clearFlags(3);
    }

    public final void disconnect() {
        this.clearFlags(1);
    }

    private void clearFlags(int flags) {
        if ((flags & 2) != 0) {
            this.running = false;
        }
        if ((flags & 1) != 0) {
            this.connected = false;
        }
        synchronized (this.pendingPackets) {
            this.pendingPackets.notifyAll();
        }
        this.receiver.stop();
    }

    public final boolean isIdle() {
        if (this.running || this.connected || this.thread != null) {
            return false;
        }
        return true;
    }

    public final boolean start() {
        if (StringUtil.isEmpty(this.username) || StringUtil.isEmpty(this.password)) {
            return false;
        }
        // a connection just stopped (logout then login, S18.14): let its thread end first
        Thread stopping = this.thread;
        if (stopping != null && !this.running && stopping != Thread.currentThread()) {
            try {
                stopping.join(10000);
            } catch (InterruptedException e) {
            }
        }
        if (this.thread != null) {
            return false;
        }
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
        return true;
    }

    private void sendLoop() {
        this.receiver.start();
        while (this.connected && this.running) {
            synchronized (this.pendingPackets) {
                if (this.pendingPackets.isEmpty()) {
                    try {
                        this.pendingPackets.wait();
                    }
                    catch (Exception exception) {}
                }
            }
            try {
                this.sendQueued(this.pendingPackets);
                continue;
            }
            catch (IOException iOException) {
                MORANGE.showAlert(new StringBuffer().append("rt: ").append(iOException).toString(), true);
            }
            break;
        }
    }

    public final void run() {
        int attempt = 0;
        while (this.running) {
            ++attempt;
            MORANGE.log(new StringBuffer().append("C.L: ").append(attempt).toString());
            MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Connecting")).append("...").toString());
            byte result;
            if ((result = this.login()) == 0) {
                MessageBanner.clearMessage();
                break;
            }
            this.closeConnections();
            if (result == 2) {
                MessageBanner.showFor(Localizer.translate(MORANGE.instance.loginError ? "Wrong username and/or password" : "Disconnected by server."), 30000L);
                this.owner.logout();
                MORANGE.showCurrentScreen();
                this.thread = null;
                return;
            }
            if (result == 3) {
                MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Permission error.")).append(" ").append(Localizer.translate("Please restart.")).toString());
                this.owner.logout();
                MORANGE.showCurrentScreen();
                this.thread = null;
                return;
            }
            if (result == 1) {
                MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Network error.")).append(attempt < 10 ? "" : new StringBuffer().append(" ").append(Localizer.translate("Please restart.")).toString()).toString());
                try {
                    Thread.sleep(10000L);
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
        }
        if (!this.running) {
            MessageBanner.clearMessage();
            this.thread = null;
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            StreamUtil.writeBytes(byteArrayOutputStream, StringUtil.toBytes(MORANGE.instance.clientInfo));
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.sendPacket(new PacketRecord(29, new ByteData(byteArrayOutputStream.toByteArray())));
        if (this.wasRunning == -1) {
            this.wasRunning = (byte)("1".equals(ConfigStore.get("IsRunning")) ? 1 : 0);
            ConfigStore.put("IsRunning", "1");
        }
        if (this.wasRunning == 1) {
            this.wasRunning = 0;
            this.sendCommand(null, 18, 0, new SystemCodec().set((byte)19, null), null);
        }
        while (this.running) {
            this.sendCommand(null, 18, 0, new SystemCodec().set((byte)11, null), null);
            if (MORANGE.phone != null) {
                Vector stateVector = new Vector();
                stateVector.addElement(new Integer(MORANGE.phone.getState()));
                this.sendCommand(null, 18, 0, new SystemCodec().set((byte)12, stateVector), null);
            }
            Vector vector = new Vector();
            vector.addElement("");
            this.sendCommand(null, 18, 0, new SystemCodec().set((byte)17, vector), null);
            MORANGE.instance.postStatus((byte)1, MORANGE.isVisible());
            this.owner.pausePlugins();
            this.connected = true;
            this.sendLoop();
            this.reset();
            int retry = 1;
            while (this.running) {
                MORANGE.log(new StringBuffer().append("C.RL: ").append(retry).toString());
                ++retry;
                try {
                    Thread.sleep(10000L);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                if (!this.running) {
                    break;
                }
                if (retry % 3 == 0) {
                    MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Connecting")).append("...").toString());
                }
                byte reconnectResult;
                if ((reconnectResult = this.reconnect()) == 0) {
                    MessageBanner.clearMessage();
                    break;
                }
                this.closeConnections();
                if (reconnectResult == 2) {
                    MessageBanner.setMessage(Localizer.translate("Disconnected by server."));
                    this.owner.logout();
                    MORANGE.showCurrentScreen();
                    this.thread = null;
                    return;
                }
                if (reconnectResult == 3) {
                    MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Permission error.")).append(" ").append(Localizer.translate("Please restart.")).toString());
                    this.owner.logout();
                    MORANGE.showCurrentScreen();
                    this.thread = null;
                    return;
                }
                if (reconnectResult == 1) {
                    MessageBanner.setMessage(new StringBuffer().append(Localizer.translate("Network error.")).append(retry < 10 ? "" : new StringBuffer().append(" ").append(Localizer.translate("Please restart.")).toString()).toString());
                }
            }
        }
        this.thread = null;
    }

    private void writePacket(byte[] packet) throws IOException {
        synchronized (this.writeLock) {
            if (this.outputStream == null) {
                this.outputStream = new BufferedSocketOutputStream(((StreamConnection)this.connection).openOutputStream(), this.connection);
            }
            MORANGE.log(new StringBuffer().append("<<- ").append(packet.length).toString());
            StreamUtil.writeFrame(this.outputStream, packet);
            MORANGE.log(new StringBuffer().append("<<o ").append(packet.length).toString());
            return;
        }
    }

    public final void sendPing() {
        if (this.state == 1) {
            this.queuePacket(pingPacket, 0);
        }
    }

    public final void setCredentials(String user, String pass) {
        this.username = user.toLowerCase();
        this.password = pass;
    }

    private byte loginWithServers(String user, String pass, byte fallback) throws Exception {
        this.serverInfo = null;
        String[] addresses = serverAddresses;
        int n = 0;
        while (n < addresses.length) {
            try {
                this.connect(addresses[n]);
                return this.tryLogin(user, pass);
            }
            catch (Exception exception) {
                if (exception instanceof SecurityException) {
                    throw exception;
                }
                this.closeConnections(); // the next server gets its own streams
                ++n;
                continue;
            }
        }
        return fallback;
    }

    private byte login() {
        try {
            this.state = 2;
            byte result = this.loginWithServers(this.username, this.password, (byte)4);
            String notice = this.serverNotice;
            this.serverNotice = null;
            if (!StringUtil.isEmpty(notice)) {
                Screen.manager.currentScreen.showMessageBox(notice, 1);
            }
            switch (result) {
                case 2: {
                    MORANGE.instance.defaultUser = "";
                    ConfigStore.put("DEFAULT_USER", "");
                    ConfigStore.put(new StringBuffer().append("PASSWORDMD5_").append(this.username).toString(), "");
                    this.username = null;
                    this.password = null;
                    MORANGE.instance.username = null;
                    MORANGE.instance.password = null;
                    this.state = 0;
                    MORANGE.log("C.L.R1");
                    return 2;
                }
                case 4: {
                    this.state = 0;
                    MORANGE.log("C.L.R3");
                    return 1;
                }
                case 3: 
                case 5: {
                    this.state = 0;
                    MORANGE.log("C.L.R4");
                    return 1;
                }
                case 1: {
                    this.state = 0;
                    MORANGE.log("C.L.R2");
                    return 1;
                }
                case 6: {
                    this.state = 0;
                    MORANGE.log("C.L.R6");
                    return 2;
                }
                default: {
                    break;
                }
            }
        }
        catch (SecurityException securityException) {
            this.owner.logger.log(new StringBuffer().append("C.L1: ").append(securityException).toString());
            return 3;
        }
        catch (Exception exception) {
            this.owner.logger.log(new StringBuffer().append("C.L2: ").append(exception).toString());
            MORANGE.showCurrentScreen();
            return 1;
        }
        this.owner.username = this.username;
        this.owner.password = this.password;
        ConfigStore.put(new StringBuffer().append("PASSWORDMD5_").append(this.username).toString(), MORANGE.instance.noAutoLogin ? "" : this.password);
        ConfigStore.get(new StringBuffer().append("VERIFIED_MOBILE_").append(this.username).toString());
        if (!MORANGE.instance.loggedIn) {
            HomeScreen.getInstance().refreshHome();
        }
        try {
            this.replayStoredPackets();
        }
        catch (Exception exception) {
            this.owner.logger.log(new StringBuffer().append("C.L.SPD: ").append(exception).toString());
        }
        this.owner.startPlugins();
        return 0;
    }

    private byte reconnect() {
        try {
            this.state = 2;
            byte result = this.loginWithServers(this.username, this.password, (byte)4);
            String notice = this.serverNotice;
            this.serverNotice = null;
            if (!StringUtil.isEmpty(notice)) {
                Screen.manager.currentScreen.showMessageBox(notice, 1);
            }
            switch (result) {
                case 6: {
                    this.state = 0;
                    MORANGE.log("C.RL.R5");
                    return 2;
                }
                case 2: {
                    MORANGE.instance.defaultUser = "";
                    ConfigStore.put("DEFAULT_USER", "");
                    ConfigStore.put(new StringBuffer().append("PASSWORDMD5_").append(this.username).toString(), "");
                    this.state = 0;
                    MORANGE.log("C.RL.R1");
                    return 2;
                }
                case 4: {
                    this.state = 0;
                    MORANGE.log("C.RL.R3");
                    return 1;
                }
                case 3: 
                case 5: {
                    this.state = 0;
                    MORANGE.log("C.RL.R4");
                    return 1;
                }
                case 1: {
                    this.state = 0;
                    MORANGE.log("C.RL.R2");
                    return 1;
                }
                case 0: {
                    MORANGE.log("C.RL.R6");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (SecurityException securityException) {
            this.owner.logger.log(new StringBuffer().append("C.RL1: ").append(securityException).toString());
            return 3;
        }
        catch (Exception exception) {
            this.owner.logger.log(new StringBuffer().append("C.RL2: ").append(exception).toString());
            return 1;
        }
        try {
            this.replayStoredPackets();
        }
        catch (Exception exception) {
            this.owner.logger.log(new StringBuffer().append("C.RL.SPD: ").append(exception).toString());
        }
        return 0;
    }
}
