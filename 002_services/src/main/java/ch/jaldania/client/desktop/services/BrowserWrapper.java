/*
 * Hosts the desktop client's JavaFX browser window. When the CDI application scope starts, onStart
 * boots JavaFX on a background thread and completes fxInitialized from the startup callback. open
 * waits for that future, then on the FX thread either builds the stage and GUI once, or reloads
 * the daemon URL and brings the existing stage forward. The shutdown hook waits for the same
 * future before closing the stage and exiting JavaFX.
 */
package ch.jaldania.client.desktop.services;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.clients.gui.browser.JavaFXGui;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.services.DaemonInfo;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

@ApplicationScoped
public class BrowserWrapper {
    private final DaemonInfo daemonInfo = new DaemonInfo();

    /**
     * Completed from the JavaFX startup callback; open blocks on it and the shutdown hook chains
     * onto it.
     */
    private final CrowCompletableFuture<Void> fxInitialized = new CrowCompletableFuture<>();
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD)
    private volatile Optional<Stage> stage = Optional.empty();

    /**
     * Empty until the GUI build finishes and supplies a loader, so URL loads requested earlier are
     * skipped.
     */
    private volatile Optional<Consumer<String>> newUrlLoader = Optional.empty();

    private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("browser-wrapper");

    @Inject
    public BrowserWrapper(final ShutdownService shutdownService) {
        // Deferring to fxInitialized means Platform.exit is only called after the toolkit has
        // started.
        shutdownService.onShutdown(() -> fxInitialized.thenRun(() -> {
            if (stage.isPresent()) {
                stage.ifPresent(s -> Platform.runLater(s::close));
                stage = Optional.empty();
            }

            Platform.exit();
        }));
    }

    /**
     * The high priority value orders this observer relative to other observers of
     * application-scope initialization.
     */
    public void onStart(@Priority(10000) @Observes @Initialized(ApplicationScoped.class) final Object _ignored) {
        CrowCompletableFuture.runAsync(() -> {
            // With implicit exit disabled, closing the last window leaves the toolkit running, so
            // a later open can show the stage again.
            if (Platform.isImplicitExit()) {
                Platform.setImplicitExit(false);
            }

            try {
                Platform.startup(() -> {
                    fxInitialized.complete(null);

                    JavaFXGui.preloadRequiredResources();
                });
            } catch (UnsupportedOperationException e) {
                // A missing display is tolerated; anything else is rethrown
                if (!"Unable to open DISPLAY".equals(e.getMessage())) {
                    throw e;
                }
            }
        }, executor);
    }

    public void open() {
        // Blocks the caller until JavaFX has started, because runLater needs a running toolkit.
        fxInitialized.join();

        Platform.runLater(() -> {
            // Only the first call builds the window; later calls reuse the stored stage.
            if (stage.isEmpty()) {
                final LaunchProgress launchProgress = new LaunchProgress(
                        runnable -> CrowCompletableFuture.runAsync(runnable, executor),
                        CrowCompletableFuture::new);

                stage = Optional.of(new Stage());
                // A filter, not a handler, so the key combination is seen before controls inside
                // the stage can consume it.
                stage.orElseThrow().addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
                new JavaFXGui(stage.orElseThrow())
                        .buildGUI(
                                launchProgress,
                                launchProgress.newCompletedLaunchProgressPart(),
                                daemonInfo,
                                () -> newUrlLoader.ifPresent(loader -> loader.accept("about:blank")))
                        .thenAccept(newUrlLoader -> this.newUrlLoader = Optional.ofNullable(newUrlLoader));
            } else {
                // Reloads the daemon URL on every reopen, replacing whatever the loader last
                // showed.
                newUrlLoader.ifPresent(loader -> loader.accept(daemonInfo.getUrl()));
                stage.orElseThrow().show();
                stage.orElseThrow().requestFocus();
            }
        });
    }

    private void handleKeyPressed(final KeyEvent event) {
        // Meta+Q goes through the stage's own close-request handler, so it follows the same path
        // as closing the window.
        if (event.isMetaDown() && event.getCode() == KeyCode.Q) {
            stage.ifPresent(s -> {
                event.consume();
                s.getOnCloseRequest().handle(new WindowEvent(
                        s,
                        WindowEvent.WINDOW_CLOSE_REQUEST
                ));
            });
        }
    }
}
