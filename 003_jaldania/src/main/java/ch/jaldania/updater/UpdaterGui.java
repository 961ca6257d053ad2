/*
 * JavaFX entry point for an update run. It shows a small window with an icon and a progress bar,
 * then on one background thread passes the raw command-line arguments to update. update stores the
 * arguments as system properties, picks the phase from a --phase= argument and runs Updater
 * synchronously. On success the JavaFX platform exits and the next process is returned. On failure
 * the stack trace appears in an error dialog and the JVM exits with status 1. The GUI path always
 * passes headlessUpdate as false.
 */
package ch.jaldania.updater;

import ch.jaldania.common.clients.gui.IconService;
import ch.jaldania.common.clients.gui.ProgressGui;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.services.SystemPropertyService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class UpdaterGui extends Application {
    public void start(Stage primaryStage) {
        ProgressGui.configureStage("Crow Backup wird aktualisiert...", primaryStage);

        SimpleDoubleProperty progress = new SimpleDoubleProperty(0);

        Pane pane = ProgressGui.createPane();
        pane.getChildren().addAll(
                ProgressGui.createImage(IconService.getLargestIconAsStream(), pane),
                ProgressGui.createProgressBar(progress, pane));

        primaryStage.setScene(new Scene(pane, 340, 100));
        primaryStage.show();

        // A single-thread executor keeps the blocking update work off the JavaFX application
        // thread, so the window can still show progress.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            List<String> args = getParameters().getRaw();
            // The update runs as the callable given to KeepProcessHierarchyAlive.run together with
            // the arguments, and the callable's result is the Optional<Process> launched by the
            // Updater, or empty on failure.
            KeepProcessHierarchyAlive.run(args.toArray(String[]::new), () -> {
                try {
                    Optional<Process> process = update(args, progress, false);
                    quit();
                    return process;
                } catch (IOException | RuntimeException e) {
                    // JavaFX dialogs must be created on the application thread, hence
                    // Platform.runLater. showError blocks in showAndWait until the user dismisses
                    // the dialog and only then exits.
                    Platform.runLater(() -> showError(exceptionToString(e)));
                    return Optional.empty();
                } finally {
                    // Runs on both paths. shutdown lets this one task finish and then ends the
                    // executor's thread.
                    executorService.shutdown();
                }
            });
        });
    }

    static Optional<Process> update(List<String> args, SimpleDoubleProperty progress, boolean headlessUpdate) throws IOException {
        SystemPropertyService.storeArgsAsSystemProperties(args.toArray(String[]::new));

        return new Updater(getPhase(args), new JaldaNiaPaths(), progress, headlessUpdate).runSynchronously();
    }

    private static String getPhase(List<String> args) {
        for (String arg : args) {
            if (arg.startsWith("--phase=")) {
                // "--phase=3" yields "3". The first matching argument wins, and with no such
                // argument the phase defaults to "1".
                return arg.replace("--phase=", "");
            }
        }
        return "1";
    }

    static String exceptionToString(Exception e) {
        StringWriter errorWriter = new StringWriter();
        // Closing the PrintWriter flushes it, so the StringWriter holds the whole trace before
        // toString reads it.
        try (PrintWriter printWriter = new PrintWriter(errorWriter)) {
            e.printStackTrace(printWriter);
        }
        return errorWriter.toString();
    }

    static void showError(String error) {
        final Alert errorAlert = new Alert(Alert.AlertType.ERROR);
        errorAlert.setTitle("Crow Backup Updater");
        errorAlert.setHeaderText("Fehler beim Aktualisieren von Crow Backup");
        errorAlert.setContentText(error);
        errorAlert.showAndWait();
        System.exit(1);
    }

    private static void quit() {
        Platform.exit();
    }
}
