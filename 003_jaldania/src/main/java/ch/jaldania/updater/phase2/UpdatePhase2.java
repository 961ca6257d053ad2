/*
 * Replaces the installed program with the new one and upgrades user data before handing over to
 * the next update phase. run empties the target folder, retrying locked files against one shared
 * countdown, and moves leftovers into a timestamped archive folder if deletion still fails. It
 * then copies the source tree, applies the OS patch and runs four migrations in order. Finally it
 * launches updaterPhaseIII and waits for it. Outer progress is set at fixed points and bound to
 * each migration's own property.
 */
package ch.jaldania.updater.phase2;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.FileHelper;
import ch.jaldania.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePhase2 implements Updater.Phase {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Each failed attempt counts this down once and is followed by a 1-second sleep. Deletion may
   * use it down to 30, and moving down to 0.
   */
  private static final int MAX_RETRY_SECONDS = 60;

  private final Path updateSource;
  private final Path updateTarget;
  private final Launcher launcher;
  private final JaldaNiaPaths jaldaNiaPaths;
  private final SimpleDoubleProperty progress;

  public UpdatePhase2(Path updateSource, Path updateTarget, Launcher launcher, JaldaNiaPaths jaldaNiaPaths, SimpleDoubleProperty innerProgress) {
    this.updateSource = updateSource;
    this.updateTarget = updateTarget;
    this.launcher = launcher;
    this.jaldaNiaPaths = jaldaNiaPaths;
    this.progress = innerProgress;
  }

  @Override
  public Optional<Process> run(boolean headlessUpdate) throws IOException {
    AtomicInteger retrySecondsLeft = new AtomicInteger(MAX_RETRY_SECONDS);
    try {
      deleteOldVersion(retrySecondsLeft);
    } catch (IOException e) {
      logger.info("Failed to delete old version (will try archive it): " + e.getMessage());
      archiveOldVersion(retrySecondsLeft);
      logger.info("Archiving of old version succeeded");
    }
    progress.set(0.25);
    copyNewVersion();
    progress.set(0.6);
    launcher.applyOsSpecificUpdatePatch();
    // Each migration gets a fresh property starting at the current value. Binding an already bound
    // property replaces the old binding.
    SimpleDoubleProperty migrationsForVersion1dot41Progress = new SimpleDoubleProperty(progress.get());
    progress.bind(migrationsForVersion1dot41Progress);
    MigrationsForVersion1dot41.migrateDatabases(jaldaNiaPaths, migrationsForVersion1dot41Progress);
    SimpleDoubleProperty migrationsForVersion1dot50Progress = new SimpleDoubleProperty(progress.get());
    progress.bind(migrationsForVersion1dot50Progress);
    MigrationsForVersion1dot50.migrateClientStorages(jaldaNiaPaths, migrationsForVersion1dot50Progress);
    SimpleDoubleProperty migrationsForVersion1dot55Progress = new SimpleDoubleProperty(progress.get());
    // This maps the step's 0..1 range onto 0.65..0.85, so 0.5 shows as 0.75.
    progress.bind(migrationsForVersion1dot55Progress.multiply(0.2).add(0.65));
    MigrationsForVersion1dot55.migrateDatabases(jaldaNiaPaths, migrationsForVersion1dot55Progress);
    SimpleDoubleProperty migrationsForVersion1dot126Progress = new SimpleDoubleProperty(progress.get());
    // This maps onto 0.85..0.9: after 1 of 2 files, 0.5 shows as 0.875.
    progress.bind(migrationsForVersion1dot126Progress.multiply(0.05).add(0.85));
    MigrationsForVersion1dot126.migrateDatabases(jaldaNiaPaths, migrationsForVersion1dot126Progress);
    // A bound JavaFX property throws on set, so it is unbound first.
    progress.unbind();
    progress.set(0.9);
    Optional<Process> process = launcher.launch(Program.updaterPhaseIII, headlessUpdate);
    launcher.awaitNextPhase(process, Program.updaterPhaseIII);
    progress.set(1);
    return process;
  }

  void deleteOldVersion(AtomicInteger retrySecondsLeft) throws IOException {
    File[] children = updateTarget.toFile().listFiles();
    // listFiles gives null when the target is missing or not a directory, and the IOException
    // sends run to archiving.
    if (children == null) {
      throw new IOException("Failed to delete old version");
    }
    List<FileHelper.RecursiveDeleteFailedException> deleteFailedExceptions = new ArrayList<>();
    // Every child is attempted even after a failure. The failures are then folded pairwise through
    // the two-argument constructor into one exception.
    for (File child : children) {
      try {
        tryDeleteRecursively(child, retrySecondsLeft);
      } catch (FileHelper.RecursiveDeleteFailedException deleteFailedException) {
        deleteFailedExceptions.add(deleteFailedException);
      }
    }
    if (!deleteFailedExceptions.isEmpty()) {
      throw deleteFailedExceptions.stream().reduce(FileHelper.RecursiveDeleteFailedException::new).orElseThrow();
    }
  }

  // Deleting only uses up half of the retry budget, leaving the rest for archiving
  private static void tryDeleteRecursively(File child, AtomicInteger retrySecondsLeft) throws IOException {
    try {
      FileHelper.deleteRecursively(child.toPath());
    } catch (IOException e) {
      // Starting at 60, the 30th failure brings the count to 30 and rethrows, allowing at most 29
      // retries shared by all children. A later child may get none.
      if (retrySecondsLeft.decrementAndGet() <= MAX_RETRY_SECONDS / 2) {
        throw e;
      }
      sleep1Second(e);
      tryDeleteRecursively(child, retrySecondsLeft);
    }
  }


  private void archiveOldVersion(AtomicInteger retrySecondsLeft) throws IOException {
    String oldVersionPrefix = "old-version-";
    // Colons in the timestamp become dots, which keeps the name valid on Windows. mkdirs fails if
    // the folder already exists.
    Path oldVersionPath = updateTarget.resolve(oldVersionPrefix + LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME).replaceAll(":", "."));
    if (!oldVersionPath.toFile().mkdirs()) {
      throw new IOException("Could not create directory " + oldVersionPath);
    }
    // Skipping prefixed names keeps this folder and earlier archives from being moved. A null
    // listing is only logged.
    File[] oldFiles = updateTarget.toFile().listFiles(pathname -> !pathname.getName().startsWith(oldVersionPrefix));
    if (oldFiles == null) {
      logger.error("Could not find old files in " + updateTarget);
    } else {
      for (File oldFile : oldFiles) {
        tryMove(oldFile.toPath(), oldVersionPath.resolve(oldFile.getName()), retrySecondsLeft);
      }
    }
  }

  private static void tryMove(Path from, Path to, AtomicInteger retrySecondsLeft) throws IOException {
    try {
      Files.move(from, to);
    } catch (AccessDeniedException e) {
      if (retrySecondsLeft.decrementAndGet() <= 0) {
        throw e;
      }
      sleep1Second(e);
      tryMove(from, to, retrySecondsLeft);
    }
  }

  private static <E extends IOException> void sleep1Second(E e) throws E {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException interruptedException) {
      // An interrupt ends the retries by rethrowing the caller's exception.
      throw e;
    }
  }

  private void copyNewVersion() throws IOException {
    File[] children = updateSource.toFile().listFiles();
    if (children == null) {
      throw new IOException("Failed to find files to copy in " + updateSource);
    }
    for (File child : children) {
      try (Stream<Path> stream = Files.walk(child.toPath())) {
        // Files.walk yields a directory before its contents, so folders exist before their files
        // are copied. Without REPLACE_EXISTING, an existing target fails with
        // FileAlreadyExistsException.
        Optional<IOException> ioException = stream.flatMap(sourceFilePath -> {
          try {
            // Each path keeps its place relative to updateSource: source/lib/a.jar goes to
            // target/lib/a.jar.
            Files.copy(sourceFilePath, updateTarget.resolve(updateSource.relativize(sourceFilePath)), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
          } catch (IOException e) {
            return Stream.of(e);
          }
          return Stream.of();
        }).findAny();
        if (ioException.isPresent()) {
          throw ioException.get();
        }
      }
    }
  }
}
