package crypto

/**
 * AES lookup tables and key-schedule helpers: the S-box, its inverse,
 * InvMixColumns tables indexed by S-box output, the round constants, and
 * the forward and inverted key schedules built from them.
 */
object CipherTables {

    /** The AES S-box. */
    internal val sbox = ByteArray(256)

    /** Inverse of [sbox]. */
    @JvmField val invSbox = ByteArray(256)

    // InvMixColumns of a byte x, stored at index sbox[x], in four byte rotations.
    @JvmField val decTable0 = IntArray(256)
    @JvmField val decTable1 = IntArray(256)
    @JvmField val decTable2 = IntArray(256)
    @JvmField val decTable3 = IntArray(256)

    init {
        initSboxes()
        for (i in 0..255) {
            val s = sbox[i].toInt() and 0xff
            invSbox[s] = i.toByte()

            // Multiples of `i` by {02}, {04}, {08} and {09} in GF(2^8) mod 0x11B.
            val s2 = (i shl 1).let { if (it >= 0x100) it xor 0x011B else it }
            val s4 = (s2 shl 1).let { if (it >= 0x100) it xor 0x011B else it }
            val s8 = (s4 shl 1).let { if (it >= 0x100) it xor 0x011B else it }
            val s9 = s8 xor i

            // the inverse MixColumns column [{0e}, {09}, {0d}, {0b}] times `i`:
            val t0 = ((s2 xor s4 xor s8) shl 24) or (s9 shl 16) or ((s9 xor s4) shl 8) or (s9 xor s2)
            decTable0[s] = t0
            // Each table is t0 rotated right by another 8 bits, one table per byte position.
            decTable1[s] = (t0 ushr 8) or (t0 shl 24)
            decTable2[s] = (t0 ushr 16) or (t0 shl 16)
            decTable3[s] = (t0 shl 8) or (t0 ushr 24)
        }
    }

    /** Round constants for the key expansion, each in the top byte of a word. */
    internal val rcon = IntArray(10)

    /**
     * Must follow the declaration of rcon, because initializers run in order and rcon has to exist
     * before initRcon writes it.
     */
    init {
        initRcon(0x11B)
    }

    /**
     * Forward key schedule: a 16-byte key expands to `(rounds + 1) * 4`
     * 32-bit words.
     *
     * @throws IllegalArgumentException if [key] isn't 16 bytes.
     */
    internal fun expandKey(key: ByteArray, rounds: Int): IntArray {
        if (key.size != 16) throw IllegalArgumentException()
        val wordCount = (rounds + 1) * 4
        val w = IntArray(wordCount)
        var o = 0
        var rconIdx = 0
        for (i in 0 until 4) {
            var v = 0
            repeat(4) {
                // Big-endian: key[0] lands in the top byte of w[0].
                v = (v shl 8) or (key[o++].toInt() and 0xff)
            }
            w[i] = v
        }
        for (i in 4 until wordCount) {
            var temp = w[i - 1]
            if (i % 4 == 0) {
                // One rcon entry is used per four words from word 4, so rounds may be at most 10;
                // with 10 rounds, i = 4..40 uses all ten.
                temp = rotWordThenSub(temp) xor rcon[rconIdx++]
            }
            w[i] = temp xor w[i - 4]
        }
        return w
    }

    /** The decryption round keys for [key], built from its forward schedule. */
    @JvmStatic fun invertedKeySchedule(key: ByteArray, rounds: Int): IntArray =
        invertRoundKeys(key, expandKey(key, rounds), rounds)

