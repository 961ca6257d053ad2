/*
 * Copies every entry of the zip artifact into the target directory through the JDK zip file
 * system, opened with POSIX attributes enabled, and gives each copied file its recorded permission
 * set. unpackArtifact lists all entries first, so it knows the total. It then moves progress to
 * (i+1)/n after each entry: with 4 entries progress reads 0.25, 0.5, 0.75 and 1.0. Any failure
 * stops the loop, is logged and returns false, and files already copied stay in place.
 */
package ch.jaldania.updater.phase1;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks the update artifact, a zip archive of an installed tree, keeping the permissions that
 * the archive records, so the launchers stay executable.
 */
public class Unpacker {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Path artifact;
    private final Path targetDirectory;

    public Unpacker(Path artifact, Path targetDirectory) {
        this.artifact = artifact;
        this.targetDirectory = targetDirectory;
    }

    /**
     * @return false if the artifact could not be unpacked completely
     */
    public boolean unpackArtifact(SimpleDoubleProperty progress) {
        // The jar: scheme makes FileSystems open the archive as a zip file system.
        URI zipUri = URI.create("jar:" + artifact.toAbsolutePath().toUri());
        try (FileSystem zip = FileSystems.newFileSystem(zipUri, Map.of("enablePosixFileAttributes", "true"))) {
            Path root = zip.getPath("/");
            List<Path> entries;
            try (Stream<Path> walk = Files.walk(root)) {
                entries = walk.toList();
            }
            for (int i = 0; i < entries.size(); i++) {
                Path entry = entries.get(i);
                // The relative path is resolved as a string, because zip paths and default file
                // system paths cannot be mixed directly.
                Path destination = targetDirectory.resolve(root.relativize(entry).toString());
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    // Without copy options this throws if the destination file already exists.
                    Files.copy(entry, destination);
                    copyPermissions(entry, destination);
                }
                progress.set((i + 1.0) / entries.size());
            }
            return true;
        } catch (IOException | RuntimeException e) {
            logger.error("Could not unpack {} to {}", artifact, targetDirectory, e);
            return false;
        }
    }

    private static void copyPermissions(Path entry, Path destination) throws IOException {
        PosixFileAttributes attributes = Files.readAttributes(entry, PosixFileAttributes.class);
        PosixFileAttributeView view = Files.getFileAttributeView(destination, PosixFileAttributeView.class);
        // An empty recorded set, or a destination without a POSIX view as on Windows, keeps the
        // default permissions.
        if (view != null && !attributes.permissions().isEmpty()) {
            view.setPermissions(attributes.permissions());
        }
    }
}
