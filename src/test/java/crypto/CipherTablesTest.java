/*
 * Checks unpackTwoBitFields: one row per byte, lowest byte first, with fields read from the lowest
 * bits up. So 0x1B gives {3, 2, 1, 0}.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CipherTablesTest {

    @Test
    public void unpacksEachByteLowestFirst() {
        byte[][] fields = CipherTables.INSTANCE.unpackTwoBitFields(0xE4_00_C6_1B);
        assertArrayEquals(new byte[][] {{3, 2, 1, 0}, {2, 1, 0, 3}, {0, 0, 0, 0}, {0, 1, 2, 3}}, fields);
    }
}
