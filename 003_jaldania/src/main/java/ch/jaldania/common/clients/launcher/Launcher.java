/*
 * Starts and tracks the daemon, the browser wrapper and the updater phases as child processes.
 * getPlatformInstance picks a platform subclass, which supplies the command lines and the base
 * path. launch runs them with inherited IO. isRunning checks the daemon with an HTTP ping and the
 * browser wrapper through a PID file that markBrowserWrapperRunning and
 * markBrowserWrapperNoMoreRunning maintain. awaitState polls isRunning until the wanted state or a
 * 60 s timeout, and launchIfNotRunning chains the check, the launch and that wait.
 */
package ch.jaldania.common.clients.launcher;

import ch.jaldania.common.clients.launcher.implementation.LinuxLauncher;
import ch.jaldania.common.clients.launcher.implementation.MacLauncher;
import ch.jaldania.common.clients.launcher.implementation.NullObjectLauncher;
import ch.jaldania.common.clients.launcher.implementation.WindowsLauncher;
import ch.jaldania.common.clients.services.DaemonInfo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Launches and manages the life cycle of the daemon, browser wrapper, and updater.
 *
 */
public abstract class Launcher {
    /**
     * Prefixes completed by subclasses, e.g. UPDATE_PHASE_PARAMETER + "2" gives "--phase=2" and
     * UPDATE_HEADLESS_PARAMETER + true gives "--headlessUpdate=true".
     */
    public static final String UPDATE_PHASE_PARAMETER = "--phase=";
    public static final String UPDATE_HEADLESS_PARAMETER = "--headlessUpdate=";
    private static final String BASE_PATH_PROPERTY_NAME = "base.path";
    /**
     * Gives "-Dbase.path=", naming the same property that calculateBasePath reads first, so a
     * phase can hand its base path to the next one.
     */
    protected static final String BASE_PATH_PROPERTY = "-D" + BASE_PATH_PROPERTY_NAME + "=";
    protected final Logger logger;
    /**
     * One client shared by all instances and all isRunning calls; it is created in the static
     * block after the launch mechanism property is set.
     */
    private static final HttpClient HTTP_CLIENT;
    private static final int PING_SUCCESS_STATUS = 200;
    /**
     * Upper bound for awaitLaunch and awaitShutdown. It is checked only between polls, so one slow
     * ping can push the real wait past it.
     */
    private static final Duration AWAIT_STATE_TIMEOUT = Duration.of(60, ChronoUnit.SECONDS);
    protected final JaldaNiaPaths paths;
    private final DaemonInfo daemonInfo;

    static {
        // Use fork to launch child processes
        System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
        // The property is set in the static initializer so it is already in place before this
        // class starts any child process.
        HTTP_CLIENT = HttpClient.newHttpClient();
    }

