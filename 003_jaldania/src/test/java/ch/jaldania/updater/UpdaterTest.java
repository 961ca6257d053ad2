/*
 * Runs updater phases 1 to 3 in this JVM against a temporary home folder, and runs one failing
 * phase 2 in a child JVM. Each hand-over is checked through files: the fake programs the updater
 * may start are shell scripts that write their arguments to a marker file named after the phase
 * they stand for. setUp points user.home and base.path at the temporary folder and installs an old
 * tree. Each test then prepares what its phase consumes (a signed zip, an extraction directory or
 * an old H2 file) and calls run. The scripts need a POSIX shell and POSIX file permissions.
 */
package ch.jaldania.updater;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.stubs.daemon.DaemonStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdaterTest {
    /**
     * A new directory for each test; it serves as user.home and holds the installed tree, the
     * marker files and the artifact zip.
     */
    @TempDir
    Path folder;
    /**
     * The tree that base.path points at, which phase 2 replaces and phase 3 starts.
     */
    private Path installed;
    private JaldaNiaPaths paths;
    /**
     * Receives the updater's progress; tests that check it expect 1.0 once a phase has finished.
     */
    private final SimpleDoubleProperty progress = new SimpleDoubleProperty();

    @BeforeEach
    void setUp() throws IOException {
        // These properties are set before JaldaNiaPaths is built below, and phase 1 must pass
        // user.home, base.path and launching.user on to phase 2, as the first test expects.
        System.setProperty("user.home", folder.toString());
        System.setProperty("launching.user", System.getProperty("user.name"));
        installed = folder.resolve("installed");
        System.setProperty("base.path", installed.toString());
        // Port 0 lets the system pick a free port; the socket is closed right away so that the
        // port can be used under client-port.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("client-port", String.valueOf(socket.getLocalPort()));
        }
        paths = new JaldaNiaPaths();
        // Both installed launchers write the phase4 marker, so a restart of the old or new version
        // by either one shows up in that file; lib/old.jar shows whether the old tree is still
        // there.
        writeTree(installed, Map.of("bin/Crow Backup", marker("phase4"), "bin/Crow Backup Daemon", marker("phase4"), "lib/old.jar", "old"));
    }

    /**
     * The zip holds only an updater launcher that records its arguments as phase2, and the
     * signature is made over exactly the zip bytes.
     */
    @Test
    void phase1UnpacksASignedUpdateAndHandsOverToPhase2() throws Exception {
        Path newVersion = writeTree(folder.resolve("new"), Map.of("bin/Crow Backup Updater", marker("phase2")));
        byte[] artifact = zip(newVersion);
        Files.write(paths.getUpdateArtifact(), artifact);
        Files.write(paths.getUpdateArtifactSignature(), sign(artifact));

        run("1");

        // The exact argument line phase 2 gets: base.path in quotes, user.home and launching.user
        // unquoted, and the headless flag kept.
        assertEquals("--phase=2 -Dbase.path=\"" + installed + "\" -Duser.home=" + folder + " -Dlaunching.user="
                + System.getProperty("user.name") + " --headlessUpdate=true", read("phase2"));
        // Only holds if the zip kept the rwxr-xr-x mode that writeTree set and phase 1 restored it
        // on extraction.
        assertTrue(Files.isExecutable(paths.getUpdateArtifactExtractionDirectory().resolve("bin/Crow Backup Updater")));
        assertFalse(Files.exists(paths.getUpdateArtifact()) || Files.exists(paths.getUpdateArtifactSignature()));
        assertEquals(1.0, progress.get());
    }

    /**
     * The signature covers other bytes, so it cannot match the artifact.
     */
    @Test
    void phase1RestartsTheOldVersionOnABadSignature() throws Exception {
        Files.write(paths.getUpdateArtifact(), zip(writeTree(folder.resolve("new"), Map.of("lib/new.jar", "new"))));
        Files.write(paths.getUpdateArtifactSignature(), sign("other bytes".getBytes(StandardCharsets.UTF_8)));

        // The old version runs as its own process, so its marker is complete only after waitFor.
        run("1").orElseThrow().waitFor();

        // The old launcher is started without arguments: echo then writes only a newline, which
        // read trims to "".
        assertEquals("", read("phase4"));
        assertFalse(Files.exists(paths.getUpdateArtifactExtractionDirectory()));
        assertFalse(Files.exists(paths.getUpdateArtifact()) || Files.exists(paths.getUpdateArtifactSignature()));
        assertTrue(Files.exists(installed.resolve("lib/old.jar")));
    }

    /**
     * The extraction directory is filled as phase 1 would leave it, and the old client database
     * comes from a test resource.
     */
    @Test
    void phase2ReplacesTheInstalledTreeMigratesTheDatabasesAndHandsOverToPhase3() throws Exception {
        writeTree(paths.getUpdateArtifactExtractionDirectory(), Map.of("bin/Crow Backup Updater", marker("phase3"), "lib/new.jar", "new"));
        try (InputStream database = UpdaterTest.class.getResourceAsStream("/h2-build-240.mv.db")) {
            Files.copy(database, paths.getJaldaNiaFolder().resolve("client.mv.db"));
        }

        run("2");

        // Only the start of the phase 3 arguments is fixed; the message shows the whole marker on
        // failure.
        assertTrue(read("phase3").startsWith("--phase=3 -Duser.home=" + folder), read("phase3"));
        assertTrue(Files.isExecutable(installed.resolve("bin/Crow Backup Updater")));
        assertTrue(Files.exists(installed.resolve("lib/new.jar")));
        assertFalse(Files.exists(installed.resolve("lib/old.jar")));
        Properties user = new Properties();
        user.putAll(Map.of("user", "sa", "password", "sa"));
        // The migrated database must open with sa/sa and still hold its settings rows: at least
        // two, the first named "first".
        try (Connection connection = new org.h2.Driver().connect("jdbc:h2:" + paths.getJaldaNiaFolder().resolve("client"), user);
             ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM settings ORDER BY id")) {
            assertTrue(rows.next());
            assertEquals("first", rows.getString(1));
            assertTrue(rows.next());
        }
        // ISO_8859_1 maps each byte to one char, so the binary file can be searched for its
        // creation build, which must now start with 25.
        String database = Files.readString(paths.getJaldaNiaFolder().resolve("client.mv.db"), StandardCharsets.ISO_8859_1);
        assertTrue(database.contains("CREATE_BUILD 25"), "written by H2 2.5");
    }

    /**
     * The child JVM uses this JVM's java command and class path. No extraction directory exists,
     * so phase 2 fails; a process still alive after 15 seconds counts as waiting on the error
     * window, and it is killed in any case.
     */
    @Test
    void aFailedHeadlessUpdateShowsItsErrorInAWindow() throws Exception {
        Process updater = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "--headlessUpdate=true", "--phase=2", "-Duser.home=" + folder, "-Dbase.path=" + installed).inheritIO().start();
        try {
            assertFalse(updater.waitFor(15, TimeUnit.SECONDS), "the error window waits for the user");
        } finally {
            updater.destroyForcibly();
        }
    }

    @Test
    void phase3CleansUpStartsTheNewVersionAndNotifiesTheDaemon() throws Exception {
        writeTree(paths.getUpdateArtifactExtractionDirectory(), Map.of("lib/new.jar", "new"));
        DaemonStandIn daemon = new DaemonStandIn(paths);
        try {
            // The new version is started as a separate process; waiting for it makes its phase4
            // marker complete.
            run("3").orElseThrow().waitFor();
        } finally {
            daemon.shutdown();
        }
        assertFalse(Files.exists(paths.getUpdateArtifactExtractionDirectory()));
        assertEquals("", read("phase4"));
    }

    /**
     * The last Updater argument is true for phases 1 and 2 and false for phase 3.
     */
    private Optional<Process> run(String phase) throws IOException {
        return new Updater(phase, paths, progress, !phase.equals("3")).runSynchronously();
    }

    private String marker(String name) {
        // The script writes its arguments, space separated, to a file named after the phase in the
        // JaldaNia folder; the single quotes keep spaces in the temporary path together.
        return "#!/bin/sh\necho \"$@\" > '" + paths.getJaldaNiaFolder().resolve(name) + "'\n";
    }

    private String read(String marker) throws IOException {
        // trim drops the newline that echo appends.
        return Files.readString(paths.getJaldaNiaFolder().resolve(marker)).trim();
    }

    /**
     * Files under bin/ get rwxr-xr-x so they can be run as scripts, all others rw-r--r--; root is
     * returned so that the call can feed zip directly.
     */
    private static Path writeTree(Path root, Map<String, String> files) throws IOException {
        for (var file : files.entrySet()) {
            Path path = root.resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(file.getKey().startsWith("bin/") ? "rwxr-xr-x" : "rw-r--r--"));
        }
        return root;
    }

    /**
     * The zip file system is created with POSIX attributes enabled, so each entry keeps the mode
     * of its source file.
     */
    private byte[] zip(Path tree) throws IOException {
        Path zipFile = folder.resolve("artifact.zip");
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + zipFile.toUri()), Map.of("create", "true", "enablePosixFileAttributes", "true"));
             var files = Files.walk(tree)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to the tree, so new/bin/Crow Backup Updater is stored
                // as bin/Crow Backup Updater.
                Path entry = zip.getPath(tree.relativize(file).toString());
                Files.createDirectories(entry.getParent());
                Files.copy(file, entry);
                Files.setPosixFilePermissions(entry, Files.getPosixFilePermissions(file));
            }
        }
        // Read only after the try, because the zip file system writes the archive when it is
        // closed.
        return Files.readAllBytes(zipFile);
    }

    /**
     * Loads a Base64 PKCS#8 RSA private key from a test resource and signs the bytes with
     * SHA256withRSA.
     */
    private static byte[] sign(byte[] content) throws Exception {
        String privateKey;
        try (InputStream key = UpdaterTest.class.getResourceAsStream("/update-signature-private-key.txt")) {
            // trim removes the line end, which the basic Base64 decoder would reject.
            privateKey = new String(key.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update(content);
        return signature.sign();
    }
}
