package ch.jaldania.common.clients.gui.launch;

import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launch of a program as named, weighted parts, each running once the parts it takes have
 * completed. The progress is the share of the weight of all parts whose work is done.
 */
public class LaunchProgress {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Consumer<Runnable> asyncRunner;
    private final FutureFactory futureFactory;
    /**
     * Weight is added when a part is built, so the progress can go down while parts are still
     * being built.
     */
    private final AtomicLong totalWeight = new AtomicLong();
    private final AtomicLong completedWeight = new AtomicLong();
    private final long startNanos = System.nanoTime();

    /**
     * @param asyncRunner   runs the work of a part off the calling thread
     * @param futureFactory creates the incomplete futures of the parts
     */
    public LaunchProgress(Consumer<Runnable> asyncRunner, FutureFactory futureFactory) {
        this.asyncRunner = asyncRunner;
        this.futureFactory = futureFactory;
    }

    /**
     * @return a part without weight that is already completed, for callers with nothing to await
     */
    public LaunchProgressPart<Void> newCompletedLaunchProgressPart() {
        // Its weight is 0 and never added to the total, so completing it changes neither sum.
        LaunchProgressPart<Void> part = new LaunchProgressPart<>(this, "Completed", 0, futureFactory.create());
        part.markCompleted(Constants.VOID);
        return part;
    }

    public void markFinished() {
        logger.info("Launch finished after {} ms", (System.nanoTime() - startNanos) / 1_000_000);
    }

    /**
     * @return the share of the weight of all parts built so far that is completed, from 0 to 1
     */
    public double getProgress() {
        long total = totalWeight.get();
        // With no parts built yet the progress reads as 1. Weights 3 and 1 with the first done
        // give 3 / 4 = 0.75.
        return total == 0 ? 1 : (double) completedWeight.get() / total;
    }

    void completed(LaunchProgressPart<?> part) {
        completedWeight.addAndGet(part.getWeight());
        // 0.75 is logged as 75%.
        logger.info("Launch progress {}% ({} done)", Math.round(100 * getProgress()), part.getName());
    }

    public class PartBuilder {
        private final String name;
        private final int weight;
        /**
         * Read only once the awaited parts have completed, so runOnFxThread must be called before
         * build.
         */
        private boolean onFxThread = false;

        public PartBuilder(String name, int weight) {
            this.name = name;
            this.weight = weight;
        }

        /**
         * The work of the part runs on the JavaFX application thread
         */
        public PartBuilder runOnFxThread() {
            onFxThread = true;
            return this;
        }

        /**
         * @return a part whose work is done elsewhere and which is completed by calling
         * {@link LaunchProgressPart#markCompleted(Object)}
         */
        public <T> LaunchProgressPart<T> buildManuallyCompletable() {
            totalWeight.addAndGet(weight);
            return new LaunchProgressPart<>(LaunchProgress.this, name, weight, futureFactory.create());
        }

        public <T> LaunchProgressPart<T> build(Supplier<T> work) {
            return buildAfter(work);
        }

        public <A, T> LaunchProgressPart<T> build(LaunchProgressPart<A> first, Function<A, T> work) {
            // getValue runs inside the task, after the awaited part has completed, so its join
            // does not block.
            return buildAfter(() -> work.apply(first.getValue()), first);
        }

        public <A> LaunchProgressPart<Void> build(LaunchProgressPart<A> first, Consumer<A> work) {
            return buildAfter(() -> {
                work.accept(first.getValue());
                return Constants.VOID;
            }, first);
        }

        public <A, B, T> LaunchProgressPart<T> build(LaunchProgressPart<A> first, LaunchProgressPart<B> second,
                                                     BiFunction<A, B, T> work) {
            return buildAfter(() -> work.apply(first.getValue(), second.getValue()), first, second);
        }

        public <A, B, C> LaunchProgressPart<Void> build(LaunchProgressPart<A> first, LaunchProgressPart<B> second,
                                                        LaunchProgressPart<C> third, TriConsumer<A, B, C> work) {
            return buildAfter(() -> {
                work.accept(first.getValue(), second.getValue(), third.getValue());
                return Constants.VOID;
            }, first, second, third);
        }

        /**
         * With no parts to wait for, allOf is already complete and the work is scheduled at once.
         */
        private <T> LaunchProgressPart<T> buildAfter(Supplier<T> work, LaunchProgressPart<?>... parts) {
            LaunchProgressPart<T> part = buildManuallyCompletable();
            Runnable task = () -> {
                part.markStarted();
                try {
                    part.markCompleted(work.get());
                } catch (RuntimeException e) {
                    logger.error("Launch part '{}' failed", name, e);
                    // Completing exceptionally bypasses markCompleted, so a failed part adds no
                    // weight and the progress stays below 1.
                    part.toCompletableFuture().completeExceptionally(e);
                }
            };
            CompletableFuture<?>[] futures = new CompletableFuture<?>[parts.length];
            for (int i = 0; i < parts.length; i++) {
                futures[i] = parts[i].toCompletableFuture();
            }
            // If any awaited part failed, allOf fails and the task never runs, so this part stays
            // incomplete. Otherwise thenRun may run on whichever thread completed the last awaited
            // part, which is why it only hands the task off.
            CompletableFuture.allOf(futures).thenRun(() -> {
                if (onFxThread) {
                    Platform.runLater(task);
                } else {
                    asyncRunner.accept(task);
                }
            });
            return part;
        }
    }

    /**
     * Creates an incomplete future of any type, e.g. {@code CompletableFuture::new}
     */
    @FunctionalInterface
    public interface FutureFactory {
        <T> CompletableFuture<T> create();
    }

    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A first, B second, C third);
    }
}
