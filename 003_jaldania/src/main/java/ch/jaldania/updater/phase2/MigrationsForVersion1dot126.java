/*
 * Finds each .mv.db file in the JaldaNia folder and rewrites those whose embedded CREATE_BUILD
 * number is below 250. The old file is opened through the shaded Driver and exported as SQL script
 * rows. The rows are replayed through org.h2.Driver into a sibling _migrated database, and then
 * the original file and its numbered part files are replaced by the migrated ones. Files with no
 * readable build number, or a build of 250 or more, are left untouched. handleFailures wraps each
 * file, so a failing file does not stop the rest.
 */
package ch.jaldania.updater.phase2;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import io.github._1tchy.shaded.org.h24.Driver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.beans.property.SimpleDoubleProperty;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationsForVersion1dot126 {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * ISO_8859_1 maps each character to one byte, so the array holds 13 bytes that readCreateBuild
   * matches one at a time.
   */
  private static final byte[] CREATE_BUILD_MARKER = "CREATE_BUILD ".getBytes(StandardCharsets.ISO_8859_1);
  private static final int FIRST_H2_BUILD_WRITING_THE_CURRENT_FILE_FORMAT = 250;

  public static void migrateDatabases(JaldaNiaPaths jaldaNiaPaths, SimpleDoubleProperty progress) {
    File jaldaNiaDirectory = jaldaNiaPaths.getJaldaNiaFolder().toFile();
    logger.info("Starting {} for {}", MigrationsForVersion1dot126.class.getSimpleName(), jaldaNiaDirectory);
    // requireNonNull turns a missing or unlistable folder into a NullPointerException before any
    // file is touched.
    List<File> databaseFiles = Arrays.stream(Objects.requireNonNull(jaldaNiaDirectory.listFiles())).filter(file -> file.getName().endsWith(".mv.db")).toList();
    for (int i = 0; i < databaseFiles.size(); i++) {
      handleFailures(MigrationsForVersion1dot126::migrateDatabase).accept(databaseFiles.get(i));
      // Progress is the fraction of files handled so far: with 4 files it goes 0.25, 0.5, 0.75,
      // 1.0, and a failed file still counts. With no files it is never set.
      progress.set(1.0 * (i + 1) / databaseFiles.size());
    }
  }

  /**
   * The first connection is closed once the whole script is in memory, so the old database is no
   * longer open during the replay and the file swap.
   */
  @VisibleForTesting
  static void migrateDatabase(File databaseFile) {
    if (!wasCreatedByAnOlderH2(databaseFile)) {
      return;
    }
    File tempMigrationDatabaseFile = createTempMigrationDatabaseFileObject(databaseFile);
    List<String> scripts;
    try {
      logger.info("Start migrating database file {} to temporary file {}", databaseFile, tempMigrationDatabaseFile);
      // SCRIPT returns the whole database as SQL statements, one per row, in the order they are
      // replayed.
      try (Connection connection = new Driver().connect(createJdbcUrl(databaseFile), createUserPasswordProperties())) {
        scripts = execAndReadAllRows(connection, "SCRIPT BLOCKSIZE 2147483647 ");
      }

      logger.info("Starting to write to {}", tempMigrationDatabaseFile);
      try (Connection connection = new org.h2.Driver().connect(createJdbcUrl(tempMigrationDatabaseFile), createUserPasswordProperties())) {
        // With auto-commit off, all statements form one transaction, so if exec throws, the
        // connection closes without committing.
        connection.setAutoCommit(false);
        exec(connection, scripts);
        connection.commit();
      }
    } catch (SQLException e) {
      throw new RuntimeException("Failed to migrate " + databaseFile, e);
    }
    logger.info("Migration of {} complete, removing old file and move migrated in place", databaseFile);
    deleteOldFileAndMoveMigratedInPlace(databaseFile, tempMigrationDatabaseFile);
  }

  private static boolean wasCreatedByAnOlderH2(File databaseFile) {
    // An empty result (no marker, no digits or a read error) yields false, so the file is skipped.
    // Build 200 migrates, but 250 does not.
    return readCreateBuild(databaseFile).filter(build -> build < FIRST_H2_BUILD_WRITING_THE_CURRENT_FILE_FORMAT).isPresent();
  }

  // Scans the file for the "CREATE_BUILD " marker and reads the build number following it
  private static Optional<Integer> readCreateBuild(File databaseFile) {
    try (InputStream databaseContent = new BufferedInputStream(new FileInputStream(databaseFile))) {
      int currentByte;
      int matchedMarkerBytes = 0;
      // A broken partial match restarts at 1 when the breaking byte is 'C', so "CCREATE_BUILD 230"
      // still matches from the second C. No later marker byte equals 'C', so this reset is enough.
      while ((currentByte = databaseContent.read()) >= 0) {
        if (currentByte == CREATE_BUILD_MARKER[matchedMarkerBytes]) {
          matchedMarkerBytes++;
          if (matchedMarkerBytes == CREATE_BUILD_MARKER.length) {
            return readNumber(databaseContent);
          }
        } else {
          matchedMarkerBytes = currentByte == CREATE_BUILD_MARKER[0] ? 1 : 0;
        }
      }
    } catch (IOException e) {
      logger.warn("Could not read {} to find out which H2 version created it", databaseFile, e);
    }
    return Optional.empty();
  }

  private static Optional<Integer> readNumber(InputStream databaseContent) throws IOException {
    StringBuilder number = new StringBuilder();
    int currentByte;
    // Reading stops at the first non-digit, which is consumed: "230x" gives 230, and an empty
    // digit run gives empty. More digits than an int holds make Integer.valueOf throw
    // NumberFormatException, which readCreateBuild does not catch.
    while ((currentByte = databaseContent.read()) >= '0' && currentByte <= '9') {
      number.append((char) currentByte);
    }
    return number.isEmpty() ? Optional.empty() : Optional.of(Integer.valueOf(number.toString()));
  }

  private static File createTempMigrationDatabaseFileObject(File dataDatabaseFile) {
    // The file stays in the same directory: data.mv.db becomes data_migrated.mv.db.
    return dataDatabaseFile.toPath().getParent().resolve(dataDatabaseFile.getName().replaceAll("\\.mv\\.db$", "_migrated.mv.db")).toFile();
  }

  private static String createJdbcUrl(File databaseFile) {
    // The URL names the database without its suffix: /x/data.mv.db gives
    // jdbc:h2:split:async:/x/data.
    return "jdbc:h2:split:async:" + databaseFile.toString().replaceAll("\\.mv\\.db$", "");
  }

  private static void exec(Connection connection, List<String> sqls) {
    // The first failing statement logs the whole script at debug level and aborts with that
    // statement in the message.
    for (String sql : sqls) {
      try (Statement statement = connection.createStatement()) {
        statement.executeUpdate(sql);
      } catch (SQLException e) {
        logger.debug("One script failed out of the following:\n- {}", String.join("\n- ", sqls));
        throw new IllegalStateException("Failed to execute migration script part: '" + sql + "'", e);
      }
    }
  }


  private static List<String> execAndReadAllRows(Connection connection, String sql) throws SQLException {
    List<String> scripts = new ArrayList<>();
    try (Statement statement = connection.createStatement(); ResultSet query = statement.executeQuery(sql)) {
      while (query.next()) {
        scripts.add(query.getString(1));
      }
    }
    return scripts;
  }

  private static void deleteOldFileAndMoveMigratedInPlace(File dataDatabaseFile, File tempMigrationDatabaseFile) {
    // The original is deleted before the rename so renameTo has no existing target.
    if (!dataDatabaseFile.delete()) {
      throw new IllegalStateException("Could not delete migrated database file " + dataDatabaseFile);
    }
    // Part files are probed from 1 up to the first missing number, so with .1 and .3 but no .2,
    // the .3 part stays.
    for (int i = 1; ; i++) {
      File part = new File(dataDatabaseFile.getAbsolutePath() + "." + i + ".part");
      if (!part.exists()) {
        break;
      }
      if (!part.delete()) {
        throw new IllegalStateException("Could not delete migrated database file " + part);
      }
    }
    if (!tempMigrationDatabaseFile.renameTo(dataDatabaseFile)) {
      throw new IllegalStateException("Could not rename temporarily migrated database file " + tempMigrationDatabaseFile + " to " + dataDatabaseFile);
    }
    // Temp part i becomes original part i, probing the same way as the deletion loop.
    for (int i = 1; ; i++) {
      File tempPart = new File(tempMigrationDatabaseFile.getAbsolutePath() + "." + i + ".part");
      if (!tempPart.exists()) {
        break;
      }
      File finalPartName = new File(dataDatabaseFile.getAbsolutePath() + "." + i + ".part");
      if (!tempPart.renameTo(finalPartName)) {
        throw new IllegalStateException("Could not rename temporarily migrated database file " + tempPart + " to " + finalPartName);
      }

    }
  }

  @VisibleForTesting
  static Properties createUserPasswordProperties() {
    Properties properties = new Properties();
    properties.put("user", "sa");
    properties.put("password", "sa");
    return properties;
  }


  // On failure the database file is deleted; the exception is only rethrown if that deletion fails
  private static Consumer<File> handleFailures(Consumer<File> action) {
    return file -> {
      try {
        action.accept(file);
      } catch (RuntimeException e) {
        if (!file.delete()) {
          throw e;
        }
        logger.error("Failed to migrate {}", file, e);
      }
    };
  }
}
