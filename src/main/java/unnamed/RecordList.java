/*
 * Collects contacts: each send call builds a PhoneContact, stores the five strings under their own
 * byte codes, and appends it to records in call order.
 */
package unnamed;

import java.util.Vector;

public final class RecordList implements FieldSink
{
	public Vector records = new Vector();
	
	public final void send(final String name, final String email, final String mobile, final String office, final String home)
	{
		PhoneContact record = new PhoneContact();
		record.setString((byte) 2, name);
		record.setString((byte) 1, email);
		record.setString((byte) 3, mobile);
		record.setString((byte) 5, office);
		record.setString((byte) 4, home);
		records.addElement(record);
	}
}
