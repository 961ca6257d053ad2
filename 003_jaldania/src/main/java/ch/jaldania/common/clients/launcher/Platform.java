package ch.jaldania.common.clients.launcher;

import java.util.Locale;
import java.util.Optional;

/**
 * The operating systems with a {@link Launcher} of their own
 */
public enum Platform {
    mac,
    windows,
    linux;

    /**
     * @return the platform named by os.name, empty when it is none of them
     */
    public static Optional<Platform> getCurrent() {
        // Lowercased with Locale.ROOT so the prefix test does not depend on the default locale; a
        // missing os.name becomes empty and matches nothing.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.startsWith("mac")) {
            return Optional.of(mac);
        } else if (osName.startsWith("windows")) {
            return Optional.of(windows);
        } else if (osName.startsWith("linux")) {
            return Optional.of(linux);
        }
        return Optional.empty();
    }
}
