package unnamed;

public interface StreamProgressListener {}
