// Stand-in for the repackaged BouncyCastle 1.45 provider ("CAMCryptoBC") that the host
// OpenPages installation ships and no registry serves. It does no cryptography of its own:
// it takes over the algorithm entries of the served BouncyCastle provider (bcprov-jdk18on).
package org.bouncycastle145.jce.provider;

import java.security.Provider;

/**
 * The JCE provider named CAMCryptoBC, handing all its work to BouncyCastle.
 */
public class BouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the provider with the algorithms of the served BouncyCastle provider.
     */
    public BouncyCastleProvider() {
        super("CAMCryptoBC", "1.45", "Stand-in for the BouncyCastle 1.45 provider of the host installation");
        putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
}
