package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * {@link Launcher} implementation for Windows
 *
 */
public class WindowsLauncher extends Launcher {
    public static final String UPDATER_BINARY_RELATIVE_PATH = "Crow Backup Updater.exe";
    public static final String BROWSER_WRAPPER_BINARY_RELATIVE_PATH = "Crow Backup.exe";
    public static final String DAEMON_BINARY_RELATIVE_PATH = "Crow Backup Daemon.exe";
    /**
     * "runtime$" strips the runtime folder from java.home, e.g. "C:\App\runtime" becomes
     * "C:\App\". The fallback "." reflects that the binaries sit in the base directory itself.
     */
    private final Path basePath = calculateBasePath("runtime$", Path.of("."));
    private final FinishWindowsInstallation finishWindowsInstallation;

    public WindowsLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory);
        // Field initialisers run before this line, so basePath is already set when this launcher
        // is handed over.
        this.finishWindowsInstallation = new FinishWindowsInstallation(loggerFactory, this);
    }

    @Override
    public void awaitNextPhase(Optional<Process> process, Program phase) {
        // No waiting between update phases on Windows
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
                    executable = basePath.resolve(DAEMON_BINARY_RELATIVE_PATH);
                    yield List.of(executable.toString());
                }
                executable = basePath.resolve(BROWSER_WRAPPER_BINARY_RELATIVE_PATH);
                yield List.of(executable.toString());
            }
            case updaterPhaseI -> {
                // The process started is schtasks itself, not the updater; the task must already
                // exist under that name.
                if (headless) {
                    //This is the tag configured for the Task Scheduler
                    yield List.of("schtasks", "/run", "/tn", "update_crow_backup_headless");
                } else {
                //This is the tag configured for the Task Scheduler
                    yield List.of("schtasks", "/run", "/tn", "update_crow_backup");
                }
            }
            case updaterPhaseII -> {
                executable = paths.getUpdateArtifactExtractionDirectory().resolve(UPDATER_BINARY_RELATIVE_PATH);
                // Unlike Linux, no user home or launching user is passed, and the base path is not
                // wrapped in quotes.
                yield List.of(executable.toString(), UPDATE_PHASE_PARAMETER + "2",
                        BASE_PATH_PROPERTY + basePath.toAbsolutePath(),
                        UPDATE_HEADLESS_PARAMETER + headless);
            }
            case updaterPhaseIII -> {
                executable = basePath.resolve(UPDATER_BINARY_RELATIVE_PATH);
                // Phase III runs the installed updater with no elevation prefix.
                yield List.of(executable.toString(), UPDATE_PHASE_PARAMETER + "3",
                        UPDATE_HEADLESS_PARAMETER + headless);
            }
            case updaterPhaseIV -> {
                // The task name depends on headless, so the GUI and headless restarts stay
                // separate.
                if (headless) {
                    //This is the tag configured for the Task Scheduler
                    yield List.of("schtasks", "/run", "/tn", "run_crow_backup_headless");
                } else {
                    //This is the tag configured for the Task Scheduler
                    yield List.of("schtasks", "/run", "/tn", "run_crow_backup");
                }
            }
            // Any Program constant not listed here fails at command-building time.
            default -> throw new IllegalArgumentException(program + " is not yet configured");
        };
    }

    @Override
    public Path getBasePath() {
        return basePath;
    }

    @Override
    public void applyOsSpecificUpdatePatch() throws IOException {
        try {
            // An IOException from run propagates to the caller; an interruption is rethrown as an
            // unchecked RuntimeException.
            finishWindowsInstallation.run();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "WindowsLauncher{" +
                "basePath=" + basePath +
                '}';
    }
}
