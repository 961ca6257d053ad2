/*
 * Reads and writes a GUI configuration as JSON over HTTP at a fixed path under the daemon's URL.
 * get sends a blocking GET and returns the parsed config only on status 200; a 204, another status
 * or an I/O failure gives an empty Optional. store serialises and POSTs on one background thread
 * and returns at once. Before submitting, it cancels a store that has not finished, so a burst of
 * calls ends with the newest configuration being sent; the synchronized method is what guards
 * storingFuture.
 */
package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.DaemonThreadFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiConfigHandler {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_NO_CONTENT = 204;

	private final URI guiConfigUrl;

	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final ObjectMapper jsonObjectMapper = new ObjectMapper();

	/**
	 * With a single worker, submitted stores run one at a time in submission order. The name
	 * function ignores the index and names every thread after this class.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor(new DaemonThreadFactory(i ->
		MethodHandles.lookup().lookupClass().getSimpleName()));
	@GuardedBy(lock = GuardedByLock.THIS)
	private Future<?> storingFuture = null;

	public GuiConfigHandler(DaemonInfo daemonInfo) {
		// The path is appended by plain concatenation, so the daemon URL must end with a slash: a
		// base of ".../" gives ".../api/gui/config".
		this.guiConfigUrl = URI.create(daemonInfo.getUrl() + "api/gui/config");
	}

	public Optional<GuiConfig> get() {
		var request = HttpRequest.newBuilder()
		                         .uri(guiConfigUrl)
		                         .GET()
		                         .timeout(Duration.of(5, ChronoUnit.SECONDS))
		                         .build();
		HttpResponse<String> response;
		try {
			response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			logger.error("Could not get config from daemon: " + guiConfigUrl, e);
			return Optional.empty();
		}
		return switch (response.statusCode()) {
			case HTTP_STATUS_OK -> parse(response.body());
			case HTTP_STATUS_NO_CONTENT -> Optional.empty();
			default -> {
				logger.error("Could not get config from daemon, got http status " + response.statusCode());
				yield Optional.empty();
			}
		};
	}

	public synchronized void store(GuiConfig guiConfig) {
		// cancel(true) drops a store that is still queued and interrupts one that is sending,
		// which then ends in the InterruptedException branch below.
		if (storingFuture != null && !storingFuture.isDone()) {
			storingFuture.cancel(true);
		}
		storingFuture = executorService.submit(() -> {
			// Serialisation runs on the worker thread, so a mapping failure ends the task instead
			// of reaching the caller of store.
			String configString = toString(guiConfig);
			var request = HttpRequest.newBuilder()
			                         .uri(guiConfigUrl)
			                         .header("Content-Type", "text/plain")
			                         .POST(HttpRequest.BodyPublishers.ofString(configString))
			                         .timeout(Duration.of(10, ChronoUnit.SECONDS))
			                         .build();
			try {
				var response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
				// Any status from 200 to 299 counts as success. Other statuses throw inside the
				// task, and the exception is kept in its Future rather than caught below.
				if (response.statusCode() < 200 || response.statusCode() > 299) {
					throw new RuntimeException("daemon returned status code " + response.statusCode() + " on " +
					                           "calling " +
					                           request + ": " + new String(response.body()));
				}
			} catch (IOException e) {
				logger.error("Could not store config with daemon: " + guiConfigUrl, e);
			} catch (InterruptedException e){
				logger.debug("Storing configuration to daemon got interrupted.");
			}
		});
	}

	private Optional<GuiConfig> parse(String configString) {
		try {
			// ofNullable covers a body that is the JSON literal null, which Jackson reads as a
			// null object.
			return Optional.ofNullable(jsonObjectMapper.readValue(configString, GuiConfig.class));
		} catch (IOException e) {
			logger.error("Could not parse configuration:\n'" + configString + "'", e);
			return Optional.empty();
		}
	}

	private String toString(GuiConfig guiConfig) {
		try {
			return jsonObjectMapper.writeValueAsString(guiConfig);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Could not map configuration to string: " + guiConfig, e);
		}
	}

	@Override
	public String toString() {
		return "GuiConfigHandler{" +
		       "guiConfigUrl=" + guiConfigUrl +
		       '}';
	}
}
