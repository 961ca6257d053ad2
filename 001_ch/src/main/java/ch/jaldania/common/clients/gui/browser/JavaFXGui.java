package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.clients.gui.IconService;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.DaemonThreadFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXGui {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final double POPULAR_SCREEN_WITH_MINIMUM = 1366.0;

    /**
     * Single daemon thread used only for delayed tasks; it never blocks JVM exit and never touches
     * JavaFX objects directly.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(i -> MethodHandles.lookup().lookupClass().getSimpleName()));
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD) private final Stage stage;
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD) private volatile JavaFxGuiActions javascriptBridgeObject;

    public JavaFXGui(Stage stage) {
        this.stage = stage;
    }

    public static void preloadRequiredResources() {
        // instantiating a WebView once preloads the web engine
        new WebView();
    }


    /**
     * Initializes the initial view. This will includes things like creating default stages, loading needed configuration data and waiting for the daemon to have started its http service.
     */
    public CompletableFuture<Consumer<String>> buildGUI(LaunchProgress launchProgress, LaunchProgressPart<?> toAwaitBeforePageLoad,
                                                        DaemonInfo daemonInfo, Runnable onClose) {
        launchProgress.new PartBuilder("Setting icon", 20)
                .build(() -> {
                    stage.getIcons().add(new Image(IconService.getLargestIconAsStream()));
                    return null;
                });

        var creationOfWebView = launchProgress.new PartBuilder("Creation of WebView", 1400)
                .runOnFxThread()
                .build(WebView::new);
        var loadingDaemonIntoView = launchProgress.new PartBuilder("Loading of daemon into the view", 2300)
                .buildManuallyCompletable();
        var initialisationOfStage = launchProgress.new PartBuilder("Initialisation of stage", 62)
                .runOnFxThread()
                .build(creationOfWebView, webView -> {
                    webView.setContextMenuEnabled(false);
                    var engine = webView.getEngine();

                    // Must be assigned before configureJavascriptBridge, which publishes this
                    // object to the page as window.guiActions.
                    javascriptBridgeObject = new JavaFxGuiActions(stage, engine);
                    configureJavascriptBridge(engine);

                    var borderPane = new BorderPane(webView);

                    engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                        if (newState == Worker.State.SUCCEEDED) {
                            // The page replaces the window object on every load, so the bridge and
                            // console overrides must be reinstalled after each successful load,
                            // not only once at stage creation.
                            configureJavascriptBridge(engine);
                            loadingDaemonIntoView.markCompleted(null);
                        } else if (newState == Worker.State.FAILED) {
                            logger.error("Failed to load " + engine.getLocation(), engine.getLoadWorker().getException());

                            // A failed load is retried every second for as long as it keeps
                            // failing, with no limit; the delay runs on the daemon scheduler and
                            // the reload is handed back to the FX thread.
                            scheduledExecutorService.schedule(() -> Platform.runLater(() -> engine.load(daemonInfo.getUrl())), 1000, TimeUnit.MILLISECONDS);
                        } else {
                            logger.debug("Web view: {} ({})", newState, engine.getLocation());
                        }
                    });

                    maybeScreenshotToFile(stage, webView);

                    // Half of a 1366 pixel wide screen, i.e. a minimum width of 683.
                    stage.setMinWidth(POPULAR_SCREEN_WITH_MINIMUM / 2);
                    stage.setMinHeight(500.0);
                    stage.setScene(new Scene(borderPane));
                    stage.setTitle("Crow Backup");
                    // Hiding first lets the window disappear at once, while the shutdown request
                    // below blocks for up to five seconds.
                    stage.setOnCloseRequest(windowEvent -> {
                        stage.hide();
                        onClose.run();
                        shutdownDaemonIfNotLoggedIn(daemonInfo);
                    });

                    return engine;
                });

        launchProgress.new PartBuilder("Start loading of daemon into the view", 20)
                .runOnFxThread()
                .build(toAwaitBeforePageLoad, initialisationOfStage, (ignored, engine) -> {
                    loadingDaemonIntoView.markStarted();
                    engine.load(daemonInfo.getUrl());
                });

        var creationOfGuiConfigHandler = launchProgress.new PartBuilder("Creation of GuiConfigHandler", 1000)
                .build(() -> new GuiConfigHandler(daemonInfo));
        var guiConfigFromStorage = launchProgress.new PartBuilder("Fetching of GUI configuration", 60)
                .build(toAwaitBeforePageLoad, creationOfGuiConfigHandler, (launchedProcess, guiConfigHandler) -> guiConfigHandler.get());
        var calculationOfSizes = launchProgress.new PartBuilder("Calculation of sizes", 1)
                .build(guiConfigFromStorage, storedGuiConfig -> {
                    var primaryScreenBounds = Screen.getPrimary().getBounds();
                    var guiConfig = storedGuiConfig.orElseGet(() -> calculateDefaultSizes(primaryScreenBounds));

                    // Stored sizes are clamped to the primary screen, so a config saved on a
                    // larger monitor never yields a window bigger than the current screen.
                    stage.setWidth(Math.min(guiConfig.getWidth(), primaryScreenBounds.getWidth()));
                    stage.setHeight(Math.min(guiConfig.getHeight(), primaryScreenBounds.getHeight()));

                    // Non-positive coordinates, including the -1 from the default sizes, leave
                    // placement to the platform. A stored x is capped so the right edge stays on
                    // screen, e.g. x 1800 with width 600 on a 1920 screen becomes 1320.
                    if (guiConfig.getX() > 0) {
                        stage.setX(Math.min(guiConfig.getX(), primaryScreenBounds.getWidth() - stage.getWidth()));
                    }
                    if (guiConfig.getY() > 0) {
                        stage.setY(Math.min(guiConfig.getY(), primaryScreenBounds.getHeight() - stage.getHeight()));
                    }

                    return null;
                });
        launchProgress.new PartBuilder("Finishing loading of GUI", 1000)
                .runOnFxThread()
                .build(loadingDaemonIntoView, calculationOfSizes, creationOfGuiConfigHandler, (loadingDone, sizesDone, guiConfigHandler) -> {
                    // The move and resize listeners are added only after show(), so the initial
                    // sizing and positioning are not stored back as user changes.
                    stage.show();
                    // persist position and size whenever the window is moved or resized
                    stage.xProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.yProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.widthProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.heightProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    launchProgress.markFinished();
                });

        // Completes once the stage is initialised, even before the first page load finishes; the
        // returned consumer loads a URL into the same engine.
        return initialisationOfStage.toCompletableFuture()
                .thenApply(webEngine -> webEngine::load);
    }

    /**
     * Only active when the screenshotFile system property is set; the snapshot is taken two
     * seconds after the window is shown, to give the page time to render.
     */
    private void maybeScreenshotToFile(Stage stage, WebView webView) {
        Optional.ofNullable(System.getProperty("screenshotFile")).ifPresent(exportFile ->
                stage.setOnShown(windowEvent -> {
                    scheduledExecutorService.schedule(() -> Platform.runLater(() -> {
                        try {
                            var snapshot = webView.snapshot(new SnapshotParameters(), null);
                            var bufferedImage = new BufferedImage((int) snapshot.getWidth(), (int) snapshot.getHeight(), BufferedImage.TYPE_INT_ARGB);

                            for(int y = 0; y < snapshot.getHeight(); y++) {
                                for(int x = 0; x < snapshot.getWidth(); x++) {
                                    Color fxColor = snapshot.getPixelReader().getColor(x, y);
                                    // Each 0..1 colour channel is scaled to 0..255 and packed as
                                    // ARGB, e.g. opaque pure red gives 0xFFFF0000.
                                    var argb = ((int)(fxColor.getOpacity()*255)<<24) | ((int)(fxColor.getRed()*255)<<16) |
                                            ((int)(fxColor.getGreen()*255)<<8) | ((int)(fxColor.getBlue()*255));
                                    bufferedImage.setRGB(x, y, argb);
                                }
                            }

                            boolean result = ImageIO.write(bufferedImage, "png", new File(exportFile));
                            if (!result) {
                                logger.error("Could not write image to file, probably the format is not supported");
                            }
                            // The process ends after the write attempt even if ImageIO found no
                            // writer; it ends only when an IOException is thrown.
                            System.exit(0x26);
                        } catch (IOException e) {
                            logger.error("Could not export image to file", e);
                        }
                    }), 2, TimeUnit.SECONDS);
                })
        );
    }

    private void configureJavascriptBridge(WebEngine engine) {
        // Specific connectivity to JS running in the browser
        ((JSObject) engine.executeScript("window")).setMember("guiActions", javascriptBridgeObject);

        // forward unhandled JavaScript errors to console.error
        engine.executeScript(
                "window.addEventListener('unhandledrejection', function (e) {\n" +
                        "  console.error(\"Error occurred: \" + e.reason.message);\n" +
                        "});" +
                        "window.addEventListener(\"error\", function (e) {\n" +
                        "   console.error(\"Error occurred: \" + e.error.message);\n" +
                        "   return false;\n" +
                        "})"
        );

        // Redirects page logging to the Java side through the bridge; warnings are logged at the
        // same level as normal messages.
        engine.executeScript("console.log = function(message) { guiActions.log(message); };");
        engine.executeScript("console.warn = function(message) { guiActions.log(message); };");
        engine.executeScript("console.error = function(message) { guiActions.error(message); };");
    }

    private void shutdownDaemonIfNotLoggedIn(DaemonInfo daemonInfo) {
        // The daemon URL is expected to end with a slash, as the path is appended directly.
        var request = HttpRequest.newBuilder(URI.create(daemonInfo.getUrl() + "api/shutdown/ifNotLoggedIn"))
                .POST(HttpRequest.BodyPublishers.ofString("\"User closed the window and was not logged in\""))
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        // Errors are only logged; closing the window goes ahead whether or not the daemon answers
        // within the five second timeout.
        try (var httpClient = HttpClient.newHttpClient()) {
            httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            logger.trace("Connection failed, probably daemon terminated", e);
        } catch (InterruptedException e) {
            logger.error("Could not terminate daemon (if not logged in)", e);
        }
    }

    /**
     * Any single property change stores all four values read from the stage, so the stored config
     * is always a full snapshot.
     */
    private void resizedOrMoved(ObservableValue<? extends Number> observable, Number oldValue, Number newValue, GuiConfigHandler guiConfigHandler) {
        guiConfigHandler.store(new GuiConfig(stage.getWidth(), stage.getHeight(), stage.getX(), stage.getY()));
    }

    private static GuiConfig calculateDefaultSizes(Rectangle2D screenBounds) {
        // At most 2000 by 1000, otherwise 90 % of the screen; a 1920x1080 screen gives 1728x972.
        // The -1 coordinates are skipped by the positive-position checks, so no position is
        // applied.
        return new GuiConfig(Math.min(2000.0, 0.9 * screenBounds.getWidth()), Math.min(1000.0, 0.9 * screenBounds.getHeight()), -1, -1);
    }

    @Override
    public String toString() {
        return "JavaFxGui{" +
                "stage=" + stage +
                '}';
    }
}
