package ch.jaldania.common.models.letterbox;

/**
 * Holds a pair of tokens<br>
 * One token allows write access to the letterbox and one allows read access
 */
public class StorageTokenPair {
    public final String writeToken;
    public final String readToken;

    public StorageTokenPair(String writeToken, String readToken) {
        this.writeToken = writeToken;
        this.readToken = readToken;
    }

    /**
     * Constructor for Jackson
     */
    @Deprecated
    public StorageTokenPair() {
        // Tokens stay null until Jackson fills them; toString handles null.
        this.writeToken = null;
        this.readToken = null;
    }

    @Override
    public String toString() {
        // Shows at most five characters of each token, so full tokens never reach logs. Example:
        // "abcdefgh" prints as "abcde...", "abc" as "abc...".
        return "StorageTokenPair{" +
                "writeToken='" + (writeToken!=null ? writeToken.substring(0,Math.min(writeToken.length(),5))+"..." : null) + '\'' +
                ", readToken='" + (readToken != null ? readToken.substring(0, Math.min(readToken.length(), 5))+"..." : null) + '\'' +
                '}';
    }
}
