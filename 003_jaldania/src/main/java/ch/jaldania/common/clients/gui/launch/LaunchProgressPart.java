package ch.jaldania.common.clients.gui.launch;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One named, weighted part of a {@link LaunchProgress}, completed with the value it produced
 */
public class LaunchProgressPart<T> {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final LaunchProgress launchProgress;
    private final String name;
    private final int weight;
    private final CompletableFuture<T> future;

    LaunchProgressPart(LaunchProgress launchProgress, String name, int weight, CompletableFuture<T> future) {
        this.launchProgress = launchProgress;
        this.name = name;
        this.weight = weight;
        this.future = future;
    }

    /**
     * @return this part, typed as the caller needs it: a manually completable part is built untyped
     */
    @SuppressWarnings("unchecked")
    public <U extends T> LaunchProgressPart<U> markStarted() {
        logger.debug("Launch part '{}' started", name);
        // The same object is returned; only its type argument changes. U must match the values
        // later passed to markCompleted.
        return (LaunchProgressPart<U>) this;
    }

    /**
     * Completes the part; calling it again later changes neither its value nor the progress
     */
    public void markCompleted(T value) {
        // complete returns false once the future is done, by value or exceptionally, so the weight
        // is counted at most once.
        if (future.complete(value)) {
            launchProgress.completed(this);
        }
    }

    public CompletableFuture<T> toCompletableFuture() {
        return future;
    }

    T getValue() {
        // Blocks until done, and throws CompletionException if the part failed.
        return future.join();
    }

    String getName() {
        return name;
    }

    int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "LaunchProgressPart{" + name + ", " + weight + '}';
    }
}
