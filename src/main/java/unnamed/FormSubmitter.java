package unnamed;

public interface FormSubmitter {
    boolean submitsForm();

    String getSubmitMethod();
}
