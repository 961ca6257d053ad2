/*
 * Starts the JavaFX window and turns the background start-up work into progress parts that the GUI
 * displays. Two parts are completed by hand from futures that Main assigns before it launches the
 * application. Other parts are chained after them with build, so Main's static fields must be set
 * before start runs. The launcher part's future is also passed to the close action, which tells
 * the launcher that the wrapper has stopped.
 */
package ch.jaldania.client.browser;

import ch.jaldania.common.clients.gui.browser.JavaFXGui;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
	/**
	 * This part is marked started when the App instance is constructed and completed as the first
	 * step of start, so it covers the time until the stage exists.
	 */
	private final LaunchProgressPart<Void> initialization = launchProgress.new PartBuilder("Initialisation", 10).buildManuallyCompletable().markStarted();

	@Override
	public void start(Stage primaryStage) {
		initialization.markCompleted(Constants.VOID);

		LaunchProgressPart<Launcher> createLauncher = launchProgress.new PartBuilder("Creation of Launcher", 850).buildManuallyCompletable().markStarted();
		// On failure the error is only logged and the part is never completed, so the chained
		// "Mark application running" part never receives a launcher.
		Main.launcherFuture.whenComplete((launcher, exception) -> {
			if (exception == null) {
				createLauncher.markCompleted(launcher);
			} else {
				logger.error("Failed to create Launcher", exception);
			}
		});
		// The lambda runs only after createLauncher completes with its launcher, and records this
		// process's PID as the running browser wrapper.
		launchProgress.new PartBuilder("Mark application running", 5).build(createLauncher, launcher -> {
			launcher.markBrowserWrapperRunning(ProcessHandle.current().pid());
		});

		LaunchProgressPart<Optional<Process>> launchingDaemon = launchProgress.new PartBuilder("Launching Daemon", 200).buildManuallyCompletable().markStarted();
		Main.daemonLaunchFuture.whenComplete((launchedProcess, exception) -> {
			if (exception == null) {
				launchingDaemon.markCompleted(launchedProcess);
			} else {
				logger.error("Failed to launch Daemon", exception);
			}
		});
		// The lambda runs after launchingDaemon completes and logs a PID only when the Optional
		// holds a process.
		launchProgress.new PartBuilder("After launching Daemon", 1).build(launchingDaemon, launchedProcess -> {
			launchedProcess.ifPresent(process -> logger.info("Launched daemon with PID " + process.pid()));
			return Constants.VOID;
		});

		new JavaFXGui(primaryStage).buildGUI(launchProgress, launchingDaemon, new DaemonInfo(Main.paths), onGuiCloseAction(createLauncher.toCompletableFuture()));
	}

	private static Runnable onGuiCloseAction(CompletableFuture<Launcher> launcherPromise) {
		// The close action does not block. If the launcher future has not completed yet, the
		// marking runs when it completes, and if it never completes nothing is marked.
		return () -> launcherPromise.thenAccept(Launcher::markBrowserWrapperNoMoreRunning);
	}
}
