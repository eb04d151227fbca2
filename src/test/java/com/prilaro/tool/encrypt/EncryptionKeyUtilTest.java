package com.prilaro.tool.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.AlgorithmParameters;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Tests EncryptionKeyUtil's key generation as its main method runs it.
 */
public class EncryptionKeyUtilTest {

    /** The key and the algorithm parameters are made and Base64 encoded; a key spec gives the key back. */
    @Test
    public void generateEncodesKeyAndParams() throws Exception {
        EncryptionKeyUtil util = new EncryptionKeyUtil();
        util.generate();
        // 16 bytes make a 128-bit AES key.
        assertEquals(16, util.getKeyBytes().length);
        assertArrayEquals(util.getKeyBytes(), Base64.decode(util.getEncodedKey().getBytes("UTF-8")));
        AlgorithmParameters params = AlgorithmParameters.getInstance("AES", "CAMCryptoBC");
        params.init(Base64.decode(util.getEncodedAlgorithmParams().getBytes("UTF-8")));
        // The IV is a fixed 16-byte value, not one made fresh each run.
        assertArrayEquals("kyIHYA69n6vPQzTw".getBytes("UTF-8"), params.getParameterSpec(IvParameterSpec.class).getIV());
        assertArrayEquals(util.getKeyBytes(), util.generateKey(new SecretKeySpec(util.getKeyBytes(), "AES")).getEncoded());

        util.setAlgorithm("DESede");
        util.setTransformation("DESede/CBC/PKCS5Padding");
        // 168 bits of DESede give 24 key bytes, because each byte also carries one parity bit: 3
        // keys × 8 bytes.
        util.setKeySize(168);
        util.generate();
        assertEquals(24, util.getKeyBytes().length);
    }
}
