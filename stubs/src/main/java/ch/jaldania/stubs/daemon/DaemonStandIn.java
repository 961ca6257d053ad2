package ch.jaldania.stubs.daemon;

import ch.jaldania.client.desktop.services.BrowserWrapper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.services.SystemPropertyService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the backup daemon, which is not part of this repository: serves on the daemon's
 * loopback port what the desktop programs call of it, and hosts the {@link BrowserWrapper} in a
 * Weld SE container as the daemon does. No user logs in to it, so both shutdown calls end it;
 * once it has shown its own window it acts as logged in, so closing that window just hides it.
 * <p>
 * Arguments: "-Dkey=value" set system properties (e.g. client-port); "showGui" opens the window.
 */
public class DaemonStandIn {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String SHOW_GUI_ARGUMENT = "showGui";
    private static final String PAGE = """
            <!DOCTYPE html>
            <html>
            <head><meta charset="utf-8"><title>Daemon stand-in</title></head>
            <body style="font-family: sans-serif; background: #eef3f8">
            <h1>Daemon stand-in</h1>
            <p>This page is served by the stand-in for the backup daemon.</p>
            <p id="language"></p>
            <script>
            setTimeout(function () {
              document.getElementById('language').textContent = 'Language: ' + navigator.language;
              console.log('Daemon stand-in page shown, language ' + navigator.language);
            }, 1000);
            </script>
            </body>
            </html>
            """;

    private final DaemonInfo daemonInfo;
    private final Path guiConfigFile;
    private final HttpServer server;
    private final WeldContainer container;
    private volatile boolean loggedIn = false;

    public DaemonStandIn(JaldaNiaPaths paths) throws IOException {
        daemonInfo = new DaemonInfo(paths);
        guiConfigFile = paths.getJaldaNiaFolder().resolve("gui-config.json");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), daemonInfo.getPort()), 0);
        server.createContext("/", this::handle);
        container = new Weld().disableDiscovery().addBeanClasses(BrowserWrapper.class, ShutdownService.class).initialize();
        server.start();
        logger.info("Daemon stand-in serves {}", daemonInfo.getUrl());
    }

    public static void main(String[] args) throws IOException {
        SystemPropertyService.storeArgsAsSystemProperties(args);
        DaemonStandIn daemon = new DaemonStandIn(new JaldaNiaPaths());
        if (List.of(args).contains(SHOW_GUI_ARGUMENT)) {
            daemon.openGui();
        }
    }

    public void openGui() {
        loggedIn = true;
        container.select(BrowserWrapper.class).get().open();
    }

    /**
     * Runs the shutdown hooks, ends the container and stops serving
     */
    public void shutdown() {
        container.select(ShutdownService.class).get().shutdown();
        container.shutdown();
        server.stop(0);
        logger.info("Daemon stand-in stopped");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        logger.debug("Request {}", request);
        switch (request) {
            case "GET /" -> respond(exchange, 200, "text/html; charset=utf-8", PAGE);
            case "GET /api/ping" -> respond(exchange, isAuthenticated(exchange) ? 200 : 401, "text/plain", "");
            case "GET /api/gui/config" -> {
                if (Files.exists(guiConfigFile)) {
                    respond(exchange, 200, "application/json", Files.readString(guiConfigFile));
                } else {
                    respond(exchange, 204, "text/plain", "");
                }
            }
            case "POST /api/gui/config" -> {
                Files.write(guiConfigFile, exchange.getRequestBody().readAllBytes());
                respond(exchange, 204, "text/plain", "");
            }
            case "POST /api/shutdown/ifNotLoggedIn" -> {
                if (loggedIn) {
                    respond(exchange, 200, "text/plain", "");
                } else {
                    shutdownOn(exchange, request);
                }
            }
            case "POST /api/gracefulShutdown" -> shutdownOn(exchange, request);
            case "GET /api/show/updatedNotification" -> {
                logger.info("Update notification: the update was installed");
                respond(exchange, 200, "text/plain", "");
            }
            case "GET /api/show/gui" -> {
                respond(exchange, 200, "text/plain", "");
                Thread.ofVirtual().start(this::openGui);
            }
            default -> respond(exchange, 404, "text/plain", "Not found: " + request);
        }
    }

    private void shutdownOn(HttpExchange exchange, String request) throws IOException {
        logger.info("Shutting down on {}: {}", request, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        respond(exchange, 200, "text/plain", "");
        Thread.ofPlatform().start(() -> {
            shutdown();
            System.exit(0);
        });
    }

    private boolean isAuthenticated(HttpExchange exchange) {
        String cookie = daemonInfo.getLocalGuiAuthCookieRequestHeader();
        return exchange.getRequestHeaders().getOrDefault("Cookie", List.of()).stream()
                .flatMap(header -> List.of(header.split(";")).stream())
                .anyMatch(value -> value.trim().equals(cookie));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (var responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }
}
