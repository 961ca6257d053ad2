package ch.jaldania.client.desktop.services;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.stubs.daemon.DaemonStandIn;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrowserWrapperTest {

    @Test
    void opensTheWindowOnTheDaemonsPageClosesOnMetaQAndEndsJavaFxOnShutdown(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed so the daemon can bind
        // that port through the client-port property.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("client-port", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty("user.home", home.toString());
        DaemonStandIn daemon = new DaemonStandIn(new JaldaNiaPaths());
        daemon.openGui();

        String url = new DaemonInfo().getUrl();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // Polls every 100 ms, for up to 60 s, until a showing window's web view is at the daemon's
        // URL.
        while (!url.equals(onFxThread(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> ((WebView) ((BorderPane) window.getScene().getRoot()).getCenter()).getEngine().getLocation())
                .findFirst().orElse("")))) {
            assertTrue(System.nanoTime() < deadline, "window did not show " + url);
            Thread.sleep(100);
        }

        AtomicInteger closeRequests = new AtomicInteger();
        onFxThread(() -> {
            Stage stage = (Stage) Window.getWindows().getFirst();
            stage.setOnCloseRequest(event -> closeRequests.incrementAndGet());
            // Each pair holds a key code and whether Meta is held, the last argument of this
            // KeyEvent constructor.
            for (var keys : List.of(List.of(KeyCode.Q, false), List.of(KeyCode.W, true), List.of(KeyCode.Q, true))) {
                Event.fireEvent(stage, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", (KeyCode) keys.get(0), false, false, false, (Boolean) keys.get(1)));
            }
            return stage;
        });
        assertEquals(1, closeRequests.get());

        daemon.shutdown();
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // JavaFX counts as ended once no live thread has the name of its application thread.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("JavaFX Application Thread"))) {
            assertTrue(System.nanoTime() < deadline, "JavaFX did not end");
            Thread.sleep(100);
        }
    }

    private static <T> T onFxThread(Supplier<T> action) throws Exception {
        // Runs the supplier on the JavaFX thread and waits up to 30 s, so the test reads JavaFX
        // state only from that thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(action.get()));
        return result.get(30, TimeUnit.SECONDS);
    }
}
