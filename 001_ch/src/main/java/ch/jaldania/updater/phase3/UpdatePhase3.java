/*
 * Runs the third update phase. It deletes the extraction directory, starts the phase IV updater,
 * waits for the daemon, then asks it over HTTP to show an "updated" notification. The order
 * matters because the notification request goes to the daemon's address and is only sent after
 * awaitLaunch for the daemon returns. The process handle from the phase IV launch is passed back
 * to the caller unchanged.
 */
package ch.jaldania.updater.phase3;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.FileHelper;
import ch.jaldania.updater.Updater;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePhase3 implements Updater.Phase {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final JaldaNiaPaths paths;
    private final Launcher launcher;

    public UpdatePhase3(JaldaNiaPaths paths, Launcher launcher) {
        this.paths = paths;
        this.launcher = launcher;
    }

    /**
     * Performs the following steps:
     * <ol>
     *     <li>Cleans up (deletes) update artifact extraction directory</li>
     *     <li>Starts "next" version</li>
     *     <li>Tells this version to show a notification that it got installed successfully</li>
     * </ol>
     */
    @Override
    public Optional<Process> run(boolean headlessUpdate) throws IOException {
        //cleanup update
        try {
            // A failed cleanup is only logged, so leftover files never stop the update from
            // completing.
            FileHelper.deleteRecursively(paths.getUpdateArtifactExtractionDirectory());
        } catch (IOException ioException) {
            logger.warn("Failed to clean up installed update (continuing anyway): " + ioException.getMessage());
        }

        //start phase IV
        Optional<Process> process = launcher.launch(Program.updaterPhaseIV, headlessUpdate);

        //wait until the new daemon is up
        launcher.awaitLaunch(Program.daemon);

        //trigger update completed popup
        triggerUpdateNotification();
        // May be empty, depending on what the launcher returns for phase IV.
        return process;
    }

    private static void triggerUpdateNotification() {
        // The endpoint path is appended directly to the daemon URL, so that URL must end with a
        // slash.
        URI uri = URI.create(new DaemonInfo().getUrl() + "api/show/updatedNotification");
        // The one-minute timeout limits how long the phase waits for the daemon to answer.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .GET()
                .timeout(Duration.of(1, ChronoUnit.MINUTES))
                .build();
        try {
            HttpResponse<Void> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
            // Any status other than 200, including other 2xx codes, is logged as a failure but not
            // thrown.
            if (response.statusCode() != 200) {
                logger.error("Failed to trigger update notification under: " + uri + ", got http status " + response.statusCode());
            }
        } catch (IOException | InterruptedException e) {
            // Network errors and interruption are logged, so the notification never makes run
            // fail.
            logger.error("Could not trigger update notification under: " + uri, e);
        }
    }
}