    /**
     * Reverses the round order of the forward schedule [w] and applies
     * InvMixColumns to every round key except the first and the last.
     *
     * @throws IllegalArgumentException if [key] isn't 16 bytes.
     */
    private fun invertRoundKeys(key: ByteArray, w: IntArray, rounds: Int): IntArray {
        if (key.size != 16) throw IllegalArgumentException()
        val invW = IntArray((rounds + 1) * 4)
        // With 10 rounds, invW[0..3] = w[40..43]; after the loop o is 0, so invW[40..43] =
        // w[0..3].
        var r = rounds * 4
        for (j in 0 until 4) invW[j] = w[r + j]
        r = 4
        var o = rounds * 4 - 4
        var round = 1
        while (round < rounds) {
            for (j in 0 until 4) {
                val v = w[o + j]
                // Each byte goes through sbox because the tables are indexed by S-box output, so
                // the lookup yields InvMixColumns of the raw key byte; v ushr 24 is already in
                // 0..255.
                val b0 = sbox[v ushr 24].toInt() and 0xff
                val b1 = sbox[(v ushr 16) and 0xff].toInt() and 0xff
                val b2 = sbox[(v ushr 8) and 0xff].toInt() and 0xff
                val b3 = sbox[v and 0xff].toInt() and 0xff
                invW[r + j] = decTable0[b0] xor decTable1[b1] xor decTable2[b2] xor decTable3[b3]
            }
            o -= 4
            r += 4
            round++
        }
        for (j in 0 until 4) invW[r + j] = w[o + j]
        return invW
    }

    /** Splits each byte of [value], lowest byte first, into its four 2-bit fields, lowest bits first. */
    fun unpackTwoBitFields(value: Int): Array<ByteArray> = Array(4) { k ->
        val v = value ushr (k * 8)
        // For example, a low byte of 0x1B gives [3, 2, 1, 0].
        byteArrayOf(
            (v and 3).toByte(),
            ((v shr 2) and 3).toByte(),
            ((v shr 4) and 3).toByte(),
            ((v shr 6) and 3).toByte()
        )
    }

    /** RotWord followed by SubWord. */
    private fun rotWordThenSub(word: Int): Int {
        val rotated = (word shl 8) or (word ushr 24)
        // The top byte needs no mask, since the sign-extended bits shift out past bit 31.
        return sbox[rotated ushr 24].toInt().shl(24) or
            (sbox[(rotated ushr 16) and 0xff].toInt() and 0xff).shl(16) or
            (sbox[(rotated ushr 8) and 0xff].toInt() and 0xff).shl(8) or
            (sbox[rotated and 0xff].toInt() and 0xff)
    }

    private fun initRcon(poly: Int) {
        rcon[0] = 1 shl 24
        var x = 1
        for (i in 1 until 10) {
            x = x shl 1
            // For example, 0x80 doubles to 0x100, and xor 0x11B gives 0x1B.
            if (x >= 0x100) x = x xor poly
            rcon[i] = x shl 24
        }
    }

    /** Fills [sbox] by walking the multiplicative group of GF(2^8). */
    private fun initSboxes() {
        var p = 1
        var q = 1
        // q stays the inverse of p; after 255 steps p returns to 1, having visited every nonzero
        // byte.
        do {
            // Multiply p by 3
            p = (p xor (p shl 1) xor if (p and 0x80 != 0) 0x1B else 0x00) and 0xFF
            // Divide q by 3 (equals multiplication by 0xf6)
            q = (q xor (q shl 1)) and 0xFF
            q = (q xor (q shl 2)) and 0xFF
            q = (q xor (q shl 4)) and 0xFF
            q = (q xor if (q and 0x80 != 0) 0x09 else 0x00) and 0xFF
            // Calculate affine transform
            val xf = q xor 0x63 xor rotateByte(q, 1) xor rotateByte(q, 2) xor rotateByte(q, 3) xor rotateByte(q, 4)
            // toByte drops the bits that rotateByte leaves above the low byte.
            sbox[p] = xf.toByte()
        } while (p != 1)
        // 0 is a special case since it has no inverse
        sbox[0] = 0x63
    }

    /** Rotates the low byte of [x] left by [r]; bits above the low 8 are left for the caller to drop. */
    private fun rotateByte(x: Int, r: Int): Int {
        val y = x and 0xFF
        return (y ushr (8 - r)) or (y shl r)
    }

}
