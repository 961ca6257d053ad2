package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * {@link Launcher} implementation for Linux jpackage packages
 */
public class LinuxLauncher extends Launcher {
    private static final String DAEMON_BINARY_RELATIVE_PATH = "bin/Crow Backup Daemon";
    private static final String BROWSER_WRAPPER_BINARY_RELATIVE_PATH = "bin/Crow Backup";
    private static final String UPDATER_BINARY_RELATIVE_PATH = "bin/Crow Backup Updater";
    /**
     * This is set during field initialisation, after the Launcher constructor. "lib/runtime$"
     * strips the bundled runtime folder from java.home, and ".." climbs from "bin" when java.home
     * is absent.
     */
    private final Path basePath = calculateBasePath("lib/runtime$", Path.of(".."));
    private static final String LAUNCHING_USER_PARAMETER_NAME = "launching.user";
    private static final String LAUNCHING_USER_PARAMETER = "-D" + LAUNCHING_USER_PARAMETER_NAME + "=";
    private static final String USER_HOME_PARAMETER_NAME = "user.home";
    private static final String USER_HOME_PARAMETER = "-D" + USER_HOME_PARAMETER_NAME + "=";
    private static final String PKEXEC = "pkexec";
    private static final String SUDO = "sudo";

    public LinuxLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory);
    }

    @Override
    public List<String> getLaunchCommand(Program program, boolean headless) {
        Path executable;
        return switch (program) {
            case daemon -> {
                executable = basePath.resolve(DAEMON_BINARY_RELATIVE_PATH);
                yield List.of(executable.toString());
            }
            case browserWrapper -> {
                if (headless) {
                    // A headless browserWrapper request starts the daemon binary instead of the
                    // GUI wrapper.
                    executable = basePath.resolve(DAEMON_BINARY_RELATIVE_PATH);
                    yield List.of(executable.toString());
                }
                executable = basePath.resolve(BROWSER_WRAPPER_BINARY_RELATIVE_PATH);
                yield List.of(executable.toString());
            }
            case updaterPhaseI -> {
                // Example result: ["pkexec", "env", "DISPLAY=:0", "<base>/bin/<updater>",
                // "-Duser.home=/home/u", "-Dlaunching.user=u", "--headlessUpdate=false"].
                var command = elevatedCommandPrefix(headless);
                command.add(basePath.resolve(UPDATER_BINARY_RELATIVE_PATH).toString());
                command.add(USER_HOME_PARAMETER + System.getProperty(USER_HOME_PARAMETER_NAME));
                // user.name is read here, before elevation, so it names the user who started the
                // update rather than root.
                command.add(LAUNCHING_USER_PARAMETER + System.getProperty("user.name"));
                command.add(UPDATE_HEADLESS_PARAMETER + headless);
                yield command;
            }
            case updaterPhaseII -> {
                // This runs the updater from the extracted update artifact, not the installed one.
                // The absolute base path is wrapped in double quotes inside its argument.
                executable = paths.getUpdateArtifactExtractionDirectory().resolve(UPDATER_BINARY_RELATIVE_PATH);
                yield List.of(executable.toString(), UPDATE_PHASE_PARAMETER + "2",
                        BASE_PATH_PROPERTY + '"' + basePath.toAbsolutePath() + '"',
                        USER_HOME_PARAMETER + System.getProperty(USER_HOME_PARAMETER_NAME),
                        LAUNCHING_USER_PARAMETER + System.getProperty(LAUNCHING_USER_PARAMETER_NAME),
                        UPDATE_HEADLESS_PARAMETER + headless);
            }
            case updaterPhaseIII -> {
                executable = basePath.resolve(UPDATER_BINARY_RELATIVE_PATH);
                // Phase III always uses sudo, not the pkexec-or-sudo choice of phase I.
                yield List.of(SUDO, executable.toString(), UPDATE_PHASE_PARAMETER + "3",
                        USER_HOME_PARAMETER + System.getProperty(USER_HOME_PARAMETER_NAME),
                        LAUNCHING_USER_PARAMETER + System.getProperty(LAUNCHING_USER_PARAMETER_NAME),
                        UPDATE_HEADLESS_PARAMETER + headless);
            }
            case updaterPhaseIV -> {
                if (headless) {
                    executable = basePath.resolve(DAEMON_BINARY_RELATIVE_PATH);
                } else {
                    executable = basePath.resolve(BROWSER_WRAPPER_BINARY_RELATIVE_PATH);
                }
                // Run as the user who launched the update
                yield List.of("su", "-c", "'" + executable + "'", System.getProperty(LAUNCHING_USER_PARAMETER_NAME));
            }
            // Any other Program constant fails when the command is built, before anything is
            // launched.
            default -> throw new IllegalArgumentException(program + " is not yet configured");
        };
    }

    /**
     * @return The elevation command that's available on this Linux distribution:
     * <ul>
     *   <li>pkexec when present</li>
     *   <li>sudo otherwise</li>
     * </ul>
     */
    private static String elevationCommand() {
        // pkexec is preferred whenever an executable file of that name is found on PATH.
        return isOnPath(PKEXEC) ? PKEXEC : SUDO;
    }

    private static boolean isOnPath(String executable) {
        // A missing PATH means no pkexec is found, so sudo is chosen. Directories are checked in
        // PATH order, and the first executable match stops the search.
        var path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (var directory : path.split(File.pathSeparator)) {
            if (Paths.get(directory, executable).toFile().canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The elevation prefix, e.g., {@code sudo} or {@code pkexec}, plus (when running headful)
     *   an {@code env DISPLAY=... (XAUTHORITY=...)} wrapper that propagates the user's X11 display to root.
     */
    private static List<String> elevatedCommandPrefix(boolean headless) {
        var prefix = new ArrayList<String>();
        prefix.add(elevationCommand());
        // Headless runs never forward the display, even when DISPLAY is set. XAUTHORITY is added
        // only together with DISPLAY.
        var display = headless ? null : System.getenv("DISPLAY");
        if (display != null) {
            prefix.add("env");
            prefix.add("DISPLAY=" + display);
            var xauthority = System.getenv("XAUTHORITY");
            if (xauthority != null) {
                prefix.add("XAUTHORITY=" + xauthority);
            }
        }
        return prefix;
    }

    @Override
    public Path getBasePath() {
        return basePath;
    }

    @Override
    public String toString() {
        return "LinuxLauncher{" +
                "basePath=" + basePath +
                '}';
    }
}
