/*
 * Persistent entity pairing a hash, used as the id, with its data bytes, plus static helpers that
 * map a hash to a relative path of up to three segments and back again. hashFromPath needs three
 * segments, so only hashes longer than three bytes round-trip. Equality and hash code compare the
 * contents of both arrays.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A block of data identified by its hash.
 */
@Entity
public class Datablock {

	public static final String PATH_PREFIX = "d_";

	/**
	 * Hash of the datablock's data. Used as id.
	 */
	@Id
	private final byte[] hash;
	/**
	 * The stored data
	 */
	@Lob
	private final byte[] data;

	/**
	 * This constructor leaves both fields null, and getFilepath then throws NullPointerException
	 * through requireNonNull.
	 */
	@Deprecated
	public Datablock() {
		hash = null;
		data = null;
	}

	public Datablock(byte[] hash, byte[] data) {
		this.hash = hash;
		this.data = data;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getData() {
		return data;
	}

	public Path getFilepath() {
		return filepathFromHash(Objects.requireNonNull(hash));
	}

	/**
	 * The hex string is split after 3 and 6 characters. For example, the bytes 12 34 56 78 give
	 * hex "12345678" and the path d_123/456/78. A hash of three bytes or fewer gives at most two
	 * segments.
	 */
	public static Path filepathFromHash(byte[] hash) {
		String hashString = HexFormat.of().formatHex(hash);
		Path path = Path.of(PATH_PREFIX + hashString.substring(0, Math.min(3, hashString.length())));
		if (hashString.length() > 3) {
			path = path.resolve(hashString.substring(3, Math.min(6, hashString.length())));
			if (hashString.length() > 6) {
				path = path.resolve(hashString.substring(6));
			}
		}
		return path;
	}

	public static Optional<byte[]> hashFromPath(Path path) {
		int pathSegments = path.getNameCount();

		// Only the last three segments are read, so nested or absolute paths parse too, but the
		// path must name an existing regular file. substring(2) drops "d_", and lowercasing
		// accepts uppercase hex, so D_123/456/78 parses to 12 34 56 78.
		if (pathSegments >= 3) {
			String firstRelevantPathSegment = path.getName(pathSegments - 3).toString().toLowerCase();
			if (firstRelevantPathSegment.startsWith(PATH_PREFIX) && path.toFile().isFile()) {
				String secondRelevantPathSegment = path.getName(pathSegments - 2).toString().toLowerCase();
				String lastRelevantPathSegment = path.getName(pathSegments - 1).toString().toLowerCase();
				String hexHash = firstRelevantPathSegment.substring(2) + secondRelevantPathSegment + lastRelevantPathSegment;
				return Optional.of(HexFormat.of().parseHex(hexHash));
			}
		}
		return Optional.empty();
	}


	@Override
	public String toString() {
		// A null data array is printed as "null" instead of a byte count.
		return "Datablock{" + Base64.getEncoder().encodeToString(hash) + ", " + (data == null ? "null" : data.length) + " Bytes}";
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Datablock datablock = (Datablock) o;
		return Arrays.equals(hash, datablock.hash) &&
			Arrays.equals(data, datablock.data);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(hash);
		result = 31 * result + Arrays.hashCode(data);
		return result;
	}

	/**
	 * Returns {@code true} if the combined size of this datablock's data and the given metadata exceeds 880000 bytes.
	 */
	public boolean maybeReachesMaxMessageSize(Metadata metadata) {
		// The two lengths are summed, so 500000 data bytes plus 400000 metadata bytes give 900000,
		// which exceeds 880000 and returns true.
		return this.data.length + metadata.getData().length > 880000;
	}
}
