/*
 * Checks ACSigner's signature and nonce. The signature is 64 lower-case hex digits, ignores the
 * query after the method name, and changes when the method, the secret key or the timestamp
 * changes. A nonce has the requested length and differs between calls.
 */
package com.bradalin.inspire.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACSignerTest {
    @Test
    public void signatureCoversAllButTheMethodsQuery() {
        String signature = ACSigner.genSignature(42, "example", "", "batch_write?collection=a", "sk", 1700000000L, 5, "nonce").getSignature();
        assertTrue(signature.matches("[0-9a-f]{64}"));
        // Only the collection query differs from the first call, and the signature stays the same.
        assertEquals(signature, ACSigner.genSignature(42, "example", "", "batch_write?collection=b", "sk", 1700000000L, 5, "nonce").getSignature());
        assertNotEquals(signature, ACSigner.genSignature(42, "example", "", "batch_profile", "sk", 1700000000L, 5, "nonce").getSignature());
        assertNotEquals(signature, ACSigner.genSignature(42, "example", "", "batch_write", "other", 1700000000L, 5, "nonce").getSignature());
        assertNotEquals(signature, ACSigner.genSignature(42, "example", "", "batch_write", "sk", 1700000001L, 5, "nonce").getSignature());

        // Two calls with the same timestamp still give different nonces, so the nonce does not
        // depend on the timestamp alone.
        String nonce = ACSigner.genNonce(1700000000L, 16);
        assertTrue(nonce.matches("[A-Za-z0-9]{16}"));
        assertNotEquals(nonce, ACSigner.genNonce(1700000000L, 16));
    }
}
