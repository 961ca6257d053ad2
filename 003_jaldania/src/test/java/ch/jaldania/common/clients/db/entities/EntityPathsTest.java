/*
 * Checks that datablocks and metadata map to storage paths and back, using small files written
 * under a temp folder. It also checks when a datablock together with metadata reaches the message
 * size limit.
 */
package ch.jaldania.common.clients.db.entities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityPathsTest {
    @TempDir
    Path folder;

    /**
     * Creates parent folders as needed and returns the written file's path under the temp folder.
     */
    private Path create(Path relative) throws Exception {
        Path file = folder.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.write(file, new byte[]{1, 2, 3});
    }

    @Test
    void datablockPathLeadsBackToItsHash() throws Exception {
        byte[] hash = HexFormat.of().parseHex("abcdef0123");
        Datablock datablock = new Datablock(hash, new byte[0]);
        // Hex abcdef0123 splits into d_ plus its first three digits, then the next three, then the
        // rest.
        assertEquals(Path.of("d_abc", "def", "0123"), datablock.getFilepath());

        assertArrayEquals(hash, Datablock.hashFromPath(create(datablock.getFilepath())).orElseThrow());
        // A wrong prefix, a path one level short and a bare folder each give an empty result.
        assertEquals(Optional.empty(), Datablock.hashFromPath(create(Path.of("x_abc", "def", "0123"))));
        assertEquals(Optional.empty(), Datablock.hashFromPath(Path.of("d_abc", "0123")));
        assertEquals(Optional.empty(), Datablock.hashFromPath(folder.resolve("d_abc")));
    }

    @Test
    void metadataIsReadFromItsPath() throws Exception {
        UUID id = UUID.randomUUID();
        Path file = create(Metadata.filepathFromId(id));

        Metadata metadata = Metadata.fromPath(file).orElseThrow();
        assertEquals(id, metadata.getId());
        assertArrayEquals(new byte[]{1, 2, 3}, metadata.getData());
        // A file at a datablock-style path is not read as metadata, even though it exists.
        assertEquals(Optional.empty(), Metadata.fromPath(create(Path.of("d_" + id.toString().substring(0, 3), "x", "y"))));
        assertEquals(Optional.empty(), Metadata.idFromPath(Path.of("m_123", "456")));
    }

    @Test
    void maxMessageSizeIsReachedAbove880000Bytes() {
        // 80,000 metadata bytes plus 800,000 data bytes make 880,000 and stay below the limit; one
        // more data byte reaches it.
        Metadata metadata = new Metadata(UUID.randomUUID(), new byte[80_000]);
        assertFalse(new Datablock(new byte[1], new byte[800_000]).maybeReachesMaxMessageSize(metadata));
        assertTrue(new Datablock(new byte[1], new byte[800_001]).maybeReachesMaxMessageSize(metadata));
    }
}
