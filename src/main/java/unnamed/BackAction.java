package unnamed;

// Right soft key action of a FormPage (FormPage.backAction)
public interface BackAction {
	String getLabel();

	void invoke();
}
