package belletor;

/**
 * Hands out a string on demand, such as the current authorization for the log uploader.
 */
public interface StringSupplier {
    String get();
}
