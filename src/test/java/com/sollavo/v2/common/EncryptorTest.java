/*
 * Checks that Encryptor.decrypt undoes Encryptor.encrypt for one string, and that encrypting the
 * same text twice gives different outputs.
 */
package com.sollavo.v2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

    @Test
    public void aValueDecryptsToWhatWasEncrypted() throws Exception {
        String once = Encryptor.encrypt("Harbour FM");
        assertEquals("Harbour FM", Encryptor.decrypt(once));
        // each encryption draws its own IV
        assertNotEquals(once, Encryptor.encrypt("Harbour FM"));
    }
}
