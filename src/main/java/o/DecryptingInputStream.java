package o;

import crypto.CipherTables;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a stream of 16-byte blocks with a table-driven block cipher, reading one byte ahead so
 * padding on the final block can be stripped.
 */
public class DecryptingInputStream extends FilterInputStream {
  private static final byte[] INV_SBOX = CipherTables.invSbox;
  private static final int[] TABLE0 = CipherTables.decTable0;
  private static final int[] TABLE1 = CipherTables.decTable1;
  private static final int[] TABLE2 = CipherTables.decTable2;
  private static final int[] TABLE3 = CipherTables.decTable3;

  private final int rounds;
  private final int[] roundKeys;
  private final byte[][] invTables;

  private final int[] state = new int[4];
  private final byte[] block = new byte[16];
  private final byte[] decrypted = new byte[16];

  /**
   * Integer.MAX_VALUE means the look-ahead byte has not been read yet; -1 means the input has
   * ended.
   */
  private int nextHeader = Integer.MAX_VALUE;
  /**
   * Starting both at 16 makes the first read treat the block as used up and load the first one.
   */
  private int offset = 16;
  private int available = 16;

  /**
   * Creates a new input stream based on the bytes from the supplied input
   * stream.
   *
   * @param inputStream The backing input stream.
   * @param rounds The number of rounds.
   * @param expandedKey The expanded key.
   * @param permutations The column permutations, one per table.
   */
  public DecryptingInputStream(
      final InputStream inputStream,
      final int rounds,
      final byte[] expandedKey,
      final byte[][] permutations) {
    // Buffering keeps the one-byte look-ahead reads cheap.
    super(new BufferedInputStream(inputStream, 4096));
    this.rounds = rounds;
    // The cipher reads 4 words per round plus 4 more, so 10 rounds use 44 round-key words.
    this.roundKeys = CipherTables.invertedKeySchedule(expandedKey, rounds);
    this.invTables = invertTables(permutations);
  }

  @Override
  public int read() throws IOException {
    fillBuffer();
    if (offset >= available) {
      return -1;
    }
    return decrypted[offset++] & 0xff;
  }

  @Override
  public int read(final byte[] bytes) throws IOException {
    return read(bytes, 0, bytes.length);
  }

  @Override
  public int read(final byte[] bytes, final int offset, final int length) throws IOException {
    int idx = offset;
    int end = offset + length;
    while (idx < end) {
      fillBuffer();
      if (this.offset >= available) {
        // Gives -1 only when nothing was copied; otherwise gives the partial count, which equals
        // idx - offset.
        return (idx == offset) ? -1 : (length - (end - idx));
      }
      bytes[idx++] = decrypted[this.offset++];
    }
    return length;
  }

  @Override
  public long skip(final long n) throws IOException {
    // Skipping goes through decryption byte by byte, because the ciphertext cannot be skipped
    // without losing block alignment.
    long count = 0;
    while (count < n) {
      if (read() == -1) {
        break;
      }
      count++;
    }
    return count;
  }

