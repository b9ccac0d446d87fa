package unnamed;

import java.util.Vector;

/**
 * Script API contact.selectOne and contact.selectMany: the user picks phone contacts (PhoneBookScreen); they are
 * handed to the page script as JSON (name, email, mobile, office, home) at its response index.
 */
public final class ContactSelector implements ContactSink, VectorConsumer {
	private int requiredFields;
	private int respIndex;
	private ScriptRunner script;
	private boolean batchMode = false;

	private ContactSelector(int requiredFields, int respIndex, ScriptRunner script, boolean batchMode) {
		this.requiredFields = requiredFields;
		this.respIndex = respIndex;
		this.script = script;
		this.batchMode = batchMode;
	}

	public static void selectOne(int requiredFields, int respIndex, ScriptRunner script, boolean batchMode) {
		ContactSelector selector = new ContactSelector(requiredFields, respIndex, script, batchMode);
		PhoneBookScreen.getInstance().selectContact(selector);
	}

	public static void selectMany(int respIndex, ScriptRunner script, boolean batchMode) {
		ContactSelector selector = new ContactSelector(0, respIndex, script, batchMode);
		PhoneBookScreen.getInstance().selectContacts(selector);
	}

	private boolean hasField(int flag, String value) {
		if ((requiredFields & flag) != 0 && StringUtil.isEmpty(value))
			return false;
		return true;
	}

	public boolean tryDeliver(String email, String name, String mobile, String home, String office) {
		if (hasField(1, name) && hasField(2, email) && hasField(4, mobile) && hasField(16, office) && hasField(8, home))
			return true;
		
		return false;
	}

	public void deliver(String email, String name, String mobile, String home, String office) {
		JsonObject obj = new JsonObject();
		obj.put("name", name);
		obj.put("email", email);
		obj.put("mobile", mobile);
		obj.put("office", office);
		obj.put("home", home);
		
		script.jumpToEnd();
		script.state.position = respIndex;
		if (batchMode)
			script.state.objects[0] = obj;
		else
			script.state.strings[0] = obj.toString();
		script.run();
	}

	public void accept(Vector contacts) {
		JsonObject obj = new JsonObject();
		for (int i = 0; i < contacts.size(); i++) {
			PhoneContact c = (PhoneContact) contacts.elementAt(i);
			obj.add(toFormData(c));
		}
		
		script.jumpToEnd();
		script.state.position = respIndex;
		if (batchMode)
			script.state.objects[0] = obj;
		else
			script.state.strings[0] = obj.toString();
		script.run();
	}

	public static JsonObject toFormData(PhoneContact c) {
		JsonObject obj = new JsonObject();
		obj.put("name", c.getString((byte) 2));
		obj.put("email", c.getString((byte) 1));
		obj.put("mobile", c.getString((byte) 3));
		obj.put("office", c.getString((byte) 5));
		obj.put("home", c.getString((byte) 4));
		return obj;
	}
}
