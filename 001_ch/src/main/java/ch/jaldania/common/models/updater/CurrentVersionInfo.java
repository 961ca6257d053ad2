/*
 * Immutable description of the current release: a version string and three OsDownloadLinks groups,
 * for the installer, the updater and the updater signatures. Values come from the four-argument
 * constructor or Jackson's no-argument one and are read only through getters.
 */
package ch.jaldania.common.models.updater;

public class CurrentVersionInfo {
    private final String version;
    private final OsDownloadLinks installer;
    private final OsDownloadLinks updater;
    private final OsDownloadLinks updaterSignatures;

    public CurrentVersionInfo(String version,
                              OsDownloadLinks installer,
                              OsDownloadLinks updater,
                              OsDownloadLinks updaterSignatures) {
        this.version = version;
        this.installer = installer;
        this.updater = updater;
        this.updaterSignatures = updaterSignatures;
    }

    /**
     * Empty constructor for Jackson
     */
    @Deprecated
    public CurrentVersionInfo() {
        // Defaults are an empty version and fresh OsDownloadLinks objects, so every getter returns
        // a non-null value after Jackson construction.
        version = "";
        installer = new OsDownloadLinks();
        updater = new OsDownloadLinks();
        updaterSignatures = new OsDownloadLinks();
    }

    public String getVersion() {
        return version;
    }

    public OsDownloadLinks getInstaller() {
        return installer;
    }

    public OsDownloadLinks getUpdater() {
        return updater;
    }

    public OsDownloadLinks getUpdaterSignatures() {
        return updaterSignatures;
    }

    /**
     * The nested OsDownloadLinks values print through their own toString.
     */
    @Override
    public String toString() {
        return "CurrentVersionInfo{" +
                "version='" + version + '\'' +
                ", installer=" + installer +
                ", updater=" + updater +
                ", updaterSignatures=" + updaterSignatures +
                '}';
    }
}
