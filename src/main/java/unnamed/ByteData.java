package unnamed;

public final class ByteData
{
	public byte[] data;

	public ByteData(final byte[] data)
	{
		this.data = data;
	}
}
