/*
 * Holds project-wide constants that are computed once when the class is first loaded, including
 * the application version read from a bundled properties resource and a server address that a
 * system property can override.
 */
package ch.jaldania.common.services;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Properties;

/*
 * A few project-wide definitions :)
 */
public class Constants {

    /**
     * The only value of {@link Void}, to complete parts that carry no result
     */
    public static final Void VOID = null;

    public static final Duration MAX_CONNECTION_DURATION = Duration.ofMinutes(1);

    /**
     * Filled during class initialisation, so a missing or unreadable version resource makes the
     * first use of Constants fail.
     */
    public static final String APP_VERSION = getAppVersion();
    public static final int DAEMON_DEFAULT_PORT = 58300;
    public static final Duration MAX_LETTERBOX_RECONNECTION_DELAY = Duration.of(30, ChronoUnit.SECONDS);

    private static final String SERVER_URL_PROPERTY = "ch.jaldania.server.url";

    private Constants(){
        //prevent instantiation
    }

    private static String getAppVersion() {
        Properties props = new Properties();
        // The leading slash resolves the resource from the classpath root, not from this class's
        // package.
        try (InputStream versionProperties = Constants.class.getResourceAsStream("/crow-version.properties")) {
            props.load(versionProperties);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // An absent "crow.version" key throws here rather than yielding a null version.
        return Objects.requireNonNull((String) props.get("crow.version"));
    }

    public static String getServerUrl() {
        // Read on every call, so a system property set at runtime takes effect immediately;
        // otherwise the built-in default address is used.
        return System.getProperty(SERVER_URL_PROPERTY, "https://api.jaldania.ch");
    }
}
