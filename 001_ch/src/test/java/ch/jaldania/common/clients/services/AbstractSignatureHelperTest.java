/*
 * Runs the key helper's main method with a target file and checks that it produces one RSA pair.
 * The public key is the one it writes to the file, and the private key is the one it prints. A
 * message signed with the printed key must verify with the written one.
 */
package ch.jaldania.common.clients.services;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractSignatureHelperTest {

    @Test
    void writesThePublicKeyAndPrintsTheMatchingPrivateKey(@TempDir Path folder) throws Exception {
        Path publicKeyFile = folder.resolve("public.der");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream originalOut = System.out;
        // Standard output is captured so the printed key can be read back, and the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            AbstractSignatureHelper.main(new String[]{publicKeyFile.toString()});
        } finally {
            System.setOut(originalOut);
        }
        // The key is the rest of the first line after the 13-character prefix "privateKey = ",
        // decoded as Base64 PKCS#8 bytes.
        String privateKey = output.toString().lines().filter(line -> line.startsWith("privateKey = ")).findFirst().orElseThrow().substring(13);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signer.update("update".getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The file is read as raw X.509 bytes, not Base64.
        verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKeyFile))));
        verifier.update("update".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
        // A successful verify resets the verifier, so this checks a different message against the
        // same signature, which must fail.
        verifier.update("other".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature));
    }
}