  @Override
  public int available() throws IOException {
    // This may block while the next block is read. The count never goes past the current decrypted
    // block.
    fillBuffer();
    return available - offset;
  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public synchronized void mark(final int readlimit) {
    // no-op
  }

  @Override
  public synchronized void reset() {
    // no-op
  }

  private byte[][] invertTables(final byte[][] permutations) {
    byte[][] tables = new byte[permutations.length][];
    for (int i = 0; i < permutations.length; i++) {
      tables[i] = new byte[permutations[i].length];
      for (int j = 0; j < permutations[i].length; j++) {
        // This builds the inverse permutation. For example, {1,2,3,0} becomes {3,0,1,2}.
        tables[i][permutations[i][j]] = (byte)j;
      }
    }
    return tables;
  }

  /**
   * We need to read values in the stream one-ahead because it is the only way to know,
   * upon reading the last block, how many bytes to discard (we use padding to exactly
   * fit 16-byte boundaries). Because of this, we always have one block figured out on
   * the way out, and one block ahead on the way in.
   * 1. On the way out, we first read ahead, then unpack block N+1, "decrypt" it into
   *    a byte array, and return the first byte as the return value of this call.
   * 2. On successive calls, we take the rest of the decrypted block (and of course
   *    the "next" byte which is the last byte of block N+1)
   * 3. When we hit EOF on the way in, it means we just finished reading block N
   *    containing some padding. This leads to complication, we have to un-pad. Only
   *    after that do we return -1.
   */
  private int fillBuffer() throws IOException {
    if (nextHeader == Integer.MAX_VALUE) {
      nextHeader = in.read();
    }
    // A block is refilled only once all 16 bytes are used up. A padded last block stops earlier,
    // at available, so it is never refilled.
    if (offset == block.length) {
      block[0] = (byte)nextHeader;
      // Empty input, or asking for a full block after the input has ended, throws here instead of
      // giving end of stream.
      if (nextHeader < 0) {
        throw new IllegalStateException("unexpected block size");
      }

      int inputOffset = 1;
      do {
        // Loops because the underlying read may return fewer bytes than asked for.
        int read = in.read(block, inputOffset, block.length - inputOffset);
        if (read <= 0) {
          break;
        }
        inputOffset += read;
      } while (inputOffset < block.length);
      if (inputOffset < block.length) {
        throw new IllegalStateException("unexpected block size");
      }
      decryptBlock(block, 0, decrypted, 0);
      nextHeader = in.read();
      offset = 0;
      // Only the last block is padded, and its final byte gives the pad length. A value of 4
      // leaves 12 usable bytes.
      available = (nextHeader < 0)
          ? block.length - (decrypted[block.length-1] & 0xff)
          : block.length;
    }
    return available;
  }

  private void decryptBlock(
      final byte[] input,
      final int inputOffset,
      final byte[] output,
      final int outputOffset) {
    int idx = inputOffset;
    // The top byte needs no mask, because its sign-extended bits are shifted out.
    state[0] = ((input[idx++] << 24)
        | ((input[idx++] & 0xff) << 16)
        | ((input[idx++] & 0xff) << 8)
        | (input[idx++] & 0xff))
        ^ roundKeys[0];
    state[1] = ((input[idx++] << 24)
        | ((input[idx++] & 0xff) << 16)
        | ((input[idx++] & 0xff) << 8)
        | (input[idx++] & 0xff))
        ^ roundKeys[1];
    state[2] = ((input[idx++] << 24)
        | ((input[idx++] & 0xff) << 16)
        | ((input[idx++] & 0xff) << 8)
        | (input[idx++] & 0xff))
        ^ roundKeys[2];
    state[3] = ((input[idx++] << 24)
        | ((input[idx++] & 0xff) << 16)
        | ((input[idx++] & 0xff) << 8)
        | (input[idx++] & 0xff))
        ^ roundKeys[3];

    int roundKeyIdx = 4;
    // New words go into temporaries first, so each line still reads the previous round's state.
    for (int r = 1; r < rounds; r++) {
      int v0 = TABLE0[state[invTables[0][0]] >>> 24]
          ^ TABLE1[(state[invTables[1][0]] >>> 16) & 0xff]
          ^ TABLE2[(state[invTables[2][0]] >>> 8) & 0xff]
          ^ TABLE3[state[invTables[3][0]] & 0xff]
          ^ roundKeys[roundKeyIdx++];
      int v1 = TABLE0[state[invTables[0][1]] >>> 24]
          ^ TABLE1[(state[invTables[1][1]] >>> 16) & 0xff]
          ^ TABLE2[(state[invTables[2][1]] >>> 8) & 0xff]
          ^ TABLE3[state[invTables[3][1]] & 0xff]
          ^ roundKeys[roundKeyIdx++];
      int v2 = TABLE0[state[invTables[0][2]] >>> 24]
          ^ TABLE1[(state[invTables[1][2]] >>> 16) & 0xff]
          ^ TABLE2[(state[invTables[2][2]] >>> 8) & 0xff]
          ^ TABLE3[state[invTables[3][2]] & 0xff]
          ^ roundKeys[roundKeyIdx++];
      int v3 = TABLE0[state[invTables[0][3]] >>> 24]
          ^ TABLE1[(state[invTables[1][3]] >>> 16) & 0xff]
          ^ TABLE2[(state[invTables[2][3]] >>> 8) & 0xff]
          ^ TABLE3[state[invTables[3][3]] & 0xff]
          ^ roundKeys[roundKeyIdx++];
      state[0] = v0;
      state[1] = v1;
      state[2] = v2;
      state[3] = v3;
    }

    idx = outputOffset;
    // The final round uses the inverse S-box directly with no mixing table, then adds the last
    // four round-key words.
    int v0 = roundKeys[roundKeyIdx++];
    output[idx++] = (byte)((v0 >>> 24) ^ INV_SBOX[state[invTables[0][0]] >>> 24]);
    output[idx++] = (byte)((v0 >>> 16) ^ INV_SBOX[(state[invTables[1][0]] >>> 16) & 0xff]);
    output[idx++] = (byte)((v0 >>> 8) ^ INV_SBOX[(state[invTables[2][0]] >>> 8) & 0xff]);
    output[idx++] = (byte)(v0 ^ INV_SBOX[state[invTables[3][0]] & 0xff]);

    int v1 = roundKeys[roundKeyIdx++];
    output[idx++] = (byte)((v1 >>> 24) ^ INV_SBOX[state[invTables[0][1]] >>> 24]);
    output[idx++] = (byte)((v1 >>> 16) ^ INV_SBOX[(state[invTables[1][1]] >>> 16) & 0xff]);
    output[idx++] = (byte)((v1 >>> 8) ^ INV_SBOX[(state[invTables[2][1]] >>> 8) & 0xff]);
    output[idx++] = (byte)(v1 ^ INV_SBOX[state[invTables[3][1]] & 0xff]);

    int v2 = roundKeys[roundKeyIdx++];
    output[idx++] = (byte)((v2 >>> 24) ^ INV_SBOX[state[invTables[0][2]] >>> 24]);
    output[idx++] = (byte)((v2 >>> 16) ^ INV_SBOX[(state[invTables[1][2]] >>> 16) & 0xff]);
    output[idx++] = (byte)((v2 >>> 8) ^ INV_SBOX[(state[invTables[2][2]] >>> 8) & 0xff]);
    output[idx++] = (byte)(v2 ^ INV_SBOX[state[invTables[3][2]] & 0xff]);

    int v3 = roundKeys[roundKeyIdx++];
    output[idx++] = (byte)((v3 >>> 24) ^ INV_SBOX[state[invTables[0][3]] >>> 24]);
    output[idx++] = (byte)((v3 >>> 16) ^ INV_SBOX[(state[invTables[1][3]] >>> 16) & 0xff]);
    output[idx++] = (byte)((v3 >>> 8) ^ INV_SBOX[(state[invTables[2][3]] >>> 8) & 0xff]);
    output[idx++] = (byte)(v3 ^ INV_SBOX[state[invTables[3][3]] & 0xff]);
  }
}
