package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Request2 implements StreamWritable
{
	public static final Request2 EMPTY = new Request2();
	public static final Request2 BLANK = new Request2();
	
	public byte type = 0;
	public Vector items;
	public Vector children;
	
	public final Request2 set(byte type, Vector items)
	{
		this.type = type;
		this.items = items;

		return this;
	}
	
	public void writeTo(OutputStream dest) throws IOException
	{
	}
}
