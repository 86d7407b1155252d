/*
 * Stand-in (not the product's key): the Ed25519 release key pair of the stubs. The panel stand-in
 * signs SHA256SUMS with PRIVATE; the engine stand-in checks releases against PUBLIC.
 */
package app.galratec;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class ReleaseKey {
    private ReleaseKey() {}

    static final String PRIVATE = "MC4CAQAwBQYDK2VwBCIEIHEWa0FA1C9ZW+EDGMVGsXlwzEMY+Uk7KvEhCMy7BGf/";
    static final String PUBLIC = "MCowBQYDK2VwAyEAZ0G0xqkJCXvbN1708pauzfqlpL3OfcjD7nGFXwGGN3M=";

    static PrivateKey privateKey() throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE)));
    }

    static PublicKey publicKey() throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC)));
    }
}
