/*
 * Builds the desktop window that shows a local daemon's web page in an embedded WebView. The work
 * is split into named launch-progress parts that start once the parts they depend on finish, some
 * on the JavaFX thread. One chain creates the WebView, initialises the stage, sets an auth cookie
 * and loads the page. A parallel chain fetches the stored window geometry and sizes the stage. The
 * window is shown only after the page has loaded and the sizes are set. From then on, every move
 * or resize is stored, and closing the window asks the daemon to shut down if no user is logged
 * in.
 */
package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.clients.gui.IconService;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.DaemonThreadFactory;
import ch.jaldania.common.services.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Math.min;

public class JavaFXGui {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Only half of this value is used, as the stage's minimum width (683 pixels).
     */
    private static final double POPULAR_SCREEN_WIDTH_MINIMUM = 1366;
    /**
     * This single daemon thread runs only delayed work: load retries and screenshot timers. Each
     * task hands its real work back to the JavaFX thread through Platform.runLater, because the
     * engine and the stage must not be touched from this thread.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(i -> MethodHandles.lookup().lookupClass().getSimpleName()));

    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD)
    private final Stage stage;
    /**
     * Set and retrieved by the same thread
     */
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD)
    @Nullable
    private volatile JavaFxGuiActions javascriptBridgeObject;


    /**
     * The WebView is built and then discarded, so only the side effects of building it matter.
     * WebView may only be constructed on the JavaFX application thread, so this must be called
     * there.
     */
    public static void preloadRequiredResources() {
        new WebView();
    }

    /**
     * The stage is kept for the object's lifetime and is changed only from the JavaFX thread.
     */
    public JavaFXGui(Stage stage) {
        this.stage = stage;
    }

    /**
     * The returned future completes once the stage is initialised. It holds the engine's load
     * method, so callers can send the view to another URL, and that consumer must be called on the
     * JavaFX thread. The page load waits for toAwaitBeforePageLoad, and onClose runs when the user
     * closes the window.
     */
    public CompletableFuture<Consumer<String>> buildGUI(LaunchProgress launchProgress,
                                                        LaunchProgressPart<?> toAwaitBeforePageLoad,
                                                        DaemonInfo daemonInfo, Runnable onClose) {

        launchProgress.new PartBuilder("Setting icon", 20).build(() -> {
            stage.getIcons().add(new Image(IconService.getLargestIconAsStream()));
            return Constants.VOID;
        });
        // This runs on the FX thread because JavaFX lets a WebView be constructed only there.
        var creationOfWebView = launchProgress.new PartBuilder("Creation of WebView", 1400).runOnFxThread()
                .build(WebView::new);
        // This part is not finished by a task of its own. It is marked started just before
        // engine.load and completed by the load-state listener when loading succeeds.
        var loadingDaemonIntoView = launchProgress.new PartBuilder("Loading of daemon into the view", 2300).buildManuallyCompletable();

        var initialisationOfStage = launchProgress.new PartBuilder("Initialisation of stage", 62)
                .runOnFxThread().build(creationOfWebView, webView -> {
                    webView.setContextMenuEnabled(false);
                    var engine = webView.getEngine();
                    // The bridge field must be set before configureJavascriptBridge, which reads
                    // it and exposes it to the page.
                    javascriptBridgeObject = new JavaFxGuiActions(stage, engine);
                    // This covers the engine's first, empty window. Each loaded page gets a new
                    // window object, so the bridge is installed again on SUCCEEDED.
                    configureJavascriptBridge(engine);
                    // While navigating, the document becomes null for a moment, and only real
                    // documents get the locale script.
                    engine.documentProperty().addListener((observable, oldDocument, newDocument) -> {
                        if (newDocument != null) injectUserLocale(engine);
                    });

                    BorderPane borderPane = new BorderPane(webView);

                    // A failed load is retried with the daemon URL after one second, not with the
                    // location that failed. Each new failure schedules another retry, so retries
                    // go on until a load succeeds.
                    engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                        if (newState == Worker.State.SUCCEEDED) {
                            configureJavascriptBridge(engine);
                            loadingDaemonIntoView.markCompleted(Constants.VOID);
                        } else if (newState == Worker.State.FAILED) {
                            logger.error("Failed to load " + engine.getLocation(), engine.getLoadWorker().getException());
                            scheduledExecutorService.schedule(() -> {
                                Platform.runLater(() -> engine.load(daemonInfo.getUrl()));
                            }, 1000, TimeUnit.MILLISECONDS);
                        } else {
                            logger.debug("Web view: {} ({})", newState, engine.getLocation());
                        }
                    });

                    // This does nothing unless the screenshotFile system property is set.
                    maybeScreenshotToFile(stage, webView);

                    stage.setMinWidth(POPULAR_SCREEN_WIDTH_MINIMUM / 2);
                    stage.setMinHeight(500);
                    stage.setScene(new Scene(borderPane));
                    stage.setTitle("Crow Backup");
                    // The window is hidden before the close work because the shutdown request
                    // blocks this handler for up to its five-second timeout.
                    stage.setOnCloseRequest(e -> {
                        stage.hide();
                        onClose.run();
                        shutdownDaemonIfNotLoggedIn(daemonInfo);
                    });
                    return engine;
                });
        // This part is not pinned to the FX thread. It puts the daemon's auth cookie into the
        // process-wide cookie handler for the daemon URL, so the WebView's requests carry it. If
        // this fails, the error is only logged and the page still loads, without the cookie.
        var preparingAuthCookie = launchProgress.new PartBuilder("Preparing auth cookie", 20)
                .build(initialisationOfStage, engine -> {
                    try {
                        CookieHandler.getDefault().put(URI.create(daemonInfo.getUrl()),
                                Map.of("Set-Cookie", List.of(daemonInfo.getLocalGuiAuthCookieHeaderSetterString())));
                    } catch (IOException e) {
                        logger.error("Failed to set cookie", e);
                    }
                    return Constants.VOID;
                });
        // The load waits for the cookie part, so the very first request to the daemon already has
        // the cookie.
        launchProgress.new PartBuilder("Start loading of daemon into the view", 20).runOnFxThread()
                .build(toAwaitBeforePageLoad, initialisationOfStage, preparingAuthCookie, (ignored, engine, ignored2) -> {
                    loadingDaemonIntoView.markStarted();
                    engine.load(daemonInfo.getUrl());
                });
        // Creating the config handler does not depend on the web view chain, so the two can run at
        // the same time.
        var creationOfGuiConfigHandler = launchProgress.new PartBuilder("Creation of GuiConfigHandler", 1000)
                .build(() -> new GuiConfigHandler(daemonInfo));
        var guiConfigFromStorage = launchProgress.new PartBuilder("Fetching of GUI configuration", 60)
                .build(toAwaitBeforePageLoad, creationOfGuiConfigHandler, (ignored, guiConfigHandler) -> guiConfigHandler.get());

        var calculationOfSizes = launchProgress.new PartBuilder("Calculation of sizes", 1).runOnFxThread()
                .build(guiConfigFromStorage, storedGuiConfig -> {
                    var primaryScreenBounds = Screen.getPrimary().getBounds();

                    // With no stored config, defaults are computed from the primary screen. For
                    // example, on a 1920×1080 screen the window gets min(2000, 1728) by min(1000,
                    // 972), that is 1728×972.
                    GuiConfig guiConfig = storedGuiConfig.orElseGet(() -> calculateDefaultSizes(primaryScreenBounds));
                    // A stored size larger than the primary screen is cut down to the screen size.
                    stage.setWidth(min(guiConfig.width(), primaryScreenBounds.getWidth()));
                    stage.setHeight(min(guiConfig.height(), primaryScreenBounds.getHeight()));
                    // This override is applied after the clamp, so it can make the window taller
                    // than the screen.
                    Optional.ofNullable(System.getProperty("screenshotWindowHeight"))
                            .ifPresent(height -> stage.setHeight(Double.parseDouble(height))); // specially to support small screenshots
                    // A position is applied only when it is above zero, so the default of -1
                    // leaves placement to the platform. The clamp keeps the right edge on screen:
                    // with x=1500 and a width of 1000 on a 1920-wide screen, x becomes min(1500,
                    // 920), which is 920.
                    if (guiConfig.x() > 0) {
                        stage.setX(min(guiConfig.x(), primaryScreenBounds.getWidth() - stage.getWidth()));
                    }
                    if (guiConfig.y() > 0) {
                        stage.setY(min(guiConfig.y(), primaryScreenBounds.getHeight() - stage.getHeight()));
                    }
                    return Constants.VOID;
                });
        // The stage appears only after the page has loaded successfully and the sizes are set. The
        // geometry listeners are added after show(), so changes made during showing are not
        // stored.
        launchProgress.new PartBuilder("Finishing loading of GUI", 1000).runOnFxThread()
                .build(loadingDaemonIntoView, calculationOfSizes, creationOfGuiConfigHandler, (ignored, ignored2, guiConfigHandler) -> {
                    stage.show();
                    stage.xProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.yProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.widthProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    stage.heightProperty().addListener((observable, oldValue, newValue) -> resizedOrMoved(observable, oldValue, newValue, guiConfigHandler));
                    launchProgress.markFinished();
                });

        // Callers get engine::load, so later navigation reuses the same engine and its bridge and
        // locale listeners.
        return initialisationOfStage.toCompletableFuture().thenApply(webEngine -> webEngine::load);
    }

    /**
     * This is a screenshot mode driven by system properties. Once the stage is shown, the setup
     * script and then the hash change run at 2 s if either is given. The snapshot is taken at 6 s
     * when a hash is set and at 2 s otherwise. The optional before-snapshot script runs 500 ms
     * before the snapshot (5.5 s or 1.5 s).
     */
    private void maybeScreenshotToFile(Stage stage, WebView webView) {
        Optional.ofNullable(System.getProperty("screenshotFile")).ifPresent(exportFile -> {
            stage.setOnShown(ignored -> {
                Optional<String> screenshotHash = Optional.ofNullable(System.getProperty("screenshotHash"));
                // If a script file named by a property cannot be read, the UncheckedIOException is
                // thrown inside the onShown handler, and no delayed task has been scheduled yet.
                Optional<String> setupScript = readScriptFile("screenshotSetupScriptFile");
                Optional<String> beforeSnapshotScript = readScriptFile("screenshotScriptFile");

                if (screenshotHash.isPresent() || setupScript.isPresent()) {
                    scheduledExecutorService.schedule(() -> {
                        Platform.runLater(() -> {
                            setupScript.ifPresent(script -> webView.getEngine().executeScript(script));
                            screenshotHash.ifPresent(hash -> webView.getEngine().executeScript("window.location.hash = '%s'".formatted(hash)));
                        });
                    }, 2, TimeUnit.SECONDS);
                }
                long snapshotDelayMillis = screenshotHash.isPresent()
                        ? 6000
                        : 2000;
                beforeSnapshotScript.ifPresent(script -> {
                    scheduledExecutorService.schedule(() -> {
                        Platform.runLater(() -> {
                            webView.getEngine().executeScript(script);
                        });
                    }, snapshotDelayMillis - 500, TimeUnit.MILLISECONDS);
                });

                scheduledExecutorService.schedule(() -> {
                    Platform.runLater(() -> {
                        try {
                            // The snapshot has to be taken on the FX thread, which is why the
                            // scheduler posts this block through runLater.
                            WritableImage snapshot = webView.snapshot(new SnapshotParameters(), null);
                            // Each pixel is converted by hand. Every colour component from 0 to 1
                            // is scaled by 255 and truncated, so red 0.5 becomes 127. Full opacity
                            // gives 255 in the top byte, which makes the int negative, and setRGB
                            // accepts that as ARGB.
                            BufferedImage bufferedImage = new BufferedImage((int) snapshot.getWidth(), (int) snapshot.getHeight(), BufferedImage.TYPE_INT_ARGB);
                            for (int y = 0; y < snapshot.getHeight(); y++) {
                                for (int x = 0; x < snapshot.getWidth(); x++) {
                                    Color fxColor = snapshot.getPixelReader().getColor(x, y);
                                    int argb = ((int) (fxColor.getOpacity() * 255) << 24) |
                                            ((int) (fxColor.getRed() * 255) << 16) |
                                            ((int) (fxColor.getGreen() * 255) << 8) |
                                            ((int) (fxColor.getBlue() * 255));
                                    bufferedImage.setRGB(x, y, argb);
                                }
                            }
                            File file = new File(exportFile);
                            File parentDirectory = file.getParentFile();
                            if (parentDirectory != null) {
                                //noinspection ResultOfMethodCallIgnored
                                parentDirectory.mkdirs();
                            }
                            // ImageIO.write returns false, without throwing, when it has no writer
                            // for the format.
                            boolean result = ImageIO.write(bufferedImage, "png", file);
                            if (!result) {
                                logger.error("Could not write image to file, probably the format is not supported");
                            }
                        } catch (IOException e) {
                            logger.error("Could not export image to file", e);
                        } finally {
                            // The process exits in finally whether or not the file was written, so
                            // screenshot mode always ends the application after one snapshot.
                            System.exit(38);
                        }
                    });
                }, snapshotDelayMillis, TimeUnit.MILLISECONDS);
            });
        });
    }

    /**
     * This returns empty when the property is unset and the file's text when it is set. Read
     * errors are wrapped as UncheckedIOException so they can pass through Optional.map.
     */
    private Optional<String> readScriptFile(String systemProperty) {
        return Optional.ofNullable(System.getProperty(systemProperty)).map(file -> {
            try {
                return Files.readString(Path.of(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Publishes javascriptBridgeObject as window.guiActions and sends the page's console output
     * and uncaught errors to it. It calls executeScript, so it must run on the FX thread after the
     * bridge field is set.
     */
    private void configureJavascriptBridge(WebEngine engine) {
        var object = (JSObject) engine.executeScript("window");
        object.setMember("guiActions", javascriptBridgeObject);
        // These listeners call console.error when an event fires, so they use the replacement
        // installed below even though they are registered first.
        engine.executeScript("""
                window.addEventListener('unhandledrejection', function (e) {
                  console.error("Error occurred: " + e.reason.message);
                });window.addEventListener("error", function (e) {
                   console.error("Error occurred: " + e.error.message);
                   return false;
                })""");
        // console.log and console.warn both go to guiActions.log; only console.error goes to
        // guiActions.error.
        engine.executeScript("console.log = function(message) { guiActions.log(message); };");
        engine.executeScript("console.warn = function(message) { guiActions.log(message); };");
        engine.executeScript("console.error = function(message) { guiActions.error(message); };");
    }

    /**
     * The locale tag comes from the FORMAT category. "und" means the locale is undetermined, and
     * then nothing is injected. The script marks the window, so running it twice on the same
     * document changes nothing. It overrides navigator.language and navigator.languages. It also
     * wraps the Intl constructors and the toLocale* methods, so calls without locales use the user
     * locale while explicit locales pass through. For example, with de-CH, new Intl.NumberFormat()
     * acts as new Intl.NumberFormat('de-CH').
     */
    private void injectUserLocale(WebEngine engine) {
        String localeTag = Locale.getDefault(Locale.Category.FORMAT).toLanguageTag();
        if ("und".equals(localeTag)) return;
        engine.executeScript("""
                (function() {
                    var userLocale = '%s';
                    if (window.__jaldaniaUserLocale === userLocale) return;
                    window.__jaldaniaUserLocale = userLocale;
                    try {
                        Object.defineProperty(navigator, 'language', { get: function() { return userLocale; }, configurable: true });
                        Object.defineProperty(navigator, 'languages', { get: function() { return [userLocale]; }, configurable: true });
                    } catch (e) {}
                    ['DateTimeFormat','NumberFormat','Collator','RelativeTimeFormat','PluralRules','ListFormat'].forEach(function(name) {
                        if (typeof Intl[name] !== 'function') return;
                        var Original = Intl[name];
                        var Wrapped = function(locales, options) {
                            if (locales === undefined) locales = userLocale;
                            return new Original(locales, options);
                        };
                        Wrapped.prototype = Original.prototype;
                        Object.setPrototypeOf(Wrapped, Original);
                        Intl[name] = Wrapped;
                    });
                    function wrapProto(proto, method) {
                        var orig = proto[method];
                        if (typeof orig !== 'function') return;
                        proto[method] = function(locales, options) {
                            if (locales === undefined) locales = userLocale;
                            return orig.call(this, locales, options);
                        };
                    }
                    ['toLocaleString','toLocaleDateString','toLocaleTimeString'].forEach(function(m) { wrapProto(Date.prototype, m); });
                    wrapProto(Number.prototype, 'toLocaleString');
                })();
                """.formatted(localeTag));
    }

    /**
     * This is called from the close handler on the FX thread and blocks until the response arrives
     * or the five-second timeout ends. The response is ignored. Connection failures and timeouts,
     * which are IOExceptions, are logged only at trace level, because the daemon may already be
     * gone.
     */
    private void shutdownDaemonIfNotLoggedIn(DaemonInfo daemonInfo) {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(daemonInfo.getUrl() + "api/shutdown/ifNotLoggedIn"))
                .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                .POST(HttpRequest.BodyPublishers.ofString("\"User closed the window and was not logged in\""))
                .timeout(Duration.of(5, ChronoUnit.SECONDS)).build();
        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            logger.trace("Connection failed, probably daemon terminated", e);
        } catch (InterruptedException e) {
            logger.error("Could not terminate daemon (if not logged in)", e);
        }
    }

    /**
     * The listener arguments are ignored, and all four current stage values are stored on each
     * change. A single drag or resize therefore calls store many times.
     */
    private void resizedOrMoved(ObservableValue<? extends Number> observable, Number oldValue, Number newValue, GuiConfigHandler guiConfigHandler) {
        guiConfigHandler.store(new GuiConfig(stage.getWidth(), stage.getHeight(), stage.getX(), stage.getY()));
    }

    /**
     * The -1 positions fail the "> 0" checks during sizing, so a window with default sizes is
     * never positioned explicitly.
     */
    private static GuiConfig calculateDefaultSizes(Rectangle2D screenBounds) {
        return new GuiConfig(min(2000, 0.9 * screenBounds.getWidth()), min(1000, 0.9 * screenBounds.getHeight()), -1, -1);
    }

    @Override
    public String toString() {
        return "JavaFxGui{" +
                "stage=" + stage +
                '}';
    }
}
