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
        this.progress = innerProgress;
    }

    /**
     * Performs the following steps:
     * <ol>
     *     <li>Check signature of downloaded artifact</li>
     *     <li>Unzip downloaded artifact</li>
     *     <li>Delete artifact zip-file and signature</li>
     *     <li>Terminate existing daemon</li>
     * </ol>
     */
    @Override
    public Optional<Process> run(boolean headlessUpdate) throws IOException {
        boolean unpackSuccessful = false;
        // A bad signature skips extraction entirely, so unpackSuccessful stays false and the old
        // version is relaunched.
        if (checkSignature()) {
            progress.set(0.2);

            // Clearing leftovers first keeps files from an earlier extraction from mixing with the
            // new one.
            if (paths.getUpdateArtifactExtractionDirectory().toFile().exists()) {
                FileHelper.deleteRecursively(paths.getUpdateArtifactExtractionDirectory());
            }

            progress.set(0.3);
            SimpleDoubleProperty unpackProgress = new SimpleDoubleProperty(0D);
            // Maps unpack progress 0..1 onto overall 0.3..0.6, e.g. half unpacked gives 0.45.
            progress.bind(unpackProgress.multiply(0.3).add(0.3)); //This overrides former set() calls
            Unpacker unpacker = new Unpacker(paths.getUpdateArtifact(), paths.getUpdateArtifactExtractionDirectory());
            if (unpacker.unpackArtifact(unpackProgress)) {
                unpackSuccessful = true;
            }
            // Must unbind before the next set(), since setting a bound property throws.
            progress.unbind();
        }

        progress.set(0.6);
        // Runs on both paths, so an artifact that failed its signature check is also removed.
        deleteUpdateArtifacts();

        progress.set(0.7);
        Launcher launcher = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger);
        Optional<Process> process;
        // The daemon is only stopped once new files are in place, so a failed update leaves the
        // running one untouched.
        if (unpackSuccessful) {
            terminateDaemon(new DaemonInfo());
            progress.set(0.85);
            process = launcher.launch(Program.updaterPhaseII, headlessUpdate);
        } else {
            logger.error("Failed to unpack new artifact, starting old version again");
            // Phase IV starts the installed version again, skipping phases II and III.
            process = launcher.launch(Program.updaterPhaseIV, headlessUpdate); //if unpacking the update failed, there's not much we can do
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


    /**
     * A failed delete is only logged; the update carries on.
     */
    private void deleteUpdateArtifacts() {
        if (!paths.getUpdateArtifact().toFile().delete()) {
            logger.error("Could not delete successfully extracted artifact file " + paths.getUpdateArtifact());
        }
        if (!paths.getUpdateArtifactSignature().toFile().delete()) {
            logger.error("Could not delete signature of successfully extracted artifact " + paths.getUpdateArtifactSignature());
        }
    }

    void terminateDaemon(DaemonInfo daemonInfo) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(daemonInfo.getUrl() + "api/gracefulShutdown"))
                .POST(HttpRequest.BodyPublishers.ofString("\"Crow Backup is being updated\""))
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();
        try {
            // The response body is not inspected; sending the request is all that matters.
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException ignore) {
            // ignored
        } catch (InterruptedException e) {
            logger.error("Could not terminate daemon (if not logged in)", e);
        }
    }
}
