/*
 * Turns a string into a square grid of QR modules, where true means dark, using byte mode, error
 * correction level L and versions 1 to 6. encodeByteModeEccL runs a fixed sequence: it picks the
 * smallest version that fits, packs the UTF-8 bytes into data codewords and appends Reed-Solomon
 * check bytes. It then draws the fixed patterns, lays the codeword bits in a zigzag, applies mask
 * 0 and writes the format bits last. Every drawing step shares the modules and isFunction grids,
 * and isFunction marks reserved cells so that codeword placement and masking skip them. The three
 * tables are indexed by version, with slot 0 unused.
 */
package com.example.ui.components

import kotlin.math.abs
import kotlin.math.max

object IsoQrCodeEncoder {
    /**
     * Data codewords per version; the budget includes the 12 header bits and the 4-bit terminator,
     * which together take two bytes.
     */
    private val VERSION_DATA_CODEWORDS_L = intArrayOf(0, 19, 34, 55, 80, 108, 136)
    /**
     * Check bytes per version for the single-block layout.
     */
    private val VERSION_EC_CODEWORDS_L = intArrayOf(0, 7, 10, 15, 20, 26, 18)
    /**
     * Alignment pattern center coordinates per version, each used both as a row and as a column;
     * version 1 has none.
     */
    private val ALIGNMENT_POSITIONS = arrayOf(
        intArrayOf(),
        intArrayOf(),
        intArrayOf(6, 18),
        intArrayOf(6, 22),
        intArrayOf(6, 26),
        intArrayOf(6, 30),
        intArrayOf(6, 34)
    )

    /**
     * Returns a size-by-size grid indexed [row][col]; text whose UTF-8 form exceeds 134 bytes is
     * truncated to 134 bytes rather than rejected.
     */
    fun encodeByteModeEccL(text: String): Array<BooleanArray> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val version = selectVersion(bytes.size)
        // Each version adds 4 modules per side, e.g. version 2 gives 2*4+17 = 25.
        val size = version * 4 + 17
        val dataCapacity = VERSION_DATA_CODEWORDS_L[version]
        val dataCodewords = buildDataCodewords(bytes, dataCapacity)
        val allCodewords = buildFinalMessageWithEcc(version, dataCodewords)
        val modules = Array(size) { BooleanArray(size) }
        val isFunction = Array(size) { BooleanArray(size) }

        // Function patterns are drawn first so isFunction is complete before drawCodewords decides
        // which cells hold data.
        drawFunctionPatterns(version, size, modules, isFunction)
        drawCodewords(size, modules, isFunction, allCodewords)

