/*
 * Persistent entity pairing a UUID with metadata bytes, plus helpers that map the UUID to a
 * three-segment path under "m_" and read a Metadata back from such a file. Unlike Datablock,
 * equality and hash code depend on the id alone.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A block of metadata identified by a UUID.
 */
@Entity
public class Metadata {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final String PATH_PREFIX = "m_";

	@Id
	@Column(columnDefinition = "BINARY(16)")
	private final UUID id;
	/**
	 * The stored data
	 */
	@Lob
	private final byte[] data;

	/**
	 * This constructor gives the instance a random id and null data.
	 */
	@Deprecated
	public Metadata() {
		id = UUID.randomUUID();
		data = null;
	}

	public Metadata(UUID id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public UUID getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public Path getFilepath() {
		return filepathFromId(id);
	}

	/**
	 * The 36-character UUID string is split after 3 and 6 characters. For example,
	 * 123e4567-e89b-12d3-a456-426614174000 becomes m_123/e45/67-e89b-12d3-a456-426614174000.
	 */
	public static Path filepathFromId(UUID id) {
		String uuidString = id.toString();
		return Path.of( PATH_PREFIX + uuidString.substring(0, 3),
						uuidString.substring(3, 6),
						uuidString.substring(6) );
	}

	/**
	 * If the file cannot be read, the mapper returns null and Optional.map turns that into empty,
	 * so callers get empty both for unrelated paths and for unreadable files.
	 */
	public static Optional<Metadata> fromPath(Path path) {
		return idFromPath(path).map(id -> {
			try {
				return new Metadata(id, Files.readAllBytes(path));
			} catch (IOException e) {
				logger.warn("Could not read metadata from " + path, e);
			}
			return null;
		});
	}

	public static Optional<UUID> idFromPath(Path path) {
		int pathSegments = path.getNameCount();

		if (pathSegments >= 3) {
			String firstRelevantPathSegment = path.getName(pathSegments - 3).toString().toLowerCase();
			// The file must exist, and the joined lowercase segments must form a valid UUID
			// string, or UUID.fromString throws IllegalArgumentException.
			if (firstRelevantPathSegment.startsWith(PATH_PREFIX) && path.toFile().isFile()) {
				String secondRelevantPathSegment = path.getName(pathSegments - 2).toString().toLowerCase();
				String lastRelevantPathSegment = path.getName(pathSegments - 1).toString().toLowerCase();
				String uuidString = firstRelevantPathSegment.substring(2) + secondRelevantPathSegment + lastRelevantPathSegment;
				return Optional.of(UUID.fromString(uuidString));
			}
		}
		return Optional.empty();
	}


	@Override
	public String toString() {
		return "Metadata{" +
			"id=" + id +
			", " + data.length + " Bytes}";
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Metadata metadata = (Metadata) o;
		// Two instances with the same id are equal even when their data differs.
		return id.equals(metadata.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
