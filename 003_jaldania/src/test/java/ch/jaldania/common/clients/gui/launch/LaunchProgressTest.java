/*
 * Tests LaunchProgress parts, with runAsync as executor and plain new futures. A dependent part
 * must start only after all its inputs complete, and it receives their values. Progress must be
 * the completed share of the total weight. A failing part must keep its dependents from running.
 */
package ch.jaldania.common.clients.gui.launch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LaunchProgressTest {
    private final LaunchProgress launchProgress = new LaunchProgress(CompletableFuture::runAsync, CompletableFuture::new);

    @Test
    void partRunsOnlyAfterThePartsItTakesWithTheirValues() throws Exception {
        LaunchProgressPart<String> first = launchProgress.new PartBuilder("first", 1).buildManuallyCompletable().markStarted();
        var second = launchProgress.new PartBuilder("second", 1).build(() -> 2);
        LaunchProgressPart<Integer> third = launchProgress.new PartBuilder("third", 1).buildManuallyCompletable();
        List<String> calls = new CopyOnWriteArrayList<>();

        var joined = launchProgress.new PartBuilder("joined", 1).build(first, second, (a, b) -> a + b);
        var all = launchProgress.new PartBuilder("all", 1).build(first, second, third, (a, b, c) -> calls.add(a + b + c));
        // Gives the pool time to run joined, if it did not wait for first, before checking it is
        // still pending.
        Thread.sleep(100);
        assertFalse(joined.toCompletableFuture().isDone());

        first.markCompleted("one");
        assertEquals("one2", joined.toCompletableFuture().get(5, TimeUnit.SECONDS));
        // all still waits for third, so nothing has been recorded.
        assertTrue(calls.isEmpty());

        third.markCompleted(3);
        // The second completion must not replace the value: after sees 3 and all records one23.
        third.markCompleted(4);
        launchProgress.new PartBuilder("after", 1).build(third, value -> { calls.add("after " + value); })
                .toCompletableFuture().get(5, TimeUnit.SECONDS);
        all.toCompletableFuture().get(5, TimeUnit.SECONDS);
        // calls is a CopyOnWriteArrayList because pool threads add to it while this thread reads
        // it.
        assertTrue(calls.containsAll(List.of("one23", "after 3")), calls::toString);
    }

    @Test
    void progressIsTheShareOfCompletedWeight() {
        LaunchProgressPart<Void> manual = launchProgress.new PartBuilder("manual", 3).buildManuallyCompletable();
        launchProgress.new PartBuilder("other", 1).buildManuallyCompletable();
        assertEquals(0, launchProgress.getProgress());

        manual.markCompleted(null);
        manual.markCompleted(null);
        // Weights 3 and 1 give 3 / 4 = 0.75; completing manual twice counts its weight once.
        assertEquals(0.75, launchProgress.getProgress());
    }

    @Test
    void completedPartLetsDependentsRunAtOnce() throws Exception {
        var dependent = launchProgress.new PartBuilder("dependent", 1)
                .build(launchProgress.newCompletedLaunchProgressPart(), ignored -> "ran");
        assertEquals("ran", dependent.toCompletableFuture().get(5, TimeUnit.SECONDS));
    }

    @Test
    void failingPartKeepsItsDependentsFromRunning() throws Exception {
        var failing = launchProgress.new PartBuilder("failing", 1).build(() -> {
            throw new IllegalStateException("expected");
        });
        var dependent = launchProgress.new PartBuilder("dependent", 1).build(failing, ignored -> "ran");
        // The exception seen must be the IllegalStateException itself, not a wrapper.
        assertTrue(failing.toCompletableFuture().handle((value, exception) -> exception).get(5, TimeUnit.SECONDS) instanceof IllegalStateException);
        Thread.sleep(100);
        // isDone is also true after failing, so the dependent was neither completed nor failed.
        assertFalse(dependent.toCompletableFuture().isDone());
    }
}