    public Launcher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        this.paths = jaldaNiaPaths;
        // The logger is always requested for Launcher.class, so subclasses log under the base
        // class name.
        this.logger = loggerFactory.apply(Launcher.class);
        this.daemonInfo = new DaemonInfo(jaldaNiaPaths);
    }

    /**
     * @param javaHomeSuffixRegex Suffix removed from java.home to get the base path
     * @param binaryPathToBasePath Path from the running binary's folder to the base path
     * @return The path relative to which the jpackaged components are relocatable
     */
    protected Path calculateBasePath(String javaHomeSuffixRegex, Path binaryPathToBasePath) {
        // Lookup order is an explicit base.path property, then java.home with the suffix removed,
        // then the running binary's folder. For example, with suffix "lib/runtime$", java.home
        // "/opt/app/lib/runtime" becomes "/opt/app/".
        var basePath = System.getProperty(BASE_PATH_PROPERTY_NAME);
        if (basePath != null) {
            return Paths.get(basePath);
        }
        var javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            return Paths.get(javaHome.replaceFirst(javaHomeSuffixRegex, ""));
        }
        // Last resort: for a command "/opt/app/bin/x" and binaryPathToBasePath "..", the result is
        // "/opt/app/bin/.." normalised to "/opt/app". If the OS does not report the command,
        // orElseThrow throws NoSuchElementException.
        return ProcessHandle.current().info().command().map(Paths::get).orElseThrow()
                .getParent().toAbsolutePath().resolve(binaryPathToBasePath).normalize();
    }

    /**
     * Create a Launcher instance appropriate for the currently running system
     */
    public static Launcher getPlatformInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        var platform = Platform.getCurrent();
        // Setting ch.jaldania.client.daemon.launch.skip to "true" makes every platform get the
        // no-op launcher, as does an unrecognised platform.
        if (platform.isEmpty() || !shouldLaunchDaemon()) {
            // Callers still get a usable Launcher, so no null checks are needed downstream.
            return new NullObjectLauncher(jaldaNiaPaths, loggerFactory);
        }
        return switch (platform.get()) {
            case mac -> new MacLauncher(jaldaNiaPaths, loggerFactory);
            case windows -> new WindowsLauncher(jaldaNiaPaths, loggerFactory);
            case linux -> new LinuxLauncher(jaldaNiaPaths, loggerFactory);
        };
    }

    /**
     * These factories skip both platform detection and the skip property, so a specific subclass
     * can be forced.
     */
    public static Launcher getMacInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        return new MacLauncher(jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getWindowsInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        return new WindowsLauncher(jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getLinuxInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        return new LinuxLauncher(jaldaNiaPaths, loggerFactory);
    }

    private static boolean shouldLaunchDaemon() {
        // Only the exact string "true" skips the launch; an unset property or any other value
        // keeps it.
        return !"true".equals(System.getProperty("ch.jaldania.client.daemon.launch.skip"));
    }

    /**
     * @param headless true to run in headless mode, false to show GUI
     */
    public Optional<Process> launch(Program program, boolean headless) throws IOException {
        // Always a present Optional here; the Optional form matches awaitCompletion and
        // launchIfNotRunning, where empty means nothing was started.
        return Optional.of(launch(getLaunchCommand(program, headless)));
    }

    /**
     * Waits for the process to terminate.
     *
     * @return The exit code of the process
     */
    public static int awaitCompletion(Optional<Process> process) {
        // An empty Optional counts as success and returns 0. On interrupt the flag is restored
        // before the exception is wrapped unchecked.
        if (process.isPresent()) {
            try {
                return process.get().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        } else {
            return 0;
        }
    }

    public void awaitNextPhase(Optional<Process> process, Program phase) throws IOException {
        var exitCode = awaitCompletion(process);
        // A nonzero exit becomes a checked error naming the phase, e.g. "updaterPhaseII exited
        // with code 1"; an empty Optional passes.
        if (exitCode != 0){
            throw new IOException(phase + " exited with code " + exitCode);
        }
    }

    protected Process launch(List<String> command) throws IOException {
        // The command may be replaced before use, so the logged and started command is the
        // returned list. inheritIO sends the child's output to this process's console.
        command = KeepProcessHierarchyAlive.addPropertyIfNeeded(command);
        var processBuilder = new ProcessBuilder(command)
                .inheritIO();
        // Arguments are joined with "⋅" so the spaces inside paths stay distinguishable from the
        // argument boundaries.
        logger.info("Launching: {}", String.join("⋅", processBuilder.command()));
        return processBuilder.start();
    }

    /**
     * @param headless true to run in headless mode, false to show GUI
     */
    public abstract List<String> getLaunchCommand(Program program, boolean headless);

    /**
     * @return The absolute path of the jpackaged base directory
     */
    public abstract Path getBasePath();

    /**
     * Checks, whether the given program is running
     */
    public boolean isRunning(Program program) {
        if (program == Program.daemon) {
            // The URL is plain concatenation, so getUrl must end with "/" for the path to be
            // ".../api/ping".
            var uri = URI.create(daemonInfo.getUrl() + "api/ping");
            var request = HttpRequest
                    .newBuilder(uri)
                    .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                    .GET()
                    .timeout(Duration.of(60, ChronoUnit.SECONDS))
                    .build();
            try {
                var response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // Only status 200 counts as running. Connection failures and interrupts report
                // "not running", and an interrupt keeps its flag set.
                return response.statusCode() == PING_SUCCESS_STATUS;
            } catch (IOException e) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } else if (program == Program.browserWrapper) {
            try {
                if (Files.exists(getBrowserWrapperPidFile())) {
                    // The file holds only the digits written by markBrowserWrapperRunning. The
                    // wrapper counts as running while the OS still knows a process with that PID.
                    // Unreadable or non-numeric content is logged and treated as not running.
                    var pid = Long.parseLong(Files.readString(getBrowserWrapperPidFile()));
                    return ProcessHandle.of(pid).isPresent();
                }
            } catch (IOException | NumberFormatException e) {
                logger.warn("Could not check, whether browser wrapper is running", e);
            }
            return false;
        } else {
            // Updater phases have no running check, so launchIfNotRunning and awaitState only work
            // for the daemon and the browser wrapper.
            throw new IllegalArgumentException("Not yet implemented for " + program);
        }
    }

    public void markBrowserWrapperRunning(long processId) {
        try {
            // This overwrites any earlier PID. A write failure is only logged, so isRunning will
            // then report the wrapper as not running.
            Files.writeString(getBrowserWrapperPidFile(), String.valueOf(processId));
        } catch (IOException e) {
            logger.error("Could not mark browser wrapper as running", e);
        }
    }

    public void markBrowserWrapperNoMoreRunning() {
        try {
            // Deleting a file that is already gone throws NoSuchFileException, and that is logged
            // as an error as well.
            Files.delete(getBrowserWrapperPidFile());
        } catch (IOException e) {
            logger.error("Could not mark browser wrapper as no more running", e);
        }
    }

    /**
     * @return A path permitting to store a PID file
     */
    private Path getBrowserWrapperPidFile() {
        return paths.getJaldaNiaFolder().resolve("browser-wrapper-pid.txt");
    }

    public Optional<Process> launchIfNotRunning(Program program) throws IOException {
        // This returns empty when the program is already up, so callers cannot tell that case from
        // a launch that did not happen.
        if (isRunning(program)) {
            return Optional.empty();
        }
        // The launch is always headful. The call then blocks until isRunning turns true, or throws
        // IOException after 60 s while the started process keeps running.
        var process = launch(program, false);
        awaitLaunch(program);
        return process;
    }

    public void awaitLaunch(Program program) throws IOException {
        awaitState(program, true);
    }

    public void awaitShutdown(Program program) throws IOException {
        awaitState(program, false);
    }

    private void awaitState(Program program, boolean expectedRunning) throws IOException {
        // System.nanoTime is monotonic, so clock changes do not shorten or stretch the deadline.
        // Polling every 50 ms means up to about 1200 checks in 60 s, fewer when pings take time.
        var deadlineNanos = System.nanoTime() + AWAIT_STATE_TIMEOUT.toNanos();
        while (isRunning(program) != expectedRunning) {
            if (System.nanoTime() > deadlineNanos) {
                throw new IOException("Timed out after " + AWAIT_STATE_TIMEOUT.toSeconds() + "s waiting for "
                        + program + " to " + (expectedRunning ? "start" : "stop"));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * OS-specific actions needed to finish the update
     */
    public void applyOsSpecificUpdatePatch() throws IOException {
    }
}
