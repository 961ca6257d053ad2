/*
 * Describes how to reach and authenticate to a local daemon over HTTP on the loopback address. The
 * port comes from a system property or a default constant, and the shared secret cookie value is
 * read from a file in the program folder, or first generated as a random UUID and written there.
 * The constructors chain down to the (port, cookie) one, which builds the URL. The getters then
 * format the cookie either as a Set-Cookie value or as a Cookie request header, so every instance
 * built from the same folder carries the same secret.
 */
package ch.jaldania.common.clients.services;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

public class DaemonInfo {
    /**
     * System property read by calculatePort; when it is absent, the default port constant is used
     * instead.
     */
    private static final String DAEMON_PORT_PROPERTY = "client-port";
    public static final String LOCAL_GUI_AUTH_COOKIE_NAME = "crow-gui-auth";
    /**
     * Resolved inside the program folder by both the read path and the create path, so the two
     * always look at the same file.
     */
    private static final String LOCAL_GUI_AUTH_COOKIE_FILE_NAME = "local-gui-auth-cookie.txt";

    private final String url;
    private final int port;
    private final String localGuiAuthCookie;

    public DaemonInfo() {
        this(new JaldaNiaPaths());
    }

    public DaemonInfo(JaldaNiaPaths jaldaNiaPaths) {
        this(calculatePort(), jaldaNiaPaths);
    }

    public DaemonInfo(int port, JaldaNiaPaths jaldaNiaPaths) {
        this(port, readOrCreateLocalGuiAuthCookie(jaldaNiaPaths));
    }

    public DaemonInfo(int port, String localGuiAuthCookie) {
        this.port = port;
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ':' + port + '/';
        this.localGuiAuthCookie = localGuiAuthCookie;
    }

    /**
     * Any IOException on the first read is treated as a missing file. A random UUID is written,
     * access is restricted, and the file is read again so the returned value is exactly what is on
     * disk. If writing or re-reading fails, the error is wrapped in an unchecked RuntimeException,
     * so the chaining constructors fail.
     */
    private static String readOrCreateLocalGuiAuthCookie(JaldaNiaPaths jaldaNiaPaths) {
        try {
            return readLocalGuiAuthCookie(jaldaNiaPaths);
        } catch (IOException e) {
            // cookie file does not exist - create it now
            try {
                final Path cookieFile = jaldaNiaPaths.getJaldaNiaFolder().resolve(LOCAL_GUI_AUTH_COOKIE_FILE_NAME);
                Files.writeString(cookieFile, UUID.randomUUID().toString());
                restrictToOwner(cookieFile);
                return readLocalGuiAuthCookie(jaldaNiaPaths);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Best effort only: it limits the file to owner read and write. Non-POSIX file systems throw
     * UnsupportedOperationException, and both that and IOException are swallowed.
     */
    private static void restrictToOwner(Path file) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
            // ignore failure on non-posix operating systems
        } catch (IOException ignored) {
            // ignore inability to restrict access - there isn't anything we can do about it
        }
    }

    private static String readLocalGuiAuthCookie(JaldaNiaPaths jaldaNiaPaths) throws IOException {
        return Files.readString(jaldaNiaPaths.getJaldaNiaFolder().resolve(LOCAL_GUI_AUTH_COOKIE_FILE_NAME));
    }

    public static int calculatePort() {
        // Starting with -Dclient-port=9000 yields 9000. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(System.getProperty(DAEMON_PORT_PROPERTY, String.valueOf(Constants.DAEMON_DEFAULT_PORT)));
    }

    public String getLocalGuiAuthCookieHeaderSetterString() {
        // Produces for example "crow-gui-auth=<uuid>; HttpOnly; SameSite=Strict"; HttpOnly keeps
        // page scripts from reading the value.
        return LOCAL_GUI_AUTH_COOKIE_NAME + '=' + localGuiAuthCookie + "; HttpOnly; SameSite=Strict"; // SameSite=Strict for CSRF protection
    }

    public String getLocalGuiAuthCookieRequestHeader() {
        // Bare name=value pair with no attributes, the form a client sends in its Cookie header,
        // as terminateDaemon does.
        return LOCAL_GUI_AUTH_COOKIE_NAME + '=' + localGuiAuthCookie;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalGuiAuthCookie() {
        return localGuiAuthCookie;
    }

    @Override
    public String toString() {
        // Shows only the URL and leaves the secret cookie value out.
        return "DaemonInfo{" + url + '}';
    }
}
