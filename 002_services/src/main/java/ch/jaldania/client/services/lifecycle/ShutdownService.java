package ch.jaldania.client.services.lifecycle;

import jakarta.enterprise.context.ApplicationScoped;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the hooks that beans register for the shutdown of the daemon
 */
@ApplicationScoped
public class ShutdownService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();

    public void onShutdown(Runnable shutdownHook) {
        shutdownHooks.add(shutdownHook);
    }

    /**
     * Runs each hook once, in the order of registration; a failing hook does not stop the others
     */
    public void shutdown() {
        // The list iterates over a snapshot, so removing during the loop is allowed. Hooks added
        // while this runs are left for a later call. Each hook is removed before it runs, so a
        // later call does not run it again.
        for (Runnable shutdownHook : shutdownHooks) {
            shutdownHooks.remove(shutdownHook);
            try {
                shutdownHook.run();
            } catch (RuntimeException e) {
                logger.error("Shutdown hook failed", e);
            }
        }
    }
}
