package unnamed;

import java.util.Vector;

public final class ContactUpdateTask implements ContactSink, VectorConsumer {
	private int flags;
	private int id2;
	private ScriptRunner connection;
	private boolean batchMode = false;

	private ContactUpdateTask(int flags, int id2, ScriptRunner connection, boolean batchMode) {
		this.flags = flags;
		this.id2 = id2;
		this.connection = connection;
		this.batchMode = batchMode;
	}

	public static void submitWithId(int flags, int id, ScriptRunner connection, boolean batchMode) {
		ContactUpdateTask transfer = new ContactUpdateTask(flags, id, connection, batchMode);
		App.getInstance().selectContact(transfer);
	}

	public static void submit(int id, ScriptRunner connection, boolean batchMode) {
		ContactUpdateTask transfer = new ContactUpdateTask(0, id, connection, batchMode);
		App.getInstance().selectContacts(transfer);
	}

	private boolean hasField(int flag, String value) {
		if ((flags & flag) != 0 && StringUtil.isEmpty(value))
			return false;
		return true;
	}

	public boolean tryDeliver(String firstPageUrl, String lastPageUrl, String flags, String interest, String genre) {
		if (hasField(1, lastPageUrl) && hasField(2, firstPageUrl) && hasField(4, flags) && hasField(16, genre) && hasField(8, interest))
			return true;
		
		return false;
	}

	public void deliver(String firstPageUrl, String lastPageUrl, String flags, String interest, String genre) {
		JsonObject obj = new JsonObject();
		obj.put("name", lastPageUrl);
		obj.put("email", firstPageUrl);
		obj.put("mobile", flags);
		obj.put("office", genre);
		obj.put("home", interest);
		
		connection.jumpToEnd();
		connection.state.position = id2;
		if (batchMode)
			connection.state.objects[0] = obj;
		else
			connection.state.strings[0] = obj.toString();
		connection.run();
	}

	public void accept(Vector contacts) {
		JsonObject obj = new JsonObject();
		for (int i = 0; i < contacts.size(); i++) {
			Contact2 c = (Contact2) contacts.elementAt(i);
			obj.add(toFormData(c));
		}
		
		connection.jumpToEnd();
		connection.state.position = id2;
		if (batchMode)
			connection.state.objects[0] = obj;
		else
			connection.state.strings[0] = obj.toString();
		connection.run();
	}

	public static JsonObject toFormData(Contact2 c) {
		JsonObject obj = new JsonObject();
		obj.put("name", c.getString((byte) 2));
		obj.put("email", c.getString((byte) 1));
		obj.put("mobile", c.getString((byte) 3));
		obj.put("office", c.getString((byte) 5));
		obj.put("home", c.getString((byte) 4));
		return obj;
	}
}
