/*
 * A phone book entry held in seven string slots: slot 0 is written as its own block, slots 1 and 2
 * hold names, slots 3 to 5 hold numbers, and slot 6 holds the command. On a stream it is the slot
 * 0 block, then a one-byte count, then that many fields, each an id byte plus a byte array. Wire
 * ids 2 to 6 map to slots 1 to 5. Entries sort by display name, with names starting with the phone
 * book filter moved ahead. Equality is decided on slot 0, or else on the names.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class PhoneContact extends LabeledItem {

	public static final byte[] fieldOrder = new byte[] { 2, 5, 4, 3, 6 };

	public final byte stringSlotCount() {
		return 7;
	}

	// the invitee this entry was built for (Invitee.send)
	private Invitee invitee;

	public final void setInvitee(Invitee invitee) {
		this.invitee = invitee;
	}

	// string 6: the "SendSMS?" command that ContactDisplay offers as "Invite"
	public final void setCommand(String command) {
		setString((byte) 6, command);
	}

	public PhoneContact() {
		super(PhoneBookScreen.getInstance());
	}

	public PhoneContact(InputStream source) {
		super(PhoneBookScreen.getInstance());
		readFrom(source);
	}

	public final String getSearchKey() {
		// Joins slot 2, slot 1 and the three number slots with no separator between them.
		return new StringBuffer().append(getString((byte) 2)).append(getString((byte) 1)).append(getString((byte) 3)).append(getString((byte) 4)).append(getString((byte) 5)).toString();
	}

	private void readField(InputStream source) throws Exception {
		// Reads one field as an id byte and a byte array. Data for an unknown id is still read,
		// then dropped, so the next field starts at the right place.
		byte id = (byte) source.read();
		byte[] data = StreamUtil.readBytes(source);
		String value;
		switch (id) {
			case 2:
				setString((byte) 1, StringUtil.fromBytes(data));
				break;
			case 3:
				setString((byte) 2, StringUtil.fromBytes(data));
				break;
			case 4:
				value = StringUtil.fromBytes(data);
				// Number fields keep only '+' and digits; for example, "+1 (555) 01" becomes
				// "+155501".
				setString((byte) 3, StringUtil.keepChars(value, "+0123456789"));
				break;
			case 5:
				value = StringUtil.fromBytes(data);
				setString((byte) 4, StringUtil.keepChars(value, "+0123456789"));
				break;
			case 6:
				value = StringUtil.fromBytes(data);
				setString((byte) 5, StringUtil.keepChars(value, "+0123456789"));
				break;
			default:
		}
	}

	private void writeField(OutputStream target, byte id) throws Exception {
		target.write(id);
		switch (id) {
			// Each wire id reads back from the same slot readField fills, so id 4 carries slot 3.
			case 2:
				StreamUtil.writeBytes(target, StringUtil.toBytes(getString((byte) 1)));
				break;
			case 3:
				StreamUtil.writeBytes(target, StringUtil.toBytes(getString((byte) 2)));
				break;
			case 4:
				StreamUtil.writeBytes(target, StringUtil.toBytes(getString((byte) 3)));
				break;
			case 5:
				StreamUtil.writeBytes(target, StringUtil.toBytes(getString((byte) 4)));
				break;
			case 6:
				StreamUtil.writeBytes(target, StringUtil.toBytes(getString((byte) 5)));
				break;
			default:
		}
	}

	private void readFrom(InputStream source) {
		try {
			this.setString((byte) 0, StringUtil.fromBytes(StreamUtil.readBlock(source)));
			// The count is a single byte. At end of stream read gives -1, so the loop runs zero
			// times.
			int length = source.read();
			for (int i = 0; i < length; i++) {
				this.readField(source);
			}
		} catch (Exception e) {
			MORANGE.log(new StringBuffer().append("Contact.fromBytes: ").append(e).toString());
		}
	}

	public final void writeTo(OutputStream target, byte[] fields) {
		try {
			StreamUtil.writeBlock(target, StringUtil.toBytes(getString((byte) 0)));
			// Null fields writes a count of 0, so readFrom restores only slot 0.
			if (fields == null) {
				target.write(0);
				return;
			}
			// The count is written as one byte, matching the single-byte read in readFrom.
			target.write(fields.length);
			for (int i = 0; i < fields.length; i++) {
				this.writeField(target, fields[i]);
			}
		} catch (Exception e) {
			MORANGE.log(new StringBuffer().append("Contact.toBytes: ").append(e).toString());
		}
	}

	public final String getDisplayName() {
		return StringUtil.orDefault(getString((byte) 2), getString((byte) 1));
	}

	/**
	 * With a filter set, names that start with it, ignoring case, come first. For filter "jo",
	 * "John" sorts before "Anna". Two matches or two non-matches fall back to case-insensitive
	 * order. A name shorter than the filter never matches.
	 */
	public final int compareForSort(Sortable other) {
		PhoneContact rhs = (PhoneContact) other;
		String nameA = this.getDisplayName();
		String nameB = rhs.getDisplayName();
		String prefix = PhoneBookScreen.getInstance().getSelectionState().filter;
		if (StringUtil.isEmpty(prefix)) {
			return StringUtil.compareIgnoreCase(nameA, nameB);
		}
		int lenA = prefix.length();
		int lenB = prefix.length();
		boolean matchA = nameA.regionMatches(true, 0, prefix, 0, lenA);
		boolean matchB = nameB.regionMatches(true, 0, prefix, 0, lenB);
		if (matchA == matchB) {
			return StringUtil.compareIgnoreCase(nameA, nameB);
		}
		if (matchA && !matchB) {
			return -1;
		}
		return 1;
	}

	public final Image getImageOrDefault() {
		return Icons.defaultIcon;
	}

	public final String getText(int column) {
		if (column == 0) {
			return this.getDisplayName();
		}
		return "";
	}

	public final byte getMaxLines() {
		return 1;
	}

	/**
	 * Uses slot 0 when both entries have it. Otherwise, if either has slot 1, slot 1 decides,
	 * ignoring case; failing that, slot 2 decides the same way. Two entries with none of these
	 * slots are unequal.
	 */
	public final boolean equals2(Object other) {
		if (!(other instanceof PhoneContact)) {
			return false;
		}
		PhoneContact that = (PhoneContact) other;
		if (!StringUtil.isEmpty(that.getString((byte) 0)) && !StringUtil.isEmpty(this.getString((byte) 0))) {
			return that.getString((byte) 0).equals(this.getString((byte) 0));
		}
		if (!StringUtil.isEmpty(that.getString((byte) 1)) || !StringUtil.isEmpty(this.getString((byte) 1))) {
			return StringUtil.equalsIgnoreCase(that.getString((byte) 1), this.getString((byte) 1), true);
		}
		if (!StringUtil.isEmpty(that.getString((byte) 2)) || !StringUtil.isEmpty(this.getString((byte) 2))) {
			return StringUtil.equalsIgnoreCase(that.getString((byte) 2), this.getString((byte) 2), true);
		}
		return false;
	}

	public final boolean matches(ListState state) {
		return super.matchesQuery(state, true);
	}
}
