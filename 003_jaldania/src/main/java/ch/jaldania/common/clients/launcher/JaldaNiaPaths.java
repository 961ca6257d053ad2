/*
 * Derives the data folder and the update files inside it, and creates the folder when the object
 * is built. The getters only resolve names and neither create nor check any file.
 */
package ch.jaldania.common.clients.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Locations in the user's data folder, which lies under the user.home property
 */
public class JaldaNiaPaths {
    private static final String JALDANIA_FOLDER_NAME = ".jaldania";
    private static final String UPDATE_ARTIFACT_FILE_NAME = "update.zip";
    private static final String UPDATE_ARTIFACT_SIGNATURE_FILE_NAME = "update.zip.sig";
    private static final String UPDATE_ARTIFACT_EXTRACTION_DIRECTORY_NAME = "update";

    private final Path jaldaNiaFolder;

    public JaldaNiaPaths() {
        // The default folder is .jaldania under user.home, read once here, so a later change of
        // that property does not move it.
        this(Path.of(System.getProperty("user.home"), JALDANIA_FOLDER_NAME));
    }

    public JaldaNiaPaths(Path jaldaNiaFolder) {
        this.jaldaNiaFolder = jaldaNiaFolder;
        try {
            // An existing folder is accepted. A failure is rethrown unchecked, so the constructor
            // declares no IOException.
            Files.createDirectories(jaldaNiaFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + jaldaNiaFolder, e);
        }
    }

    public Path getJaldaNiaFolder() {
        return jaldaNiaFolder;
    }

    public Path getUpdateArtifact() {
        return jaldaNiaFolder.resolve(UPDATE_ARTIFACT_FILE_NAME);
    }

    public Path getUpdateArtifactSignature() {
        return jaldaNiaFolder.resolve(UPDATE_ARTIFACT_SIGNATURE_FILE_NAME);
    }

    public Path getUpdateArtifactExtractionDirectory() {
        return jaldaNiaFolder.resolve(UPDATE_ARTIFACT_EXTRACTION_DIRECTORY_NAME);
    }

    /**
     * An update is ready once both the artifact and its signature have been downloaded
     */
    public boolean isUpdateReadyToUnpack() {
        // Both must be regular files, so a directory of either name or a missing signature means
        // no update is ready.
        return Files.isRegularFile(getUpdateArtifact()) && Files.isRegularFile(getUpdateArtifactSignature());
    }

    @Override
    public String toString() {
        return "JaldaNiaPaths{" + jaldaNiaFolder + '}';
    }
}