        // Applies mask pattern 0, inverting data modules where row+col is even; this must stay
        // consistent with maskIndex = 0 passed to drawFormatBits.
        for (row in 0 until size) {
            for (col in 0 until size) {
                if (!isFunction[row][col] && (row + col) % 2 == 0) {
                    modules[row][col] = !modules[row][col]
                }
            }
        }
        // Format bits go into cells that were already reserved, so the mask above leaves them
        // alone.
        drawFormatBits(size, modules, isFunction, maskIndex = 0)
        return modules
    }

    /**
     * Picks the smallest version whose capacity holds the bytes plus two header bytes, e.g. 30
     * bytes needs 32 and version 2 has 34; anything larger falls back to 6 and is truncated later.
     */
    private fun selectVersion(byteLen: Int): Int {
        for (version in 1..6) {
            if (byteLen + 2 <= VERSION_DATA_CODEWORDS_L[version]) {
                return version
            }
        }
        return 6
    }

    /**
     * Packs a 4-bit mode indicator, an 8-bit length and the bytes most significant bit first, then
     * adds terminator and padding until exactly capacity codewords exist.
     */
    private fun buildDataCodewords(bytes: ByteArray, capacity: Int): IntArray {
        // With this cap, header plus data take at most capacity*8 - 4 bits, so the bit list can
        // never overflow capacity.
        val length = bytes.size.coerceAtMost(capacity - 2)
        val bits = ArrayList<Int>(capacity * 8)
        appendBits(bits, 0x4, 4) // byte mode
        appendBits(bits, length, 8) // QR version 1-6 uses 8-bit character count
        for (index in 0 until length) {
            appendBits(bits, bytes[index].toInt() and 0xFF, 8)
        }
        // Adds a terminator of up to four zero bits, shortened when fewer bits remain.
        repeat(minOf(4, capacity * 8 - bits.size)) { bits.add(0) }
        // Pads to a byte boundary so the bits split evenly into codewords.
        while (bits.size % 8 != 0) bits.add(0)

        val codewords = IntArray(capacity)
        for (index in 0 until bits.size / 8) {
            var value = 0
            for (bitOffset in 0 until 8) {
                value = (value shl 1) or bits[index * 8 + bitOffset]
            }
            codewords[index] = value
        }
        // Fills the rest with alternating 0xEC and 0x11, starting with 0xEC; e.g. "Hi" in version
        // 1 uses 32 bits, i.e. 4 codewords, followed by 15 pads.
        var padIndex = bits.size / 8
        val pads = intArrayOf(0xEC, 0x11)
        while (padIndex < capacity) {
            codewords[padIndex] = pads[(padIndex - bits.size / 8) % 2]
            padIndex++
        }
        return codewords
    }

    /**
     * Appends the low bitCount bits of value, most significant first.
     */
    private fun appendBits(target: ArrayList<Int>, value: Int, bitCount: Int) {
        for (bit in bitCount - 1 downTo 0) {
            target.add((value ushr bit) and 1)
        }
    }

    private fun buildFinalMessageWithEcc(version: Int, data: IntArray): IntArray {
        // Versions 1 to 5 use one block: the data followed by its check bytes.
        return if (version < 6) {
            data + reedSolomonComputeRemainder(data, VERSION_EC_CODEWORDS_L[version])
        } else {
            // Version 6 splits its 136 data codewords into two blocks of 68, each with 18 check
            // bytes, and interleaves them byte by byte for 2*68 + 2*18 = 172 codewords.
            val block1 = data.copyOfRange(0, 68)
            val block2 = data.copyOfRange(68, 136)
            val ecc1 = reedSolomonComputeRemainder(block1, 18)
            val ecc2 = reedSolomonComputeRemainder(block2, 18)
            val interleaved = IntArray(172)
            var out = 0
            for (index in 0 until 68) {
                interleaved[out++] = block1[index]
                interleaved[out++] = block2[index]
            }
            for (index in 0 until 18) {
                interleaved[out++] = ecc1[index]
                interleaved[out++] = ecc2[index]
            }
            interleaved
        }
    }

    /**
     * Ignores coordinates outside the grid, which lets the pattern drawers sweep past the edges
     * without their own bounds checks.
     */
    private fun setFunctionModule(
        size: Int,
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        row: Int,
        col: Int,
        dark: Boolean
    ) {
        if (row !in 0 until size || col !in 0 until size) return
        modules[row][col] = dark
        isFunction[row][col] = true
    }

    /**
     * Draws a 9x9 square around the center: cells at Chebyshev distance 0, 1 and 3 are dark and 2
     * and 4 are light, so the outer light ring forms the separator; cells beyond the edge are
     * dropped.
     */
    private fun drawFinderPattern(
        size: Int,
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        centerRow: Int,
        centerCol: Int
    ) {
        for (dr in -4..4) {
            for (dc in -4..4) {
                val distance = max(abs(dr), abs(dc))
                setFunctionModule(size, modules, isFunction, centerRow + dr, centerCol + dc, distance != 2 && distance != 4)
            }
        }
    }

    private fun drawFunctionPatterns(
        version: Int,
        size: Int,
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>
    ) {
        // Finder centers sit 3 modules in from the top-left, top-right and bottom-left corners.
        drawFinderPattern(size, modules, isFunction, 3, 3)
        drawFinderPattern(size, modules, isFunction, 3, size - 4)
        drawFinderPattern(size, modules, isFunction, size - 4, 3)

        // Timing row 6 and column 6 alternate, dark on even indices; cells the finders already
        // claimed keep their colour.
        for (index in 0 until size) {
            if (!isFunction[6][index]) setFunctionModule(size, modules, isFunction, 6, index, index % 2 == 0)
            if (!isFunction[index][6]) setFunctionModule(size, modules, isFunction, index, 6, index % 2 == 0)
        }

        // Every pair of listed coordinates is a candidate center except the three that meet finder
        // corners; e.g. version 2 (size 25) lists 6 and 18, leaving only (18, 18).
        for (row in ALIGNMENT_POSITIONS[version]) {
            for (col in ALIGNMENT_POSITIONS[version]) {
                val overlapsFinder = (row == 6 && col == 6) ||
                    (row == 6 && col == size - 7) ||
                    (row == size - 7 && col == 6)
                if (overlapsFinder) continue
                for (dr in -2..2) {
                    for (dc in -2..2) {
                        val distance = max(abs(dr), abs(dc))
                        // Dark center and dark outer ring, with a light ring between them.
                        setFunctionModule(size, modules, isFunction, row + dr, col + dc, distance != 1)
                    }
                }
            }
        }

        // Reserves the format cells beside the top-left finder as light placeholders, skipping
        // index 6 where the timing pattern lies.
        for (index in 0..8) {
            if (index != 6) {
                setFunctionModule(size, modules, isFunction, 8, index, false)
                setFunctionModule(size, modules, isFunction, index, 8, false)
            }
        }
        // Reserves the second format copy: eight cells on row 8 at the right edge and eight on
        // column 8 at the bottom.
        for (index in 0 until 8) {
            setFunctionModule(size, modules, isFunction, 8, size - 1 - index, false)
            setFunctionModule(size, modules, isFunction, size - 1 - index, 8, false)
        }
        // The cell just above the bottom format copy is always dark.
        setFunctionModule(size, modules, isFunction, size - 8, 8, true)
    }

    /**
     * Walks two-column strips from the right edge leftward, alternating up and down, and fills
     * each unreserved cell with the next bit, taking the most significant bit of each codeword
     * first.
     */
    private fun drawCodewords(
        size: Int,
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        codewords: IntArray
    ) {
        var bitIndex = 0
        val totalBits = codewords.size * 8
        var right = size - 1
        var direction = 0
        while (right >= 1) {
            // Column 6 is the timing column, so the strip shifts one left and the later strips
            // pair columns (5,4), (3,2) and (1,0).
            if (right == 6) right--
            for (vertical in 0 until size) {
                // Even strips run bottom to top, odd strips top to bottom.
                val row = if ((direction and 1) == 0) size - 1 - vertical else vertical
                for (column in 0 until 2) {
                    val col = right - column
                    if (!isFunction[row][col]) {
                        // bitIndex ushr 3 picks the codeword and 7 - (bitIndex and 7) picks the
                        // bit, e.g. bitIndex 10 reads bit 5 of codeword 1; cells left over once
                        // the bits run out stay light.
                        val dark = bitIndex < totalBits && ((codewords[bitIndex ushr 3] ushr (7 - (bitIndex and 7))) and 1) != 0
                        modules[row][col] = dark
                        bitIndex++
                    }
                }
            }
            direction++
            right -= 2
        }
    }

    /**
     * Builds the 15-bit format word and writes it twice around the finders, without checking
     * isFunction because those cells were reserved earlier.
     */
    private fun drawFormatBits(
        size: Int,
        modules: Array<BooleanArray>,
        isFunction: Array<BooleanArray>,
        maskIndex: Int
    ) {
        // Error correction level L is encoded as 01 in the format bits
        val formatData = (1 shl 3) or maskIndex
        // Computes a 10-bit check in ten shift steps, folding in 0x537 whenever bit 9 is set; the
        // 15-bit result is then XORed with 0x5412. For mask 0, formatData is 8.
        var remainder = formatData
        repeat(10) { remainder = (remainder shl 1) xor ((remainder ushr 9) * 0x537) }
        var bits = ((formatData shl 10) or remainder) xor 0x5412

        // First copy: bits 14 to 9 across row 8 at columns 0 to 5, bits 8 and 7 at (8,7) and
        // (8,8), bit 6 at (7,8), and bits 5 to 0 in column 8 at rows 5 to 0, skipping the timing
        // cells.
        for (index in 0..5) {
            modules[8][index] = getBit(bits, 14 - index)
        }
        modules[8][7] = getBit(bits, 8)
        modules[8][8] = getBit(bits, 7)
        modules[7][8] = getBit(bits, 6)
        for (index in 9..14) {
            modules[14 - index][8] = getBit(bits, 14 - index)
        }
        // Second copy: bits 0 to 7 along row 8 from the right edge inward, then bits 8 to 14 in
        // column 8 from row size-7 to the bottom.
        for (index in 0..7) {
            modules[8][size - 1 - index] = getBit(bits, index)
        }
        for (index in 8..14) {
            modules[size - 15 + index][8] = getBit(bits, index)
        }
        isFunction[size - 8][8] = true
        modules[size - 8][8] = true
    }

    /**
     * Builds the generator polynomial whose roots are 1, 2, 4 and so on in GF(256), stored highest
     * order first with the leading 1 implicit, then divides the data by it and returns the
     * degree-byte remainder; degree must be at least 1.
     */
    private fun reedSolomonComputeRemainder(data: IntArray, degree: Int): IntArray {
        val generator = IntArray(degree)
        generator[degree - 1] = 1
        var root = 1
        repeat(degree) {
            for (index in 0 until degree) {
                generator[index] = gfMultiply(generator[index], root)
                if (index + 1 < degree) generator[index] = generator[index] xor generator[index + 1]
            }
            root = gfMultiply(root, 0x02)
        }
        val remainder = IntArray(degree)
        // Long division one byte at a time: shift the remainder left and add factor times the
        // generator.
        for (value in data) {
            val factor = value xor remainder[0]
            System.arraycopy(remainder, 1, remainder, 0, degree - 1)
            remainder[degree - 1] = 0
            for (index in 0 until degree) {
                remainder[index] = remainder[index] xor gfMultiply(generator[index], factor)
            }
        }
        return remainder
    }

    /**
     * Multiplies in GF(256) by shift-and-add over y's bits from high to low, XORing in 0x11D
     * whenever the result reaches bit 8; inputs must be 0..255, e.g. gfMultiply(0x80, 2) gives
     * 0x100 xor 0x11D = 0x1D.
     */
    private fun gfMultiply(x: Int, y: Int): Int {
        var result = 0
        for (bit in 7 downTo 0) {
            result = (result shl 1) xor ((result ushr 7) * 0x11D)
            result = result xor (((y ushr bit) and 1) * x)
        }
        return result
    }

    private fun getBit(bits: Int, index: Int): Boolean {
        return ((bits ushr index) and 1) != 0
    }
}
