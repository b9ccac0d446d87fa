/*
 * Answers a long list of the program's callback and service interfaces with empty bodies and fixed
 * results, keeping no state, so calls may come in any order. Queries mostly report nothing
 * available: null, false, 0 or -1. The exceptions are hasChanges, isConnected and isForeground,
 * which return true, and batteryLevel, which returns 100. getPlatformName is the one result read
 * at run time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class PlatformManager implements TimeListener, ElementHandler, PacketListener, StreamWritable, SessionPlugin, ContactSink, KeyValueSink, StreamProgressListener, ConnectionListener, TransferCallback, FileCallback, SyncTask, FieldSink, ValueSlotCounts, AttributeHandler, SmsProvider, SnapshotProvider, ImageLoadListener, SelectionListener, EventHandler, UrlSchemeHandler, Sortable, Timestamped, QueuedTask, DataSink, FormSubmitter, DataCallback, IncomingSmsListener, HiddenItem, PhoneBookWriter, VectorConsumer, ImageSource, TabPage, CanvasHost, TransferEvents, TextReceiver, SuspendListener, DataListener {
	public final void onTimeSet(long time) {
		
    }

	public final void handle(SystemCodec element) {
		
    }

	/**
	 * Every parse yields null and reads nothing from the stream.
	 */
	public final ServiceMessage parse(int v, InputStream is) throws IOException {
		return null;
	}

	public final void process(String key, ServiceMessage record, int command) {
	}

	public final void onLogin(String text) {
		
    }

	public final void onConnected() {
	
    }

	public final void onStart() {
	
    }

	public final void onDisconnected() {
	
    }

	public final void put(String key, Object value) {
	
    }

	public final void setInputFilter(StreamProgressListener listener) {
	
    }

	/**
	 * Returns no data and leaves the size array unwritten.
	 */
	public final byte[] readChunk(int offset, int maxLength, Object lock, int[] size) {
		return null;
	}

	public final void onPick(FileEntry entry) {
	
    }

	public final void onPickBytes(FileEntry entry) {
	
    }

	/**
	 * Accepts no chunk; the result is always status 0.
	 */
	public final byte writeChunk(String key, String id, String fileName, int totalSize, int offset, byte[] data, Object lock) {
		return 0;
	}

	public final void onResult(String url, String path, byte status) {
	
    }

	/**
	 * The callback is never invoked, and the slot array keeps whatever the caller put in it.
	 */
	public final void requestConnection(FileCallback callback, String fileName, int fileSize, Object[] slot) {
	
    }

	/**
	 * None of the file picking or upload calls reaches the callback, so a caller waiting on it
	 * gets no answer.
	 */
	public final void pickFile(FileCallback callback, String[] patterns, int fileType) {
	
    }

	public final void pickFileToSend(FileCallback callback, String[] patterns, int fileType) {
	
    }

	public final void uploadFile(FileCallback callback, String fullPath, int offset, String key) {
	
    }

	public final void restoreConnection(String name, Object[] values) {
	
    }

	public final void openConnection(String type, Object[] data) {
	
    }

	public final void saveBytes(byte[] payload, String key) {
	
    }

	/**
	 * There is no serialized form: the result is null, not an empty array.
	 */
	public final byte[] toBytes() {
		return null;
	}

	public final boolean isImageCached() {
		return false;
	}

	/**
	 * The given FieldSink is never called back.
	 */
	public final void openList(FieldSink field, Object name) {
	
    }

	public final boolean isActive() {
		return false;
	}

	public final boolean isListOpen() {
		return false;
	}

	public final boolean needsTitle() {
		return false;
	}

	public final void showCommands() {
	}

	public final void resume() {
	}

	public final boolean isRunning() {
		return false;
	}

	public final void abort(String message) {
	}

	public final void onDisconnect() {
	}

	public final void cancel() {
	
    }

	public final byte getStatus() {
		return 0;
	}

	public final void start() {
	
    }

	public final void send(String name, String email, String mobile, String office, String home) {
	
    }

	/**
	 * Priority, count and index all report -1 rather than 0.
	 */
	public final int getPriority() {
		return -1;
	}

	public final int getCount() {
		return -1;
	}

	public final int getIndex() {
		return -1;
	}

	public final void pageDown() {
	
    }

	public final void pageUp() {
	
    }

	public final void scrollBy(int dx, int dy) {
	
    }

	public final boolean hasChanges() {
		// Always reports pending changes, unlike the other boolean queries here, which mostly
		// answer false.
		return true;
	}

	public final void deliver(String a, String b, String c, String d, String e) {
	
    }

	public final boolean tryDeliver(String a, String b, String c, String d, String e) {
		return false;
	}

	/**
	 * Writes nothing, so the stream is left at its current position.
	 */
	public final void writeTo(OutputStream out) throws IOException {
	
    }

	/**
	 * All six slot counts are zero, so a ValueStore built from this object gets empty arrays. Its
	 * clear, copy and merge loops then do nothing, and any get or set throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final byte stringSlotCount() {
		return 0;
	}

	public final byte intSlotCount() {
		return 0;
	}

	public final byte longSlotCount() {
		return 0;
	}

	public final byte byteSlotCount() {
		return 0;
	}

	public final byte boolSlotCount() {
		return 0;
	}

	public final byte objectSlotCount() {
		return 0;
	}

	public final void readProperty(byte tag, byte[] data) throws IOException {
	
    }

	/**
	 * Reports the SMS as not sent without trying; SmsTransport is the implementation that opens a
	 * connection.
	 */
	public final boolean send(String destination, String text) {
		return false;
	}

	/**
	 * Starts no listener thread, so the listener never hears of incoming messages.
	 */
	public final void listen(String arg, IncomingSmsListener listener) {
	
    }

	public final boolean openViewfinder(ImageLoadListener listener) {
		return false;
	}

	public final void chooseResolution() {
	
    }

	public final String getResolution() {
		return null;
	}

	/**
	 * Image results, result vectors and events passed in are dropped.
	 */
	public final void onImageReady(byte[] key, Image img, String tag) {
	
    }

	public final boolean isDone() {
		return false;
	}

	public final void onResults(Vector items) {
	
    }

	public final void handleEvent(int value, Object source) {
	
    }

	public final void onPause3() {
	
    }

	public final boolean accept(String url) {
		return false;
	}

	/**
	 * Compares equal to any other Sortable.
	 */
	public final int compareForSort(Sortable other) {
		return 0;
	}

	/**
	 * Time reads 0 and setTime discards its argument, so a value that was set is never visible.
	 */
	public final long getTime() {
		return 0L;
	}

	public final void setTime(long t) {
	
    }

	public final void runTask(TaskQueueThread task, Object data) {
	
    }

	public final void flush() {
	
    }

	/**
	 * Received data is discarded, and flush has nothing to write.
	 */
	public final void receive(Object from, FormPage parser, byte[] data) {
	
    }

	public final String getSubmitMethod() {
		return null;
	}

	public final boolean submitsForm() {
		return false;
	}

	public final void onData(byte[] data) {
	
    }

	public final void onTextMessage(String from, String text) {
	
    }

	public final byte writeContacts(Vector v) {
		return 0;
	}

	public final void accept(Vector v) {
	
    }

	/**
	 * No image of either size: small or large, the result is null.
	 */
	public final Image getImage(boolean small) {
		return null;
	}

	public final void attachTab(PageTab slot) {
	
    }

	public final void setScreen(GameScreen screen) {
	
    }

	/**
	 * Every key code maps to game action 0 and to a null key name.
	 */
	public final int getGameAction(int keyCode) {
		return 0;
	}

	public final String getKeyName(int keyCode) {
		return null;
	}

	public final void setFullScreenMode(boolean on) {
	
    }

	public final void repaint() {
	
    }

	public final void serviceRepaints() {
	
    }

	public final boolean hasPointerEvents() {
		return false;
	}

	public final void setCommandListener(CommandListener listener) {
	
    }

	public final void setTitle(String title) {
	
    }

	/**
	 * Width and height both read 0.
	 */
	public final int getWidth() {
		return 0;
	}

	public final int getHeight() {
		return 0;
	}

	public final boolean isShown() {
		return false;
	}

	public final int getSize() {
		return 0;
	}

	public final boolean isEnabled() {
		return false;
	}

	public final Image getIcon() {
		return null;
	}

	public final Image getBackImage() {
		return null;
	}

	public final boolean isOpen() {
		return false;
	}

	public final int getSpacing() {
		return 0;
	}

	public final int getLimit() {
		return 0;
	}

	public final boolean isLocked() {
		return false;
	}

	public final boolean hasAbsolutePosition() {
		return false;
	}

	public final String getName() {
		return null;
	}

	public final String getDescription() {
		return null;
	}

	/**
	 * Opens nothing and returns null without throwing.
	 */
	public final Connection openConnection() throws IOException {
		return null;
	}

	public final boolean hasBevel() {
		return false;
	}

	public final String getUrl() {
		return null;
	}

	public final void setName(String name) {
	
    }

	public final boolean isEmpty() {
		return false;
	}

	public final void receiveText(String text) {
	
    }

	public final void onSuspendChanged(boolean selected) {
	
    }

	public final void onData(String key, byte[] data) {
	
    }

	public final boolean isReady() {
		return false;
	}
	// Platform (BlackBerry) API; MORANGE.phone uses it only when a platform
	// implementation is present, this class answers as a plain device.
	public final void initialize() {
	}

	public final boolean isBusy() {
		return false;
	}

	public final boolean isConnected() {
		// Always connected and always in the foreground; both answer true.
		return true;
	}

	public final boolean isForeground() {
		return true;
	}

	public final boolean wasAutoStarted() {
		return false;
	}

	public final String getPlatformName() {
		// The only value not fixed in code is the MIDP platform property, which System.getProperty
		// returns as null if the device does not define it.
		return System.getProperty("microedition.platform");
	}

	public final int getPlatformId() {
		return 0;
	}

	public final String getImei() {
		// No device identifiers: IMEI and IMSI both read null.
		return null;
	}

	public final String getImsi() {
		return null;
	}

	public final int getBarHeight() {
		return 0;
	}

	public final Image getPhoto() {
		return null;
	}

	public final Image captureImage() {
		return null;
	}

	public final int batteryLevel() {
		// Battery level is fixed at 100.
		return 100;
	}

	public final int getState() {
		return 0;
	}

	public final boolean needsSmallChunks() {
		// Never asks for small transfer chunks.
		return false;
	}
}
