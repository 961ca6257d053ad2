/*
 * Starts the updater inside KeepProcessHierarchyAlive, choosing between an update without a window
 * and the JavaFX updater window based on the command-line arguments.
 */
package ch.jaldania.updater;

import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.stage.Stage;

public class Main {

    public static void main(String[] args) {
        KeepProcessHierarchyAlive.run(args, () -> {
            // Only this exact argument string selects the windowless path; any other spelling or
            // value opens the window.
            if (List.of(args).contains("--headlessUpdate=true")) {
                try {
                    return UpdaterGui.update(List.of(args), new SimpleDoubleProperty(0.0), true);
                } catch (IOException ioException) {
                    // An IO failure opens a separate JavaFX application just to show the error
                    // text, which is passed as its only parameter.
                    Application.launch(ErrorShowingGui.class, UpdaterGui.exceptionToString(ioException));
                }
            } else {
                Application.launch(UpdaterGui.class, args);
            }
            return Optional.empty();
        });
    }

    /**
     * Shows sole update window in case there's a need to show fatal errors.
     */
    public static class ErrorShowingGui extends Application {

        @Override
        public void start(Stage primaryStage) {
            // Takes the first raw parameter, which main sets to the exception's text.
            UpdaterGui.showError(getParameters().getRaw().getFirst());
        }
    }
}
