package unnamed;

public final class ListState {
	public Object value = null;
	private long lastModified = -1;
	private String lastValue = null;

	public String filter = null;
	// Help text shown for the list (PhoneBookScreen.getHelpText); nothing sets it yet
	public String helpText = null;

	public void setValue(Object value) {
		lastValue = null;
		lastModified = -1;
		this.value = value;
	}

	static public boolean isEmptyState(ListState state) {
		if (state != null) {
			if (!StringUtil.isEmpty(state.filter) || state.value != null || state.lastModified != -1
					|| !StringUtil.isEmpty(state.lastValue))
				return false;
		}

		return true;
	}

	static public boolean matchesQuery(ListState state, String text, boolean wholeWords) {
		if (isEmptyState(state))
			return true;

		for (int index = -1, next; (next = StringUtil.indexOf(text, state.filter, index + 1)) >= 0;) {
			if (next == 0)
				return true;

			if (!wholeWords || state.filter.startsWith(" ") || text.charAt(next - 1) == ' ')
				return true;

			index = next;
		}

		return false;
	}
}
