package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration {
	private int position = 0;

	private String source;

	private int length;

	private String delimiters;

	private boolean returnDelimiters;

	private int tokenEnd = -1;

	private boolean skipPending = false;

	private char maxDelimiter;

	private void computeMaxDelimiter() {
		if (delimiters == null) {
			maxDelimiter = 0;
			return;
		}

		char d = 0;

		for (int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);

			if (d < c)
				d = c;
		}

		maxDelimiter = d;
	}

	private Tokenizer(String source, String delimiters, boolean returnDelimiters) {
		this.source = source;

		length = source.length();

		this.delimiters = delimiters;

		this.returnDelimiters = returnDelimiters;

		computeMaxDelimiter();
	}

	public Tokenizer(String source, String delimiters) {
		this(source, delimiters, false);
	}

	private int skipDelimiters(int startPos) {
		if (delimiters == null)
			throw new NullPointerException();

		int position = startPos;

		while (!returnDelimiters && position < length) {
			char c = source.charAt(position);
			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0))
				position++;
			else
				break;
		}
		return position;
	}

	private int scanToken(int startPos) {
		int position = startPos;

		while (position < length) {
			char c;

			if ((c = source.charAt(position)) <= maxDelimiter && (delimiters.indexOf(c) >= 0))
				break;

			position++;
		}

		if (returnDelimiters && startPos == position && (source.charAt(position) <= maxDelimiter)
				&& (delimiters.indexOf(source.charAt(position)) >= 0))
			position++;

		return position;
	}

	public boolean hasMoreTokens() {
		tokenEnd = skipDelimiters(position);

		if (tokenEnd < length)
			return true;
		else
			return false;
	}

	public String nextToken() {

		position = ((tokenEnd >= 0) && !skipPending) ? tokenEnd : skipDelimiters(position);

		skipPending = false;

		tokenEnd = -1;

		if (position >= length)
			throw new NoSuchElementException();

		int start = position;

		position = scanToken(position);

		return source.substring(start, position);
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public Object nextElement() {
		return nextToken();
	}

	public int countTokens() {
		int count = 0;
		int currpos = position;

		while (currpos < length) {
			currpos = skipDelimiters(currpos);
			if (currpos >= length)
				break;
			currpos = scanToken(currpos);
			count++;
		}

		return count;
	}
}
