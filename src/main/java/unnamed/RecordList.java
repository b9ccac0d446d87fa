package unnamed;

import java.util.Vector;

public final class RecordList implements FieldSink
{
	public Vector records = new Vector();
	
	public final void send(final String value1, final String value2, final String value3, final String value4, final String value5)
	{
		PhoneContact record = new PhoneContact();
		record.setString((byte) 2, value1);
		record.setString((byte) 1, value2);
		record.setString((byte) 3, value3);
		record.setString((byte) 5, value4);
		record.setString((byte) 4, value5);
		records.addElement(record);
	}
}
