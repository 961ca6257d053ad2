/*
 * Checks that KeepProcessHierarchyAlive.run waits for the process the supplier returns only when
 * ARGUMENT is among the arguments. After such a run, addPropertyIfNeeded must append ARGUMENT to a
 * plain command once. su and schtasks commands must pass through unchanged.
 */
package ch.jaldania.common.clients.launcher;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeepProcessHierarchyAliveTest {

    @Test
    void waitsForTheHandedBackProcessAndPassesItsArgumentOnOnlyWhenAsked() throws IOException {
        Process notAsked = new ProcessBuilder("sleep", "1").start();
        KeepProcessHierarchyAlive.run(new String[]{"--other"}, () -> Optional.of(notAsked));
        // sleep 1 is still running, so run returned without waiting.
        assertTrue(notAsked.isAlive());
        assertEquals(List.of("a"), KeepProcessHierarchyAlive.addPropertyIfNeeded(List.of("a")));

        Process asked = new ProcessBuilder("sleep", "1").start();
        KeepProcessHierarchyAlive.run(new String[]{KeepProcessHierarchyAlive.ARGUMENT}, () -> Optional.of(asked));
        // run waited for the one-second sleep to end.
        assertFalse(asked.isAlive());
        assertEquals(List.of("a", KeepProcessHierarchyAlive.ARGUMENT), KeepProcessHierarchyAlive.addPropertyIfNeeded(List.of("a")));
        // A command that already holds ARGUMENT gets no second copy.
        assertEquals(List.of("a", KeepProcessHierarchyAlive.ARGUMENT),
                KeepProcessHierarchyAlive.addPropertyIfNeeded(List.of("a", KeepProcessHierarchyAlive.ARGUMENT)));
        // su and schtasks command lists stay unchanged even after run saw ARGUMENT.
        List<String> su = List.of("su", "-c", "'/opt/a'", "user");
        assertEquals(su, KeepProcessHierarchyAlive.addPropertyIfNeeded(su));
        List<String> schtasks = List.of("schtasks", "/run", "/tn", "run_crow_backup");
        assertEquals(schtasks, KeepProcessHierarchyAlive.addPropertyIfNeeded(schtasks));
    }
}
