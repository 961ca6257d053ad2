package ch.jaldania.client.browser;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.services.SystemPropertyService;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Application;

import org.slf4j.LoggerFactory;

public class Main {
	public static void main(String[] args) {
		// Every path below returns an Optional process for KeepProcessHierarchyAlive; empty means
		// nothing was started and the GUI has already returned.
		KeepProcessHierarchyAlive.run(args, () -> {
			SystemPropertyService.storeArgsAsSystemProperties(args);
			var paths = new JaldaNiaPaths();
			// With "launchDaemon" as first argument, only the daemon is started. If that throws,
			// control falls through to the update check and the GUI.
			if (args.length > 0 && args[0].equals("launchDaemon")) {
				try {
					return Launcher.getPlatformInstance(paths, LoggerFactory::getLogger).launch(Program.daemon, true);
				} catch (IOException e) {
					LoggerFactory.getLogger(Main.class).error("Could not launch daemon", e);
				}
			}
			if (paths.isUpdateReadyToUnpack()) {
				try {
					var process = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger)
					.launch(Program.updaterPhaseI, false);
					LoggerFactory.getLogger(Main.class).info("exit app to install update");
					return process;
				} catch (IOException e) {
					LoggerFactory.getLogger(Main.class).error("Could not launch updater", e);
				}
			}
			// Blocks until the JavaFX application exits.
			Application.launch(App.class, args);
			return Optional.empty();
		});
	}
}
