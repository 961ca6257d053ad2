package ch.jaldania.common.clients.launcher.implementation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Registers the Task Scheduler tasks that {@link WindowsLauncher} runs by name, for the binaries
 * that are now installed. The update tasks run with the highest privileges, so the updater can
 * replace the installation without asking the user again.
 */
public class FinishWindowsInstallation {
    private final Logger logger;
    private final WindowsLauncher windowsLauncher;

    public FinishWindowsInstallation(Function<Class<?>, Logger> loggerFactory, WindowsLauncher windowsLauncher) {
        this.logger = loggerFactory.apply(FinishWindowsInstallation.class);
        this.windowsLauncher = windowsLauncher;
    }

    public void run() throws IOException, InterruptedException {
        // The task keeps this command line and runs it later from its own working directory, so
        // the path must be absolute.
        Path basePath = windowsLauncher.getBasePath().toAbsolutePath();
        String updater = quote(basePath.resolve(WindowsLauncher.UPDATER_BINARY_RELATIVE_PATH));
        // Task names must match those WindowsLauncher runs with schtasks /run; the parameter ends
        // in '=', so this gives --headlessUpdate=false.
        registerTask("update_crow_backup", updater + " " + WindowsLauncher.UPDATE_HEADLESS_PARAMETER + false, true);
        registerTask("update_crow_backup_headless", updater + " " + WindowsLauncher.UPDATE_HEADLESS_PARAMETER + true, true);
        registerTask("run_crow_backup", quote(basePath.resolve(WindowsLauncher.BROWSER_WRAPPER_BINARY_RELATIVE_PATH)), false);
        registerTask("run_crow_backup_headless", quote(basePath.resolve(WindowsLauncher.DAEMON_BINARY_RELATIVE_PATH)), false);
    }

    /**
     * Creates the task, or replaces one of the same name, and waits for schtasks to finish
     */
    private void registerTask(String taskName, String taskRun, boolean elevated) throws IOException, InterruptedException {
        // /f replaces an existing task so a reinstall does not fail; /sc once at 00:00 only fills
        // the schedule schtasks requires, the tasks are started by name.
        List<String> command = List.of("schtasks", "/create", "/f", "/tn", taskName, "/tr", taskRun,
                "/sc", "once", "/st", "00:00", "/rl", elevated ? "highest" : "limited");
        logger.info("Registering task: {}", String.join(" ", command));
        // inheritIO sends the schtasks output to this console, so nothing has to drain it before
        // waitFor returns.
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exitCode != 0) {
            throw new IOException("schtasks exited with code " + exitCode + " registering " + taskName);
        }
    }

    /**
     * Quoted because the binary paths contain spaces, such as "Crow Backup Updater.exe".
     */
    private static String quote(Path executable) {
        return '"' + executable.toString() + '"';
    }
}
