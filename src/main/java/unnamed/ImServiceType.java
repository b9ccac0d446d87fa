/*
 * Keeps a shared registry of service types, each an id with a label and large and small icons.
 * getOrCreate returns a registered type or registers a blank one, filling it from the record store
 * under "ACT" plus the id. When nothing is stored, it asks the server for the type instead; store
 * later updates the type and persists its label and image. Types compare and hash by id alone.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImServiceType {
	public byte id;

	public String label = "";

	public Image largeIcon = Icons.blank;

	public Image smallIcon = Icons.blank;

	private static Vector registry = new Vector();

	private ImServiceType(byte id) {
		this.id = id;
	}

	private ImServiceType(byte id, String label, Image icon) {
		this.id = id;
		this.label = StringUtil.orEmpty(label);
		setIcon(icon);
	}

	private void setIcon(Image icon) {
		// A null image or Icons.missing leaves the current icons unchanged.
		if (icon != null && icon != Icons.missing) {
			largeIcon = icon;
			smallIcon = Icons.shrink(icon);
		}
	}

	public final boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ImServiceType)) return false;
		if (id == ((ImServiceType) obj).id) return true;

		return false;
	}

	public final int hashCode() {
		return id;
	}

	public static ImServiceType find(byte id) {
		synchronized (registry) {
			for (int i = 0; i < registry.size(); i++) {
				ImServiceType record;
				if ((record = (ImServiceType) registry.elementAt(i)).id == id) {
					return record;
				}
			}
			return null;
		}
	}

	public static Vector getRegistry() {
		return registry;
	}

	public static void showPicker(SelectionListener parent) {
		Vector items = new Vector();
		synchronized (registry) {
			for (int index = 0; index < registry.size(); ++index) {
				// Each row carries its ImServiceType as data, so the chosen row leads back to its
				// type.
				ImServiceType service =
				    (ImServiceType) registry.elementAt(index);
				items.addElement(new RowItem(
				    null,
				    service.label,
				    "",
				    "",
				    1,
				    service.largeIcon,
				    null).setData(service));
			}
		}
		new SelectList(parent, Localizer.translate("Please select"), items, false, false, -1, false, false).goForward();
	}

	public static ImServiceType getOrCreate(byte id) {
		// Id 0 returns null and registers nothing.
		if (id == 0) {
			return null;
		}
		ImServiceType existing;
		if ((existing = find(id)) != null) {
			return existing;
		}
		ImServiceType record = new ImServiceType(id);
		// Registered before loading, so later lookups of the same id return this record, which
		// stays blank until filled from storage or by store.
		registry.addElement(record);
		byte[] stored;
		if ((stored = RecordStoreWrapper.loadRecord(
		    new StringBuffer().append("ACT").append(id).toString())) == null) {
			Vector request;
			(request = new Vector()).addElement(new Byte(id));
			AccountsScreen.getInstance()
			    .sendMessage((byte) 18, request, null, 0, null);
		} else {
			// stored layout: 2-byte label length, label, 4-byte image length, image
			int labelLength = StreamUtil.readShort(stored, 0);
			record.label = StringUtil.fromBytes(stored, 2, labelLength);
			// Example: a 5-byte label puts the image at offset 11, and a 111-byte record leaves
			// 111 - 2 - 5 - 4 = 100 image bytes.
			record.setIcon(ImageLoader.createImage(stored, 6 + labelLength, stored.length
			    - 2 - labelLength - 4));
		}
		return record;
	}

	public static void store(Vector values) {
		// values holds the id as a Byte, then the label, then the raw image bytes, in that order.
		byte id = ((Byte) values.elementAt(0)).byteValue();
		String label = (String) values.elementAt(1);
		byte[] imageData;
		Image image = ImageLoader.loadImage(imageData = (byte[]) values
		    .elementAt(2));

		ImServiceType record;
		if ((record = find(id)) != null) {
			record.label = label;
			record.setIcon(image);
		} else {
			record = new ImServiceType(id, label, image);
			registry.addElement(record);
		}
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			// Writes the label block and then the image block, the order getOrCreate reads back. A
			// failure is only logged, and the registry keeps the update.
			StreamUtil.writeBlock(
			    byteStream,
			    StringUtil.toBytes(record.label));
			StreamUtil.writeLongBlock(byteStream, imageData);
			RecordStoreWrapper
			    .saveRecord(
			        new StringBuffer().append("ACT")
			                .append(record.id).toString(),
			        StreamUtil.toByteArray(byteStream));
		} catch (Exception ex) {
			MORANGE.log(
			    new StringBuffer().append(
			        "OGPI: ").append(ex).toString());
		}
	}
}
