package ch.jaldania.architecture;

/**
 * The guards that {@link GuardedBy} can name
 */
public enum GuardedByLock {
    /**
     * The monitor of the object holding the field
     */
    THIS,
    /**
     * Only ever accessed from one dedicated thread, e.g. the JavaFX application thread
     */
    DEDICATED_THREAD
}
