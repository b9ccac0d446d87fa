/*
 * Holds one room member's ID, display name, gender code and numeric ID, built either from a stream
 * or from given strings. A per-member option menu can be loaded from a stream, and until then the
 * member shares one static empty vector. Equality and hashing both use the ID, compared
 * case-insensitively.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RoomParticipant {
	public String id;
	public String name;
	public int number;
	public byte gender;
	/**
	 * Shared placeholder, which loadOptions swaps for a fresh Vector before adding anything so
	 * this instance is never filled.
	 */
	private static final Vector emptyOptions = new Vector();
	public Vector options;
	private static final MenuCommand cancelItem = new MenuCommand(0, "Cancel", 1, 1000, null);

	public RoomParticipant(InputStream stream) {
		this.gender = 0;
		this.options = emptyOptions;
		this.readFrom(stream);
	}

	public RoomParticipant(String id, String name) {
		this.gender = 0;
		this.options = emptyOptions;
		this.id = id;
		this.setName(name);
		this.parseId();
	}

	private void setName(String name) {
		this.name = name;

		if (StringUtil.isEmpty(name)) return;

		// A two-character prefix sets gender 1 or 2 and is stripped from the name, and getIcon
		// picks the matching icon from that gender code.
		if (name.startsWith("\u2640 ")) {
			this.gender = 2;
			this.name = name.substring(2);
		} else if (name.startsWith("\u2642 ")) {
			this.gender = 1;
			this.name = name.substring(2);
		}

	}

	private void parseId() {
		try {
			// A non-numeric ID leaves number at 0.
			this.number = Integer.parseInt(this.id);
		} catch (Exception e) {
		}
	}

	public final Image getIcon() {
		return this.gender == 1 ? Icons.get(Icons.MALE) : (this.gender == 2 ? Icons.get(Icons.FEMALE) : Icons.get(Icons.DEFAULT));
	}

	public final String getDisplayName() {
		return StringUtil.isEmpty(this.name) ? this.buildDisplayName() : this.name;
	}

	private String buildDisplayName() {
		return StringUtil.trimSuffix(StringUtil.trimSuffix(this.id, MORANGE.instance.domain), Localizer.emailDomain);
	}
	public final void loadOptions(InputStream stream) throws IOException {
		if (this.options == emptyOptions) {
			this.options = new Vector();
		} else {
			this.options.removeAllElements();
		}

		String name = "@" + this.getDisplayName();
		this.options.addElement((new MenuCommand(0, name, 1, -1, "@")).withCustomLabel(name));

		// One count byte precedes the options, and read returns -1 at the end of the stream, in
		// which case the loop reads nothing. Each option is a short name followed by a long value,
		// and its loop index becomes its id.
		int itemCount = stream.read();

		for(int index = 0; index < itemCount; ++index) {
			String optionName = StringUtil.fromBytes(StreamUtil.readBytes(stream));
			String optionValue = StringUtil.fromBytes(StreamUtil.readLongBytes(stream));
			MenuCommand option = new MenuCommand(0, optionName, 1, index, optionValue);
			this.options.addElement(option.withCustomLabel(optionName));
		}

		if (this.options.isEmpty()) {
			this.options = emptyOptions;
		} else {
			this.options.addElement(cancelItem);
		}

	}

	private void readFrom(InputStream stream) {
		try {
			this.id = StringUtil.fromBytes(StreamUtil.readBytes(stream));
			this.setName(StringUtil.fromBytes(StreamUtil.readBytes(stream)));
			// One byte after the name is read and discarded.
			stream.read();
			this.parseId();
		} catch (Exception e) {
			MORANGE.log("CRP.FB: " + e);
		}

	}

	public final boolean equals(Object contact) {
		return contact instanceof RoomParticipant ? StringUtil.equalsIgnoreCase(((RoomParticipant) contact).id, this.id, true) : super.equals(contact);
	}

	/**
	 * Lower-casing the ID keeps the hash consistent with the case-insensitive equals.
	 */
	public final int hashCode() {
		return StringUtil.orEmpty(this.id).toLowerCase().hashCode();
	}
}
