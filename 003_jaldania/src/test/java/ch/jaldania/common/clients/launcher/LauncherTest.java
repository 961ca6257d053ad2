package ch.jaldania.common.clients.launcher;

import ch.jaldania.common.clients.launcher.implementation.NullObjectLauncher;
import ch.jaldania.stubs.daemon.DaemonStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
    @TempDir
    Path folder;

    /**
     * Runs after each test, so a later test does not inherit base.path or the skip flag.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("base.path");
        System.clearProperty("ch.jaldania.client.daemon.launch.skip");
    }

    private JaldaNiaPaths paths() {
        return new JaldaNiaPaths(folder.resolve("data"));
    }

    @Test
    void linuxCommands() {
        // base.path sets the base path, so each expected binary lies under /opt/app.
        System.setProperty("base.path", "/opt/app");
        System.setProperty("launching.user", "alice");
        Launcher launcher = Launcher.getLinuxInstance(paths(), LoggerFactory::getLogger);

        assertEquals(List.of("/opt/app/bin/Crow Backup Daemon"), launcher.getLaunchCommand(Program.daemon, false));
        // Headless, browserWrapper falls back to the daemon binary; otherwise it gives the wrapper
        // binary.
        assertEquals(List.of("/opt/app/bin/Crow Backup Daemon"), launcher.getLaunchCommand(Program.browserWrapper, true));
        assertEquals(List.of("/opt/app/bin/Crow Backup"), launcher.getLaunchCommand(Program.browserWrapper, false));
        List<String> phase1 = launcher.getLaunchCommand(Program.updaterPhaseI, true);
        assertTrue(List.of("sudo", "pkexec").contains(phase1.getFirst()), phase1::toString);
        assertEquals(List.of("/opt/app/bin/Crow Backup Updater", "-Duser.home=" + System.getProperty("user.home"),
                "-Dlaunching.user=" + System.getProperty("user.name"), "--headlessUpdate=true"), phase1.subList(1, phase1.size()));
        // Phase II runs the unpacked updater with the quoted base path, and takes the launching
        // user from the property set above.
        assertEquals(List.of(paths().getUpdateArtifactExtractionDirectory() + "/bin/Crow Backup Updater", "--phase=2",
                "-Dbase.path=\"/opt/app\"", "-Duser.home=" + System.getProperty("user.home"), "-Dlaunching.user=alice",
                "--headlessUpdate=false"), launcher.getLaunchCommand(Program.updaterPhaseII, false));
        // Only the elevation prefix, the binary and the phase argument of phase III are pinned.
        assertEquals(List.of("sudo", "/opt/app/bin/Crow Backup Updater", "--phase=3"), launcher.getLaunchCommand(Program.updaterPhaseIII, true).subList(0, 3));
        // Phase IV runs as the launching user through su -c, with the binary in single quotes, so
        // a path with spaces stays one word for the shell.
        assertEquals(List.of("su", "-c", "'/opt/app/bin/Crow Backup Daemon'", "alice"), launcher.getLaunchCommand(Program.updaterPhaseIV, true));
        assertEquals(List.of("su", "-c", "'/opt/app/bin/Crow Backup'", "alice"), launcher.getLaunchCommand(Program.updaterPhaseIV, false));
    }

    @Test
    void windowsCommands() {
        // The expected Windows paths go through Path.of, so the separator matches the system
        // running the test.
        System.setProperty("base.path", "C:/app");
        Launcher launcher = Launcher.getWindowsInstance(paths(), LoggerFactory::getLogger);

        assertEquals(List.of(Path.of("C:/app", "Crow Backup Daemon.exe").toString()), launcher.getLaunchCommand(Program.daemon, false));
        assertEquals(List.of(Path.of("C:/app", "Crow Backup.exe").toString()), launcher.getLaunchCommand(Program.browserWrapper, false));
        assertEquals(List.of("schtasks", "/run", "/tn", "update_crow_backup_headless"), launcher.getLaunchCommand(Program.updaterPhaseI, true));
        assertEquals(List.of("schtasks", "/run", "/tn", "update_crow_backup"), launcher.getLaunchCommand(Program.updaterPhaseI, false));
        assertEquals(List.of(Path.of("C:/app", "Crow Backup Updater.exe").toString(), "--phase=3", "--headlessUpdate=true"),
                launcher.getLaunchCommand(Program.updaterPhaseIII, true));
        assertEquals(List.of("schtasks", "/run", "/tn", "run_crow_backup_headless"), launcher.getLaunchCommand(Program.updaterPhaseIV, true));
        assertEquals(List.of("schtasks", "/run", "/tn", "run_crow_backup"), launcher.getLaunchCommand(Program.updaterPhaseIV, false));
    }

    @Test
    void macCommandsNeedNoElevation() {
        // The bundle root contains a space; as separate list elements the paths need no quoting.
        System.setProperty("base.path", "/Applications/Crow Backup.app");
        System.setProperty("launching.user", "alice");
        Launcher launcher = Launcher.getMacInstance(paths(), LoggerFactory::getLogger);
        String binaries = "/Applications/Crow Backup.app/Contents/MacOS/";

        assertEquals(List.of(binaries + "Crow Backup Daemon"), launcher.getLaunchCommand(Program.browserWrapper, true));
        // Unlike Linux, no sudo or pkexec precedes the updater.
        assertEquals(List.of(binaries + "Crow Backup Updater", "-Duser.home=" + System.getProperty("user.home"),
                "-Dlaunching.user=" + System.getProperty("user.name"), "--headlessUpdate=false"), launcher.getLaunchCommand(Program.updaterPhaseI, false));
        assertEquals(List.of(binaries + "Crow Backup Updater", "--phase=3", "-Duser.home=" + System.getProperty("user.home"),
                "-Dlaunching.user=alice", "--headlessUpdate=true"), launcher.getLaunchCommand(Program.updaterPhaseIII, true));
        assertEquals(List.of(binaries + "Crow Backup"), launcher.getLaunchCommand(Program.updaterPhaseIV, false));
    }

    @Test
    void skipPropertyGivesTheLauncherThatLaunchesNothing() throws IOException {
        System.setProperty("ch.jaldania.client.daemon.launch.skip", "true");
        // With the skip property set, getPlatformInstance must return NullObjectLauncher on
        // whatever system runs the test.
        Launcher launcher = Launcher.getPlatformInstance(paths(), LoggerFactory::getLogger);

        assertInstanceOf(NullObjectLauncher.class, launcher);
        assertEquals(Optional.empty(), launcher.launch(Program.daemon, false));
    }

    @Test
    void daemonRunsOnlyWhenItAnswersThePingWithTheCookie() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("client-port", String.valueOf(socket.getLocalPort()));
        }
        Launcher launcher = Launcher.getLinuxInstance(paths(), LoggerFactory::getLogger);
        // This launcher uses another data folder and so another cookie, so the same daemon must
        // not count as running for it.
        Launcher launcherWithOtherCookie = Launcher.getLinuxInstance(new JaldaNiaPaths(folder.resolve("other")), LoggerFactory::getLogger);
        assertFalse(launcher.isRunning(Program.daemon));

        DaemonStandIn daemon = new DaemonStandIn(paths());
        try {
            assertTrue(launcher.isRunning(Program.daemon));
            assertFalse(launcherWithOtherCookie.isRunning(Program.daemon));
        } finally {
            daemon.shutdown();
        }
        launcher.awaitShutdown(Program.daemon);
    }

    @Test
    void browserWrapperRunsOnlyWhileTheProcessOfItsPidFileLives() throws Exception {
        Launcher launcher = Launcher.getLinuxInstance(paths(), LoggerFactory::getLogger);
        assertFalse(launcher.isRunning(Program.browserWrapper));

        // This JVM's own pid is alive, so the wrapper counts as running.
        launcher.markBrowserWrapperRunning(ProcessHandle.current().pid());
        assertTrue(launcher.isRunning(Program.browserWrapper));

        // true exits at once; after waitFor its pid names an ended process.
        Process ended = new ProcessBuilder("true").start();
        ended.waitFor();
        launcher.markBrowserWrapperRunning(ended.pid());
        assertFalse(launcher.isRunning(Program.browserWrapper));

        // Unparsable pid file content must count as not running rather than throw.
        Files.writeString(paths().getJaldaNiaFolder().resolve("browser-wrapper-pid.txt"), "garbage");
        assertFalse(launcher.isRunning(Program.browserWrapper));

        // After the running mark is removed, the check must still answer false.
        launcher.markBrowserWrapperNoMoreRunning();
        assertFalse(launcher.isRunning(Program.browserWrapper));
    }
}
