/*
 * Wraps a byte array of encrypted data together with a fixed UUID constant. Equality and hash code
 * compare the array contents, and toString reports only the byte count, or "null".
 */
package ch.jaldania.common.clients.db.entities;

import java.util.Arrays;
import java.util.UUID;

public class EncryptedCipheringData {
	public static final UUID ID = UUID.fromString("e22945b9-7353-47ed-b410-f59832e95aef");

	private final byte[] data;

	@Deprecated
	public EncryptedCipheringData() {
		data = new byte[0];
	}

	public EncryptedCipheringData(byte[] data) {
		// The array is stored as given, with no copy, so later changes by the caller show through
		// getData, equals and hashCode.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Metadata{" + (data == null ? "null" : data.length) + " Bytes}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EncryptedCipheringData that)) return false;
		return Arrays.equals(data, that.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
