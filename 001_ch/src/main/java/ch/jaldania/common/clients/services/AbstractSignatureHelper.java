package ch.jaldania.common.clients.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

/**
 * Generates an RSA key and prints it to the console<br>
 * The public key is also saved in the file specified as the first argument
 */
@SuppressWarnings({"ClassReferencesSubclass", "InterfaceWithOnlyOneDirectInheritor"})
abstract class AbstractSignatureHelper {
    /**
     * @return a new {@link KeyFactory} for RSA keys
     */
    protected KeyFactory generateKeyFactory() {
        try {
            return KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA should be present in all installations", e);
        }
    }

    /**
     * @return a new {@link Signature} instance using SHA256 and RSA
     */
    protected Signature generateSignatureAlgorithm() {
        try {
            return Signature.getInstance("SHA256withRSA");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA256withRSA should be present in all installations", e);
        }
    }

    /**
     * Save public key into the first argument and print the private key to the console
     * @param args the first argument is the filename in which the public key should be saved
     */
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        // With no argument this throws ArrayIndexOutOfBoundsException before any key is generated.
        final var publicKeyFile = args[0];
        // getInstanceStrong throws NoSuchAlgorithmException when no strong source is configured,
        // which is why main declares it.
        final var keyPair = generateKeypair(SecureRandom.getInstanceStrong());
        // Writes the raw X.509-encoded public key, not Base64, and replaces any existing file
        // content.
        Files.write(Paths.get(publicKeyFile), keyPair.getPublicKey());

        System.out.println("publicKey in " + Paths.get(publicKeyFile).toAbsolutePath());
        // The private key goes only to the console as Base64 of its PKCS#8 encoding; it is never
        // written to disk.
        System.out.println("privateKey = " + keyPair.getPrivateKey());
    }

    public static SignatureKeyPair generateKeypair(SecureRandom secureRandom) {
        try {
            final var keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit modulus, seeded from the caller's random source.
            keyPairGenerator.initialize(2048, secureRandom);
            final var keyPair = keyPairGenerator.generateKeyPair();
            return new SignatureKeyPair(keyPair);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA should be present in all installations", e);
        }
    }

    /**
     * Holds an RSA key
     */
    public static class SignatureKeyPair {
        private final byte[] publicKey;
        private final String privateKey;

        private SignatureKeyPair(KeyPair keyPair) {
            this.publicKey = keyPair.getPublic().getEncoded();
            // The two keys are kept in different forms: public as raw bytes, private as a Base64
            // string.
            this.privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        }

        public byte[] getPublicKey() {
            return publicKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        @Override
        public String toString() {
            // Prints only sizes so key material stays out of logs; the private key is decoded
            // again just to count its bytes.
            return "SignatureKeyPair{" +
                    "publicKey=" + publicKey.length + " bytes" +
                    ", privateKey=" + Base64.getDecoder().decode(privateKey).length + " bytes" +
                    '}';
        }
    }
}
