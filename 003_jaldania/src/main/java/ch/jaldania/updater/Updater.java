package ch.jaldania.updater;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.updater.phase1.UpdatePhase1;
import ch.jaldania.updater.phase2.UpdatePhase2;
import ch.jaldania.updater.phase3.UpdatePhase3;

import java.io.IOException;
import java.util.Optional;

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.LoggerFactory;

/**
 * Runs one phase of the update, named as on the command line: "1" checks and unpacks the update,
 * "2" replaces the installed version from the unpacked one and "3" cleans up and starts it.
 */
public class Updater {
    private final String phase;
    private final JaldaNiaPaths paths;
    private final SimpleDoubleProperty progress;
    private final boolean headlessUpdate;

    public Updater(String phase, JaldaNiaPaths paths, SimpleDoubleProperty progress, boolean headlessUpdate) {
        this.phase = phase;
        this.paths = paths;
        this.progress = progress;
        this.headlessUpdate = headlessUpdate;
    }

    /**
     * @return the process that the phase handed over to
     */
    public Optional<Process> runSynchronously() throws IOException {
        // Chosen before the phase, as the skip property or the platform decides, so phases 2 and 3
        // can start the next program.
        Launcher launcher = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger);
        Phase updatePhase = switch (phase) {
            case "1" -> new UpdatePhase1(paths, progress);
            // Copies from the extraction directory that phase 1 filled into the launcher's base
            // path, the installation being replaced.
            case "2" -> new UpdatePhase2(paths.getUpdateArtifactExtractionDirectory(), launcher.getBasePath(), launcher, paths, progress);
            case "3" -> new UpdatePhase3(paths, launcher);
            // Any phase other than exactly "1", "2" or "3" fails before anything is logged or run;
            // a null phase throws NullPointerException from the switch.
            default -> throw new IllegalArgumentException("Unknown update phase " + phase);
        };
        LoggerFactory.getLogger(Updater.class).info("Running update phase {} with {}", phase, launcher);
        // Empty when the phase hands over to no process.
        return updatePhase.run(headlessUpdate);
    }

    /**
     * One phase of the update
     */
    public interface Phase {
        Optional<Process> run(boolean headlessUpdate) throws IOException;
    }
}
