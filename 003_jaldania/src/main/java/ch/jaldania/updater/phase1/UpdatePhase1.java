/*
 * First update phase. It verifies the downloaded artifact's signature, clears the extraction
 * directory and unpacks the artifact into it, then deletes the artifact and its signature whatever
 * the outcome. If unpacking succeeded, it asks the running daemon to shut down over HTTP, waits
 * for it and launches phase II; if verification or unpacking failed, it launches phase IV.
 * Progress reaches 0.2 after the check, runs from 0.3 to 0.6 while unpacking, then goes to 0.7
 * before launching, 0.85 once the daemon is gone and 1.0 at the end. The launched process is
 * returned.
 */
package ch.jaldania.updater.phase1;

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

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePhase1 implements Updater.Phase {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final JaldaNiaPaths paths;
    private final SimpleDoubleProperty progress;

    public UpdatePhase1(JaldaNiaPaths paths, SimpleDoubleProperty innerProgress) {
        this.paths = paths;
        progress =  innerProgress;
    }

    @Override
    public Optional<Process> run(boolean headlessUpdate) throws IOException {
        boolean unpackSuccessful = false;
        // An invalid signature skips unpacking entirely, leaving unpackSuccessful false so phase
        // IV is launched.
        if (checkSignature()) {
            progress.set(0.2);
            // Clears any earlier extraction before unpacking, so the new artifact's files are not
            // mixed with leftovers.
            if (paths.getUpdateArtifactExtractionDirectory().toFile().exists()) {
                FileHelper.deleteRecursively(paths.getUpdateArtifactExtractionDirectory());
            }
            progress.set(0.3); // 0.3 - 0.6
            SimpleDoubleProperty unpackProgress = new SimpleDoubleProperty(0.0);
            // Maps unpack progress 0..1 onto 0.3..0.6; with the unpacker at 0.5 the outer value is
            // 0.45.
            progress.bind(unpackProgress.multiply(0.3).add(0.3));
            Unpacker unpacker = new Unpacker(paths.getUpdateArtifact(), paths.getUpdateArtifactExtractionDirectory());
            if (unpacker.unpackArtifact(unpackProgress)) {
                unpackSuccessful = true;
            }
            // A bound property cannot be set, so this unbind must come before progress.set(0.6)
            // below.
            progress.unbind();
        }
        progress.set(0.6);
        // Runs on both branches; a failed delete is only logged and does not stop the phase.
        deleteUpdateArtifacts();

        progress.set(0.7);
        final Launcher launcher = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger);
        Optional<Process> process;
        if (unpackSuccessful) {
            // The daemon is asked to stop and awaited before phase II is launched.
            terminateDaemon(new DaemonInfo(paths));
            launcher.awaitShutdown(Program.daemon);
            progress.set(0.85);
            process = launcher.launch(Program.updaterPhaseII, headlessUpdate); // launch updater-phaseII (artifact)
            launcher.awaitNextPhase(process, Program.updaterPhaseII);
        } else {
            logger.error("Failed to unpack new artifact, starting old version again");
            process = launcher.launch(Program.updaterPhaseIV, headlessUpdate);
        }
        progress.set(1.0);
        return process;

    }

    private boolean checkSignature() {
        SignatureChecker signatureChecker = new SignatureChecker(paths.getUpdateArtifact(), paths.getUpdateArtifactSignature());
        if (signatureChecker.isSignatureCorrect()) {
            return true;
        }
        logger.error("Signature of downloaded artifact was invalid");
        return false;
    }

    private void deleteUpdateArtifacts() {
        if (!paths.getUpdateArtifact().toFile().delete()) {
            logger.error("Could not delete successfully extracted artifact file " + paths.getUpdateArtifact());
        }
        if (!paths.getUpdateArtifactSignature().toFile().delete()) {
            logger.error("Could not delete signature of successfully extracted artifact " + paths.getUpdateArtifactSignature());
        }
    }

    /**
     * Sends a POST to api/gracefulShutdown on the daemon's loopback URL, with the auth cookie as
     * the Cookie header and a JSON string as the body. The request times out after 5 seconds. The
     * response status is not examined. An IOException, which includes the timeout, is ignored,
     * while an interruption is only logged.
     */
    void terminateDaemon(DaemonInfo daemonInfo) {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(daemonInfo.getUrl() + "api/gracefulShutdown"))
                .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                .POST(HttpRequest.BodyPublishers.ofString("\"Crow Backup is being updated\""))
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) { // the daemon shut down before responding, most likely, could also be that no daemon was started
            // ignore
        } catch (InterruptedException e) {
            logger.error("Could not terminate daemon (if not logged in)", e);
        }
    }
}
