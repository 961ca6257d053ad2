/*
 * Writes the page's log lines and errors into the application log, each prefixed with the page's
 * current location, for the stage and web engine it is given.
 */
package ch.jaldania.common.clients.gui.browser;

import java.lang.invoke.MethodHandles;

import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published to the page as window.guiActions: what the page may ask of the window it runs in
 */
public class JavaFxGuiActions {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Stage stage;
    private final WebEngine engine;

    public JavaFxGuiActions(Stage stage, WebEngine engine) {
        this.stage = stage;
        this.engine = engine;
    }

    public void log(Object message) {
        // The location is read at call time, so messages sent after navigation name the new page.
        logger.info("{}: {}", engine.getLocation(), message);
    }

    public void error(Object message) {
        logger.error("{}: {}", engine.getLocation(), message);
    }

    @Override
    public String toString() {
        return "JavaFxGuiActions{stage=" + stage + '}';
    }
}
