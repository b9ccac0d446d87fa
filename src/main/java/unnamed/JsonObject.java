package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

/**
 * JSON object or array whose values are strings, integers or nested objects.
 */
public final class JsonObject
{
	/** Objects in the map. */
	private Vector entries;

	/** Map for access by name. */
	private Hashtable index;

	/** Empty constructor. */
	public JsonObject()
	{
		// Each entry is a shared two-element array of key and value. entries keeps the order and
		// index maps keys to the same arrays, so array elements have a null key and are reachable
		// only by position.
		entries = new Vector();
		index = new Hashtable();
	}

	public final int size() { return entries.size(); }
	public final boolean hasKey(String key)
	{
		// forbid null key
		if (key == null)
		{
			return false;
		}
		
		return index.containsKey(key);
	}
	/**
	 * Returns the live entry array, so writing to it changes this object. Unlike hasKey, a null
	 * key makes Hashtable.get throw.
	 */
	public final Object[] getEntry(String key) { return (Object[]) index.get(key); }
	public final Object[] getEntryAt(int index)
	{
		// bound-check the index
		if (index < 0 || index >= entries.size())
		{
			return null;
		}
		
		return (Object[]) entries.elementAt(index);
	}
	
	/** Returns 1 for a string, 2 for a number, 3 for an object, 0 otherwise. */
	public static byte typeOf(Object[] entry)
	{
		// forbid null entry
		if ((entry == null) || (entry[1] == null))
		{
			return 0;
		}
		
		if (entry[1] instanceof String)
		{
			return 1;
		}
		if (entry[1] instanceof Integer)
		{
			return 2;
		}
		if (entry[1] instanceof JsonObject)
		{
			return 3;
		}
		
		return 0;
	}
	
	/** Adds a named property to the object. */
	public final void put(String key, Object val)
	{
		// forbid null key
		if (key == null)
		{
			return;
		}
		
		synchronized(this)
		{
			Object[] entry = (Object[]) index.get(key);
			
			// check if already contains property
			if (entry == null)
			{
				entry = new Object[] { key, val };
				
				index.put(key, entry);
				entries.addElement(entry);
			}
			else
			{
				// Replacing a value keeps the entry at its original position.
				entry[1] = val;
			}
		}
	}
	
	public final void setAt(int index, Object val)
	{
		// remove entry, if available
		Object[] entry = (Object[]) entries.elementAt(index);
		
		if ((entry != null) && (entry[0] != null))
		{
			// The slot always becomes keyless, so a named entry overwritten here can no longer be
			// found by name.
			this.index.remove(entry[0]);
		}
		
		entry = new Object[] { null, val };
		entries.setElementAt(entry, index);
	}
	
	public final void add(Object val)
	{
		Object[] entry = new Object[] { null, val };
		entries.addElement(entry);
	}
	
	public final void insertAt(int index, Object val)
	{
		Object[] entry = new Object[] { null, val };
		entries.insertElementAt(entry, index);
	}
	
	public final void removeAt(int index)
	{
		synchronized(this)
		{
			// bound-check the index
			if (index >= 0 && index < entries.size())
			{
				Object[] entry = (Object[]) entries.elementAt(index);
				if (entry != null 
				&& entry[0] != null)
				{
					this.index.remove(entry[0]);
				}
			}
		}
		
		entries.removeElementAt(index);
	}
	
	/** Deletes a named property from the object. */
	public final void remove(String key)
	{
		// forbid null key
		if (key == null)
		{
			return;
		}
		
		synchronized (this)
		{
			// index.remove returns the very entry array, which removeElement then finds in
			// entries. A missing key gives null, which matches no entry.
			entries.removeElement(index.remove(key));
		}
	}
	
