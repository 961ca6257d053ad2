package ch.jaldania.client.browser;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.stubs.daemon.DaemonStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrowserWrapperMainTest {
    @TempDir
    Path home;

    @Test
    void showsTheDaemonsPageKeepsItsGeometryAndStopsTheDaemonOnClose() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Installed before the wrapper starts, so its log lines reach the buffer while still
        // showing on the console.
        System.setErr(new PrintStream(teeTo(log), true));
        int port;
        // Binding port 0 and closing at once yields a free port number, which is shared through
        // client-port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("client-port", String.valueOf(port));
        JaldaNiaPaths paths = new JaldaNiaPaths(home.resolve(".jaldania"));
        Launcher launcher = Launcher.getLinuxInstance(paths, LoggerFactory::getLogger);
        String java = ProcessHandle.current().info().command().orElseThrow();
        String classPath = System.getProperty("java.class.path");
        Process daemon = new ProcessBuilder(java, "-cp", classPath, DaemonStandIn.class.getName(),
                "-Dclient-port=" + port, "-Duser.home=" + home).inheritIO().start();
        launcher.awaitLaunch(Program.daemon);

        Thread wrapper = Thread.ofPlatform().start(() -> Main.main(new String[]{"-Duser.home=" + home}));
        await(() -> log.toString().contains("Daemon stand-in page shown"));
        // The wrapper runs in this JVM, so the pid file must hold this process's own pid.
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(paths.getJaldaNiaFolder().resolve("browser-wrapper-pid.txt")));
        Stage stage = onFxThread(() -> (Stage) Window.getWindows().getFirst());
        assertEquals("Crow Backup", stage.getTitle());
        // (?s) lets .* cross newlines, while [^\n]* keeps the thread name and the message on one
        // log line.
        assertTrue(log.toString().matches("(?s).*\\[JavaFX Application Thread] [^\n]*\\(Calculation of sizes done\\).*"), "sized on the FX thread");
        assertFalse(log.toString().contains("Launching:"), "no second daemon");

        // Stage setters must run on the FX thread; the new geometry should then be written to
        // gui-config.json, which the next await polls for.
        onFxThread(() -> {
            stage.setX(120);
            stage.setWidth(1000);
            stage.setHeight(700);
            return stage;
        });
        Path guiConfig = paths.getJaldaNiaFolder().resolve("gui-config.json");
        // readQuietly yields an empty string while the file cannot be read, so the poll keeps
        // waiting instead of failing.
        await(() -> Files.exists(guiConfig) && readQuietly(guiConfig).contains("\"height\":700.0"));
        assertTrue(readQuietly(guiConfig).contains("\"width\":1000.0"), () -> readQuietly(guiConfig));

        Path screenshot = home.resolve("screenshot.png");
        Path script = Files.writeString(home.resolve("script.js"), "document.body.style.background = 'rgb(255, 0, 0)';");
        Process screenshotRun = new ProcessBuilder(java, "-cp", classPath, "-Duser.home=" + home, "-Dclient-port=" + port,
                "-DscreenshotFile=" + screenshot, "-DscreenshotScriptFile=" + script, Main.class.getName()).inheritIO().start();
        assertTrue(screenshotRun.waitFor(90, TimeUnit.SECONDS));
        // The screenshot run must end by itself within 90 seconds with exit code 38.
        assertEquals(38, screenshotRun.exitValue());
        BufferedImage image = ImageIO.read(screenshot.toFile());
        assertEquals(1000, image.getWidth());
        // The script paints the body red, so a pixel 20 from the bottom-right corner must be
        // opaque red in ARGB.
        assertEquals(0xffff0000, image.getRGB(image.getWidth() - 20, image.getHeight() - 20));

        onFxThread(() -> {
            // Firing the close request, rather than calling close, runs the wrapper's close
            // handlers; the asserts below then expect the wrapper thread and the daemon to end.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return stage;
        });
        wrapper.join(30_000);
        assertFalse(wrapper.isAlive());
        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        await(() -> !Files.exists(paths.getJaldaNiaFolder().resolve("browser-wrapper-pid.txt")));
    }

    /**
     * Both write overloads forward to the console and the buffer under one lock, so bytes from
     * different threads land in the same order in both.
     */
    private static OutputStream teeTo(ByteArrayOutputStream log) {
        PrintStream original = System.err;
        return new OutputStream() {
            @Override
            public synchronized void write(int b) {
                original.write(b);
                log.write(b);
            }

            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                log.write(bytes, offset, length);
            }
        };
    }

    private static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Polls every 100 ms and fails the test once 60 seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * An exception in the action leaves the future uncompleted, so the caller ends in a timeout
     * after 30 seconds.
     */
    private static <T> T onFxThread(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(action.get()));
        return result.get(30, TimeUnit.SECONDS);
    }
}
