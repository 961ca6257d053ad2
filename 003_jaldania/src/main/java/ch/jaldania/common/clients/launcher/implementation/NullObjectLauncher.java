/*
 * A launcher that starts nothing: launch only logs the program and returns an empty Optional, and
 * every launch command is an empty list. It still computes a base path, one folder up from a
 * trailing lib/runtime, so getBasePath keeps answering.
 */
package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * {@link Launcher} that launches nothing: for an unknown operating system, or when launching is
 * skipped through ch.jaldania.client.daemon.launch.skip
 */
public class NullObjectLauncher extends Launcher {
    private final Path basePath = calculateBasePath("lib/runtime$", Path.of(".."));

    public NullObjectLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory);
    }

    /**
     * Overrides launch so no process is started whatever the command would be.
     */
    @Override
    public Optional<Process> launch(Program program, boolean headless) {
        logger.info("Not launching {}", program);
        return Optional.empty();
    }

    @Override
    public List<String> getLaunchCommand(Program program, boolean headless) {
        return List.of();
    }

    @Override
    public Path getBasePath() {
        return basePath;
    }

    @Override
    public String toString() {
        return "NullObjectLauncher{}";
    }
}
