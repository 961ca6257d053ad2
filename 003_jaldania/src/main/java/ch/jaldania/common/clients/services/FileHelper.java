/*
 * Deletes a directory tree while collecting every deletion failure instead of stopping at the
 * first one. The failures are then condensed into one RecursiveDeleteFailedException that carries
 * the failure count and a representative cause. That exception can also merge two instances,
 * summing their counts, choosing the common parent directory and keeping the cause of the larger
 * one, so results from several trees can be combined into one error.
 */
package ch.jaldania.common.clients.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileHelper {

    /**
     * Recursively deletes {@code directory}. Failures are collected and reported as one exception carrying the
     * number of failed deletions and the most frequent failure as its cause.
     */
    public static void deleteRecursively(Path directory) throws IOException {
        try (Stream<Path> filesToDelete = Files.walk(directory)) {
            // Reverse path order puts a child such as a/b before its parent a, so a directory's
            // contents are deleted before the directory itself. Each failed path yields its
            // exception and each success yields nothing. The exceptions are then grouped by
            // concrete class, for example NoSuchFileException versus AccessDeniedException.
            Map<Class<?>, List<IOException>> failuresByExceptionClass = filesToDelete.sorted(Comparator.reverseOrder())
                    .flatMap(path -> {
                        try {
                            Files.delete(path);
                            return Stream.empty();
                        } catch (IOException e) {
                            return Stream.of(e);
                        }
                    })

                    .collect(Collectors.groupingBy(Object::getClass));
            if (!failuresByExceptionClass.isEmpty()) {
                // Picks the exception class with the most failures. orElseThrow cannot fire here
                // because the map was just checked to be non-empty.
                List<IOException> mostPopularExceptionByClass = failuresByExceptionClass.values().stream()
                        .max(Comparator.comparing(List::size))
                        .orElseThrow();
                // Within the chosen class, the exceptions are grouped by message and the first one
                // of the most frequent message is taken. For 2 AccessDeniedExceptions with message
                // X, 1 with message Y and 1 DirectoryNotEmptyException, the cause is the first X
                // one.
                IOException representativeException = mostPopularExceptionByClass.stream()
                        .collect(Collectors.groupingBy(IOException::getMessage))
                        .values().stream()
                        .max(Comparator.comparing(List::size))
                        .orElseThrow()
                        .getFirst();
                // Counts the failures of every class, not only the chosen one, so the example
                // above reports 4.
                int failedDeletions = failuresByExceptionClass.values().stream().mapToInt(List::size).sum();
                throw new RecursiveDeleteFailedException(directory, failedDeletions, representativeException);
            }
        }
    }

    /**
     * Keeps directory, count and cause in fields so the merging constructor can combine two
     * instances.
     */
    public static class RecursiveDeleteFailedException extends IOException {

        private final Path directory;
        private final int failedDeletions;
        private final IOException representativeException;

        public RecursiveDeleteFailedException(Path directory, int failedDeletions, IOException representativeException) {
            super("Failed to delete " + failedDeletions + " file(s) in " + directory, representativeException);
            this.directory = directory;
            this.failedDeletions = failedDeletions;
            this.representativeException = representativeException;
        }

        /**
         * First with 3 failures in /a/b/c and second with 5 in /a/d gives /a, 8 and the second's
         * cause. On equal counts the strict comparison also picks the second.
         */
        public RecursiveDeleteFailedException(RecursiveDeleteFailedException first, RecursiveDeleteFailedException second) {
            this(
                    getCommonParent(first.directory, second.directory),
                    first.failedDeletions + second.failedDeletions,
                    first.failedDeletions > second.failedDeletions
                            ? first.representativeException
                            : second.representativeException
            );
        }

        /**
         * Walks first upward until second starts with it; with no shared ancestor the loop ends at
         * a root, or at null for relative paths that share no leading element.
         */
        private static Path getCommonParent(Path first, Path second) {
            Path remainingPath = first;
            while (remainingPath != null && remainingPath.getNameCount() > 0) {
                if (second.startsWith(remainingPath)) {
                    return remainingPath;
                }
                remainingPath = remainingPath.getParent();
            }
            return remainingPath;
        }
    }
}
