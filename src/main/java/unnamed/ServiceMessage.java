package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Payload of a service packet: a type, the values written (items) and the values read (children).
 */
public class ServiceMessage implements StreamWritable
{
	public static final ServiceMessage EMPTY = new ServiceMessage();
	public static final ServiceMessage BLANK = new ServiceMessage();
	
	public byte type = 0;
	public Vector items;
	public Vector children;
	
	public final ServiceMessage set(byte type, Vector items)
	{
		this.type = type;
		this.items = items;

		return this;
	}
	
	public void writeTo(OutputStream dest) throws IOException
	{
	}
}
