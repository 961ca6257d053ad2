/*
 * Immutable group of three download strings, one each for Linux, Mac and Windows, set by the
 * constructor or by Jackson and read through getters.
 */
package ch.jaldania.common.models.updater;

public class OsDownloadLinks {
    private final String linux;
    private final String mac;
    private final String windows;

    public OsDownloadLinks(String linux, String mac, String windows) {
        this.linux = linux;
        this.mac = mac;
        this.windows = windows;
    }

    /**
     * Empty constructor for Jackson
     */
    @Deprecated
    public OsDownloadLinks() {
        // Each field starts as an empty string rather than null, so a Jackson-built default never
        // returns null.
        linux = "";
        mac = "";
        windows = "";
    }

    public String getLinux() {
        return linux;
    }

    public String getMac() {
        return mac;
    }

    public String getWindows() {
        return windows;
    }

    @Override
    public String toString() {
        return "OsDownloadLinks{" +
                "linux='" + linux + '\'' +
                ", mac='" + mac + '\'' +
                ", windows='" + windows + '\'' +
                '}';
    }
}
