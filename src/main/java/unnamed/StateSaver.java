package unnamed;

/**
 * Saves its state when the application pauses or exits (MORANGE.addRefreshable / saveState).
 */
public interface StateSaver
{
	void onSave();
}
