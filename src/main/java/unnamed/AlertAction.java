package unnamed;

/**
 * Action of an Alerts popup: called when the user opens it.
 */
public interface AlertAction
{
	void onAlertOpened();
}
