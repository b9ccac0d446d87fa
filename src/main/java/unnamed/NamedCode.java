/*
 * Pairs a name with a packed int code, and searches a Vector for a NamedCode by name.
 */
package unnamed;

import java.util.Vector;

public final class NamedCode
{
	public String name;
	public int code;

	public NamedCode(String name, int high, int low)
	{
		this.name = name;
		// high goes into the upper 16 bits; for example, (1, 2) gives 0x00010002.
		code = (high << 16) | low;
	}
	
	public static boolean containsName(final Vector vector, final String name)
	{
		for (int i=0; i<vector.size(); ++i)
			if (vector.elementAt(i) instanceof NamedCode && StringUtil.equal(name, ((NamedCode) vector.elementAt(i)).name))
				return true;
		return false;
	}
}
