/*
 * Checks that migrateDatabases keeps an H2 file written by the current driver byte for byte,
 * deletes a file that cannot be migrated, and ends with progress at 1.0.
 */
package ch.jaldania.updater.phase2;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javafx.beans.property.SimpleDoubleProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MigrationsForVersion1dot126Test {
    @TempDir
    Path folder;

    @Test
    void leavesCurrentFilesAloneAndDeletesFilesThatFailToMigrate() throws Exception {
        // Uses the credentials the migration itself uses, so the migration can open this file.
        try (Connection connection = new org.h2.Driver().connect("jdbc:h2:" + folder.resolve("current"),
                MigrationsForVersion1dot126.createUserPasswordProperties())) {
            connection.createStatement().execute("CREATE TABLE t(id INT)");
        }
        byte[] current = Files.readAllBytes(folder.resolve("current.mv.db"));
        // Has header-like text but no database after it, so the migration fails on it.
        Files.writeString(folder.resolve("broken.mv.db"), "H:2,CREATE_BUILD 200,no database", StandardCharsets.ISO_8859_1);
        SimpleDoubleProperty progress = new SimpleDoubleProperty();

        MigrationsForVersion1dot126.migrateDatabases(new JaldaNiaPaths(folder), progress);

        // Equal bytes show the current file was not rewritten.
        assertArrayEquals(current, Files.readAllBytes(folder.resolve("current.mv.db")));
        assertFalse(Files.exists(folder.resolve("broken.mv.db")));
        assertEquals(1.0, progress.get());
    }
}
