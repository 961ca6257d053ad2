/*
 * Entry point that runs inside KeepProcessHierarchyAlive and returns an Optional process to it. It
 * takes one of three paths: launching the daemon when the first argument is "launchDaemon",
 * handing over to a completed updater when an update is ready, or starting the JavaFX App. On the
 * GUI path it assigns the static paths and both futures before Application.launch, because App
 * reads them in start.
 */
package ch.jaldania.client.browser;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.services.SystemPropertyService;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;

import org.slf4j.LoggerFactory;

public class Main {
	private static final Duration UPDATER_ELEVATION_FAILURE_GRACE_PERIOD = Duration.ofSeconds(5);

	static JaldaNiaPaths paths;
	/**
	 * Launcher creation runs asynchronously. daemonLaunchFuture is chained on it, so a failure
	 * while creating the launcher also completes the daemon future exceptionally.
	 */
	static CompletableFuture<Launcher> launcherFuture;
	static CompletableFuture<Optional<Process>> daemonLaunchFuture;

	static void main(String[] args) {
		KeepProcessHierarchyAlive.run(args, () -> {
			SystemPropertyService.storeArgsAsSystemProperties(args);
			paths = new JaldaNiaPaths();

			// If the daemon launch throws IOException, the error is logged and execution falls
			// through to the update check and the normal GUI start.
			if (args.length > 0 && args[0].equals("launchDaemon")) {
				try {
					return Launcher.getPlatformInstance(paths, LoggerFactory::getLogger).launch(Program.daemon, true);
				} catch (IOException e) {
					LoggerFactory.getLogger(Main.class).error("Could not launch daemon", e);
				}
			}

			// An empty result means the updater failed to launch, exited non-zero within the grace
			// period, or left the daemon not running, and in each case the app starts normally.
			if (paths.isUpdateReadyToUnpack()) {
				Optional<Process> updaterProcess = runUpdaterToCompletion();
				if (updaterProcess.isPresent()) {
					LoggerFactory.getLogger(Main.class).info("exit app to install update");
					return updaterProcess;
				} else {
					LoggerFactory.getLogger(Main.class).error("Update did not complete successfully; launching normally instead of exiting");
				}
			}

			launcherFuture = CompletableFuture.supplyAsync(() -> Launcher.getPlatformInstance(paths, LoggerFactory::getLogger));
			daemonLaunchFuture = launcherFuture.thenApply(launcher -> {
				try {
					return launcher.launchIfNotRunning(Program.daemon);
				} catch (IOException e) {
					LoggerFactory.getLogger(Main.class).error("Failed to launch Daemon", e);
					// Mapping IOException to an empty Optional completes the future normally, so
					// App's daemon part is still marked completed.
					return Optional.empty();
				}
			});
			// Application.launch returns only after the JavaFX application has exited, and then
			// this path hands back an empty Optional.
			Application.launch(App.class, args);
			return Optional.empty();
		});
	}

	/**
	 * Runs the updater and waits for its completion
	 *
	 * @return the updater process if it should be surrendered for installation
	 */
	private static Optional<Process> runUpdaterToCompletion() {
		try {
			Launcher launcher = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger);
			Optional<Process> updaterProcess = launcher.launch(Program.updaterPhaseI, false);

			// A quick failure is checked first so that a process that already exited non-zero is
			// not awaited.
			if (updaterProcess.isEmpty() || exitedWithFailure(updaterProcess.get())) {
				return Optional.empty();
			}
			Launcher.awaitCompletion(updaterProcess);

			// The updater process is surrendered only if the daemon is running once the updater
			// has finished, and otherwise the app continues with a normal start.
			return launcher.isRunning(Program.daemon) ? updaterProcess : Optional.empty();
		} catch (IOException e) {
			LoggerFactory.getLogger(Main.class).error("Could not launch updater", e);

			return Optional.empty();
		}
	}

	/**
	 * Waits up to the grace period for the process to exit.
	 * Only a non-zero exit within the grace period is counted as failure.
	 */
	static boolean exitedWithFailure(Process process) {
		try {
			// The 5-second grace period becomes a 5000 ms wait. A process still running after 5000
			// ms yields exited false and counts as not failed. An interrupt restores the flag and
			// also returns false.
			boolean exited = process.waitFor(UPDATER_ELEVATION_FAILURE_GRACE_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
			return exited && process.exitValue() != 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}
}
