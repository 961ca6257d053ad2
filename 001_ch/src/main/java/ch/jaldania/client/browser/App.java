package ch.jaldania.client.browser;

import ch.jaldania.common.clients.gui.browser.JavaFXGui;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.DaemonInfo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX entry point. It builds the launch progress parts, each with its own weight, and hands
 * them to the GUI, which shows progress while the launcher and daemon start.
 */
public class App extends Application {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);
	/**
	 * Started when the instance is built, before start runs, so the time JavaFX needs to come up
	 * counts as progress.
	 */
	private final LaunchProgressPart<Void> initialization = launchProgress.new PartBuilder("Initialisation", 10)
		.buildManuallyCompletable().markStarted();

	@Override
	public void start(Stage primaryStage) {
		initialization.markCompleted(null);

		// The largest weight of the parts, 850, is put on creating the platform launcher.
		var createLauncher = launchProgress.new PartBuilder("Creation of Launcher", 850)
			.build(() -> Launcher.getPlatformInstance(new JaldaNiaPaths(), LoggerFactory::getLogger));

		// Both this part and the daemon launch run only after createLauncher has produced a
		// launcher.
		launchProgress.new PartBuilder("Mark application running", 5)
			.build(createLauncher, launcher -> launcher.markBrowserWrapperRunning(ProcessHandle.current().pid()));

		var launchingDaemon = launchProgress.new PartBuilder("Launching Daemon", 200)
			.build(createLauncher, launcher -> {
				try {
					return launcher.launchIfNotRunning(Program.daemon);
				} catch (IOException e) {
					logger.error("Failed to launch Daemon", e);
					return Optional.empty();
				}
			});
		launchProgress.new PartBuilder("After launching Daemon", 1)
			.build(launchingDaemon, launchedProcess -> {
				launchedProcess.ifPresent(process -> logger.info("Launched daemon with PID " + process.pid()));
				return null;
			});

		new JavaFXGui(primaryStage).buildGUI(launchProgress, launchingDaemon, new DaemonInfo(), onGuiCloseAction(createLauncher.toCompletableFuture()));
	}

	/**
	 * The flag is cleared only once the launcher future completes; if creating it failed, nothing
	 * is marked.
	 */
	private static Runnable onGuiCloseAction(CompletableFuture<Launcher> launcherPromise) {
		return () -> launcherPromise.thenAccept(Launcher::markBrowserWrapperNoMoreRunning);
	}
}
