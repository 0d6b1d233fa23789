/*
 * Encrypts a padded text with plain AES/ECB, reads it back through DecryptingInputStream with
 * read, ranged read, skip and available, and checks it against the text. The second test checks
 * that 20 bytes, which is not a whole number of 16-byte blocks, is refused.
 */
package o;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DecryptingInputStreamTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[][] PERMUTATIONS = {{0, 1, 2, 3}, {1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}};

    private static DecryptingInputStream streamOf(byte[] cipherText) {
        return new DecryptingInputStream(new ByteArrayInputStream(cipherText), 10, KEY, PERMUTATIONS);
    }

    @Test
    public void givesBackWhatAesEncryptedWithoutItsPadding() throws Exception {
        byte[] plain = "The quick brown fox jumps over a dog.".getBytes();
        byte[] padded = Arrays.copyOf(plain, 48);
        // The last byte gives the padding length: 37 bytes of text padded to 48 leave 11, which
        // the stream must drop.
        padded[47] = (byte) (48 - plain.length);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));

        DecryptingInputStream in = streamOf(cipher.doFinal(padded));
        byte[] out = new byte[plain.length];
        out[0] = (byte) in.read();
        assertEquals(10, in.read(out, 1, 10));
        assertEquals(5, in.skip(5));
        // After 11 bytes read and 5 skipped, the position is 16. available reports one block, 16
        // bytes, though 21 bytes of text remain.
        assertEquals(16, in.available());
        // Asking for up to 48 bytes returns only the 21 that are left, without the padding.
        assertEquals(plain.length - 16, in.read(out, 16, 64 - 16));
        assertEquals(-1, in.read());

        // The skipped bytes 11 to 15 are copied in by hand so that the whole array can be
        // compared.
        System.arraycopy(plain, 11, out, 11, 5);
        assertArrayEquals(plain, out);
    }

    @Test
    public void refusesAShortLastBlock() {
        DecryptingInputStream in = streamOf(new byte[20]);
        assertThrows(IllegalStateException.class, () -> in.skip(20));
    }
}
