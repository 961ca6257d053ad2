package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * {@link Launcher} implementation for macOS app bundles made by jpackage; the user may write the
 * bundle, so no step needs elevation
 */
public class MacLauncher extends Launcher {
    /**
     * Relative to the bundle root in basePath, so a base path of /Applications/A.app gives
     * /Applications/A.app/Contents/MacOS/ followed by the binary name.
     */
    private static final String DAEMON_BINARY_RELATIVE_PATH = "Contents/MacOS/Crow Backup Daemon";
    private static final String BROWSER_WRAPPER_BINARY_RELATIVE_PATH = "Contents/MacOS/Crow Backup";
    private static final String UPDATER_BINARY_RELATIVE_PATH = "Contents/MacOS/Crow Backup Updater";
    /**
     * jpackage places the runtime in Contents/runtime/Contents/Home of the app bundle, which is the
     * base path; the binary fallback is two folders up from Contents/MacOS.
     */
    private final Path basePath = calculateBasePath("Contents/runtime/Contents/Home/?$", Path.of("../.."));
    /**
     * Phases II and III read this property back and forward it as -Dlaunching.user=<name>.
     */
    private static final String LAUNCHING_USER_PARAMETER_NAME = "launching.user";
    private static final String LAUNCHING_USER_PARAMETER = "-D" + LAUNCHING_USER_PARAMETER_NAME + "=";
    private static final String USER_HOME_PARAMETER = "-Duser.home=";

    public MacLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory);
    }

    @Override
    public List<String> getLaunchCommand(Program program, boolean headless) {
        String daemon = basePath.resolve(DAEMON_BINARY_RELATIVE_PATH).toString();
        String browserWrapper = basePath.resolve(BROWSER_WRAPPER_BINARY_RELATIVE_PATH).toString();
        String updater = basePath.resolve(UPDATER_BINARY_RELATIVE_PATH).toString();
        // Each updater phase gets this process's home through -Duser.home=.
        String userHome = USER_HOME_PARAMETER + System.getProperty("user.home");
        return switch (program) {
            case daemon -> List.of(daemon);
            // Phase IV restarts the program with the same choice as browserWrapper: the daemon
            // alone when headless, otherwise the wrapper.
            case browserWrapper, updaterPhaseIV -> List.of(headless ? daemon : browserWrapper);
            case updaterPhaseI -> List.of(updater, userHome,
                    LAUNCHING_USER_PARAMETER + System.getProperty("user.name"),
                    UPDATE_HEADLESS_PARAMETER + headless);
            // Runs the updater of the freshly unpacked tree in the extraction directory rather
            // than the installed one, and passes the installed base path in double quotes.
            case updaterPhaseII -> List.of(
                    paths.getUpdateArtifactExtractionDirectory().resolve(UPDATER_BINARY_RELATIVE_PATH).toString(),
                    UPDATE_PHASE_PARAMETER + "2",
                    BASE_PATH_PROPERTY + '"' + basePath.toAbsolutePath() + '"', userHome,
                    LAUNCHING_USER_PARAMETER + System.getProperty(LAUNCHING_USER_PARAMETER_NAME),
                    UPDATE_HEADLESS_PARAMETER + headless);
            // Back on the installed updater, and with no base path argument, unlike phase II.
            case updaterPhaseIII -> List.of(updater, UPDATE_PHASE_PARAMETER + "3", userHome,
                    LAUNCHING_USER_PARAMETER + System.getProperty(LAUNCHING_USER_PARAMETER_NAME),
                    UPDATE_HEADLESS_PARAMETER + headless);
        };
    }

    @Override
    public Path getBasePath() {
        return basePath;
    }

    @Override
    public String toString() {
        return "MacLauncher{" +
                "basePath=" + basePath +
                '}';
    }
}
