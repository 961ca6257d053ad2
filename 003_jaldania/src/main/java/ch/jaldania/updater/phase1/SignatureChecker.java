/*
 * Verifies a detached SHA256withRSA signature over the whole artifact, using an RSA public key
 * read as X.509 DER from a classpath resource. isSignatureCorrect streams the artifact through the
 * verifier in 64 KiB chunks, so the file is never held in memory at once. It then checks the raw
 * bytes of the signature file. An I/O or crypto failure is logged and reported as false.
 */
package ch.jaldania.updater.phase1;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the SHA256withRSA signature of the update artifact against the public key shipped with
 * the program, as AbstractSignatureHelper writes it
 */
public class SignatureChecker {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String PUBLIC_KEY = "/update-signature-public-key.der";

    private final Path artifact;
    private final Path signature;

    public SignatureChecker(Path artifact, Path signature) {
        this.artifact = artifact;
        this.signature = signature;
    }

    public boolean isSignatureCorrect() {
        try (InputStream artifactContent = Files.newInputStream(artifact)) {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(readPublicKey());
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 only at end of stream; each chunk passes only the bytes actually
            // read.
            while ((read = artifactContent.read(buffer)) >= 0) {
                verifier.update(buffer, 0, read);
            }
            return verifier.verify(Files.readAllBytes(signature));
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Could not check signature {} of {}", signature, artifact, e);
            return false;
        }
    }

    private static PublicKey readPublicKey() throws IOException, GeneralSecurityException {
        // A missing key resource fails with a NullPointerException whose message is the resource
        // path.
        try (InputStream key = Objects.requireNonNull(SignatureChecker.class.getResourceAsStream(PUBLIC_KEY), PUBLIC_KEY)) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.readAllBytes()));
        }
    }
}