	/** @return a JSON compatible string representation of this object. */
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		appendTo(sb);
		return sb.toString();
	}
	
	/** Escapes backslashes, quotes, and line breaks and tabs, as JSON does. */
	private static String escape(String input)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); i++)
		{
			// Each special character maps by position to the letter written after the backslash.
			// For example, a"b becomes a\"b, and a line break becomes \n.
			int special = "\\\"\n\r\t".indexOf(input.charAt(i));
			sb.append(special < 0 ? String.valueOf(input.charAt(i)) : "\\" + "\\\"nrt".charAt(special));
		}
		return sb.toString();
	}
	
	/** Reads back what escape writes; any other backslash stays as it is. */
	private static String unescape(String input)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); i++)
		{
			// A backslash as the last character has nothing after it and is copied as it is.
			int special = (input.charAt(i) == '\\' && i + 1 < input.length()) ? "\\\"nrt".indexOf(input.charAt(i + 1)) : -1;
			sb.append(special < 0 ? input.charAt(i) : "\\\"\n\r\t".charAt(special));
			i += (special < 0) ? 0 : 1; // an escape takes two characters
		}
		return sb.toString();
	}
	
	private void appendTo(final StringBuffer sb)
	{
		synchronized(this)
		{
			// Written as an array only if no entry has a key, so an empty object prints as [].
			boolean isArray = true;
			for (int i = 0; i < entries.size(); i++)
			{
				Object[] entry = (Object[]) entries.elementAt(i);
				if (entry[0] != null)
				{
					isArray = false;
					break;
				}
			}
			
			sb.append(isArray ? '[' : '{');
			
			for (int i = 0; i < entries.size(); i++)
			{
				Object[] entry = (Object[]) entries.elementAt(i);
				
				if (!isArray)
				{
					if (entry[0] != null)
					{
						String key = (String) entry[0];
						
						sb.append('"').append(escape(key)).append('"');
					}
					sb.append(':');
				}
				
				// handle numbers
				if (entry[1] instanceof Integer)
				{
					sb.append(entry[1]);
					
				} // handle strings
				else if (entry[1] instanceof String)
				{
					String value = (String) entry[1];
					
					sb.append('"').append(escape(value)).append('"');
					
				} // handle Json-object
				else if (entry[1] instanceof JsonObject)
				{
					((JsonObject) entry[1]).appendTo(sb);
				}
				
				sb.append(',');
			}
			// Drops the trailing comma. With no entries the last character is the opening bracket,
			// which stays.
			if (sb.length() > 1
			&& sb.charAt(sb.length() - 1) == ',')
			{
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append(isArray ? ']' : '}');
		}
	}
	
	/** Returns the position in a string, starting from a given offset which is one of given set. */
	private static int skipUntil(String str, int pos, String chars)
	{
		while ((pos < str.length()) && (chars.indexOf(str.charAt(pos)) < 0))
		{
			pos++;
		}
		return pos;
	}
	
	/**
	 * Returns the position of a first non-whitespace character in a string
	 * starting from a given offset.
	 */
	private static int skipWhitespace(String src, int offset)
	{
		int pos = offset;
		while ((pos < src.length()) && (" \t\r\n".indexOf(src.charAt(pos)) >= 0))
		{
			pos++;
		}
		return pos;
	}
	
	/** Checks whether a character from a string at a given position is a member of a given set. */
	private static boolean charIn(String src, int pos, String chars)
	{
		return (pos < src.length()) && (chars.indexOf(src.charAt(pos)) >= 0);
	}
	
	/** Returns start position of string termination marker. */
	private int parseStringEnd(String src, int offset)
	{
		int pos = skipWhitespace(src, offset);
		if (!charIn(src, pos, "\""))
		{
			return src.length();
		}
		
		int end = pos;
		do
		{
			end = src.indexOf('\"', end + 1);
		}
		while ((end >= 0) && isEscaped(src, end));
		
		// An unterminated string runs to the end of the source.
		if (end < 0)
		{
			end = src.length();
		}
		
		return end;
	}
	
	/** Checks whether the character at a given position follows an odd number of backslashes, so is escaped. */
	private static boolean isEscaped(String src, int pos)
	{
		int n = 0;
		// The scan never passes the opening quote, which is not a backslash. Two backslashes
		// before a quote are even, so that quote closes the string.
		while (src.charAt(pos - n - 1) == '\\')
		{
			n++;
		}
		return (n % 2) == 1;
	}
	
	/** Parses a value which starts at the given position in string. A correct value starts with a digit, minus, quote, or an opening bracket. */
	private Object parseValue(String source, int[] position)
	{
		Object value = null;
		int ptr;
		char first = source.charAt(position[0]);
		
		// handle textual value
		if (first == '\"')
		{
			int end = parseStringEnd(source, position[0]);
			value = source.substring(position[0] + 1, end);
			value = new String(unescape((String) value));
			ptr = skipUntil(source, end + 1, ",}]");
			position[0] = ptr;
			
		} // handle integral value
		else if ((first == '-') || ((first >= '0') && (first <= '9')))
		{
			ptr = skipUntil(source, position[0], ",}]");
			
			try
			{
				value = Integer.valueOf(source.substring(position[0], ptr).trim());
			}
			catch (Exception e)
			{
				// An unparsable number is logged and left null, so parseEntry drops the entry.
				MORANGE.log("Array: " + e + " " + source.substring(position[0], ptr));
				
			}
			position[0] = ptr;
			
		} // handle JSON object
		else if ((first == '{') || (first == '['))
		{
			// The nested parse reports its end relative to the substring. For example, in
			// [1,[2],3] the inner array starts at 3 and reports 3, so parsing resumes at the comma
			// at 6.
			int offset[] = new int[] { source.length() - position[0] }; // one never closed takes the rest
			value = new JsonObject(source.substring(position[0]), offset);
			position[0] += offset[0];
			
		} // 'null' is not supported value type
		else
		{
			// null, true and false are skipped up to the next delimiter, and the entry is dropped.
			value = null;
			position[0] = skipUntil(source, position[0], ",}]");
		}
		
		return value;
	}
	
	/** Parses a single token which is either a key-value pair, or a value (in case of array). */
	private int parseEntry(String str, int offset, boolean isArray)
	{
		String key = null;
		int ptr = 0;
		int pos = skipWhitespace(str, offset);
		
		// Malformed input returns the end of the string, which stops the caller's loop.
		if (!isArray && !charIn(str, pos, ":\""))
		{
			return str.length();
		}
		
		if (!isArray)
		{
			// find key part if available
			if (str.charAt(pos) == '\"')
			{
				int end = parseStringEnd(str, pos);
				key = str.substring(pos + 1, end);
				key = new String(unescape(key));
				ptr = end + 1;
			}
			else
			{
				// A bare colon leaves the key null, so the value is stored like an array element.
				ptr = pos;
			}
			
			ptr = skipWhitespace(str, ptr);
			if (!charIn(str, ptr, ":"))
			{
				return str.length();
			}
			ptr = skipWhitespace(str, ptr + 1);
		}
		else
		{
			ptr = skipWhitespace(str, pos);
		}
		
		// start parsing value-part
		if (ptr >= str.length())
		{
			return str.length();
		}
		
		int[] position = new int[] { ptr };
		// value
		Object value = parseValue(str, position);
		int end = position[0];
		
		// add the parsed entry
		if (value != null)
		{
			Object[] entry = new Object[] { key, value };
			
			if (key != null)
			{
				Object existing = index.get(key);
				if (existing != null)
				{
					// A repeated key keeps the last value and moves it to the end, unlike put,
					// which keeps the position.
					entries.removeElement(existing);
				}
				
				index.put(key, entry);
			}
			entries.addElement(entry);
		}
		
		return end;
	}
	
	/** Constructs an object using JSON string representation. */
	public JsonObject(String str)
	{
		this(str, null);
	}

	/** Constructs an object using JSON string representation, storing the position after its end in the offset array. */
	private JsonObject(String str, int[] offset)
	{
		// offset is null at top level. When given, it receives the position just past the closing
		// bracket, relative to str.
		this();
		
		// handle empty string
		if (StringUtil.isEmpty(str))
		{
			return;
		}
		
		int pos = skipWhitespace(str, 0);
		if (!charIn(str, pos, "{["))
		{
			return;
		}
		boolean isArray = (str.charAt(pos) == '[');
		
		pos = skipWhitespace(str, pos + 1);
		// check for empty object
		if (charIn(str, pos, "}]"))
		{
			if (offset != null)
			{
				offset[0] = pos + 1;
			}
			return;
		}
		
		// handle first and further entries
		while (pos < str.length())
		{
			int entryEnd = parseEntry(str, pos, isArray);
			int next = skipWhitespace(str, entryEnd);
			if (next >= str.length())
			{
				pos = next;
				continue;
			}
			switch (str.charAt(next))
			{
				case ',': pos = next + 1; break;
				case '}': case ']':
				{
					if (offset != null)
					{
						offset[0] = next + 1;
					}
					pos = str.length();
					break;
				}
				// Any other character is taken as the start of the next entry.
				default: pos = next; break;
			}
		}
	}
	
	/** Extractor. */
	public static String stringValue(Object[] entry)
	{
		if (entry == null)
		{
			return null;
		}
		return (entry[1] instanceof String) ? (String) entry[1] : null;
	}
	/** Extractor. */
	public static int intValue(Object[] entry)
	{
		// Throws if the entry is null or its value is not an Integer, and objectValue throws
		// likewise for a non-object. stringValue returns null instead.
		return ((Integer) entry[1]).intValue();
	}
	/** Extractor. */
	public static JsonObject objectValue(Object[] entry)
	{
		return (JsonObject) entry[1];
	}
	/** Extractor. */
	public static String keyOf(Object[] entry)
	{
		if (entry == null)
		{
			return null;
		}
		return (entry[0] instanceof String) ? (String) entry[0] : null;
	}
}
