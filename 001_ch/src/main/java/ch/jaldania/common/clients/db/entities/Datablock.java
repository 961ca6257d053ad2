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

@Entity
public class Datablock {
	@Id
	private final byte[] hash;
	@Lob
	private final byte[] data;

	/**
	 * No-argument constructor for JPA only; both fields stay null.
	 */
	@Deprecated
	public Datablock() {
		hash = null;
		data = null;
	}

	/**
	 * The arrays are stored without copying, so a caller changing them also changes the entity and
	 * its key.
	 */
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

	/**
	 * Throws if this block was made by the no-argument constructor.
	 */
	public Path getFilepath() {
		return filepathFromHash(Objects.requireNonNull(hash));
	}

	/**
	 * Splits the lowercase hex hash into three levels, e.g. bytes ab cd ef 01 give d_abc/def/01.
	 * Hashes of one byte give only d_ab, and three hex digits give d_abc.
	 */
	public static Path filepathFromHash(byte[] hash) {
		String hashString = HexFormat.of().formatHex(hash);
		Path path = Path.of("d_" + hashString.substring(0, Math.min(3, hashString.length())));
		if (hashString.length() > 3) {
			path = path.resolve(hashString.substring(3, Math.min(6, hashString.length())));
			if (hashString.length() > 6) {
				path = path.resolve(hashString.substring(6));
			}
		}
		return path;
	}

	/**
	 * Reverses filepathFromHash using the last three name segments. It requires the first to start
	 * with "d_" and the path to be an existing regular file. Any other path gives an empty result.
	 */
	public static Optional<byte[]> hashFromPath(Path path) {
		var pathSegments = path.getNameCount();
		if (pathSegments >= 3) {
			var firstRelevantPathSegment = path.getName(pathSegments - 3).toString().toLowerCase();
			if (firstRelevantPathSegment.startsWith("d_") && path.toFile().isFile()) {
				var secondRelevantPathSegment = path.getName(pathSegments - 2).toString().toLowerCase();
				var lastRelevantPathSegment = path.getName(pathSegments - 1).toString().toLowerCase();
				// Hex digits are lowercased before parsing; parseHex throws on an odd length or on
				// non-hex characters.
				var hexHash = firstRelevantPathSegment.substring(2) + secondRelevantPathSegment + lastRelevantPathSegment;
				return Optional.of(HexFormat.of().parseHex(hexHash));
			}
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return "Datablock{" + Base64.getEncoder().encodeToString(hash) + ", " + (data == null ? "null" : data.length) + " Bytes}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Datablock datablock = (Datablock) o;
		// Equality compares the data as well as the hash.
		return Arrays.equals(hash, datablock.hash) && Arrays.equals(data, datablock.data);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(hash);
		result = 31 * result + Arrays.hashCode(data);
		return result;
	}
}
