/*
 * Turns a four-byte activation block into display text and into decoded fields, and hashes strings
 * to 12-bit values. formatId packs the block into one number and prints ten of its decimal digits
 * around a dash. decodeFields first scrambles the block with RoundMixer and then cuts the
 * scrambled bytes into bit fields. hashString mixes each character into a 32-bit value and keeps
 * only its low 12 bits.
 */
package com.fenlerel.msdict.activation;

import com.fenlerel.LongRef;

public class ActivationCodes {

    /**
     * Each flag is a single bit, so flags can be combined with | and tested with &.
     */
    public static short FLAG_ONE = 1;
    public static short FLAG_TWO = 2;
    public static short FLAG_FOUR = 4;
    public static short FLAG_EIGHT = 8;

    /**
     * The words are ints, so intermediate sums can grow past 8 bits and are cut back to 0..255 at
     * the end of each step.
     */
    static class RoundMixer {
        public int word0;
        public int word1;
        public int word2;
        public int word3;

        public RoundMixer(short word0, short word1, short word2, short word3) {
            this.word0 = word0;
            this.word1 = word1;
            this.word2 = word2;
            this.word3 = word3;
        }

        /**
         * Twelve steps each XOR one word with a shifted neighbour, add the other three words and
         * mask to 8 bits. Each step reads values changed by earlier steps, so reordering the lines
         * changes every result.
         */
        public void mix() {
            word3 ^= (word2 >> 2); word3 += word2; word3 += word0; word3 += word1; word3 &= 0xFF;
            word2 ^= (word1 >> 4); word2 += word1; word2 += word3; word2 += word0; word2 &= 0xFF;
            word1 ^= (word0 << 3); word1 += word0; word1 += word3; word1 += word2; word1 &= 0xFF;
            word0 ^= (word2 >> 1); word0 += word2; word0 += word3; word0 += word1; word0 &= 0xFF;
            word3 ^= (word2 >> 3); word3 += word2; word3 += word0; word3 += word1; word3 &= 0xFF;
            word2 ^= (word1 >> 2); word2 += word1; word2 += word3; word2 += word0; word2 &= 0xFF;
            word1 ^= (word0 << 4); word1 += word0; word1 += word3; word1 += word2; word1 &= 0xFF;
            word0 ^= (word2 >> 1); word0 += word2; word0 += word3; word0 += word1; word0 &= 0xFF;
            word3 ^= (word2 >> 2); word3 += word2; word3 += word0; word3 += word1; word3 &= 0xFF;
            word2 ^= (word1 >> 3); word2 += word1; word2 += word3; word2 += word0; word2 &= 0xFF;
            word1 ^= (word0 << 2); word1 += word0; word1 += word3; word1 += word2; word1 &= 0xFF;
            word0 ^= (word2 >> 3); word0 += word2; word0 += word3; word0 += word1; word0 &= 0xFF;
        }
    }

    public static class IdBlock {
        /**
         * Entries are expected to be in 0..255, as readRecords stores them; a larger or negative
         * value would spill into the neighbouring bytes when they are packed together.
         */
        short[] bytes = new short[4];
    }

    /**
     * The digits are appended least significant first, so the string shows the number reversed.
     * For example, bytes {0,0,0,123} give id 123 and the text "32100-00000". Ten digits are enough
     * for any 32-bit value.
     */
    public static String formatId(IdBlock block) {
        long id = 0;
        for (int cx = 0; cx < 4; cx++) {
            id = (id << 8) | block.bytes[cx];
        }
        StringBuilder sb = new StringBuilder(11);
        for (int cx = 10; cx >= 0; cx--) {
            if (cx == 5)
                sb.append('-');
            else {
                long b = id % 10;
                id = id / 10;
                sb.append((char)(b + '0'));
            }
        }
        return sb.toString();
    }

    public static boolean decodeFields(IdBlock block,
            LongRef productCode,
            LongRef edition,
            LongRef seats,
            LongRef year,
            LongRef code) {
        short in0 = block.bytes[0],
                in1 = block.bytes[1],
                in2 = block.bytes[2],
                in3 = block.bytes[3];
        RoundMixer mixer = new RoundMixer(in0, in1, in2, in3);
        mixer.mix();
        short byte0 = (short)mixer.word0;
        short byte1 = (short)mixer.word1;
        short byte2 = (short)mixer.word2;
        short byte3 = (short)mixer.word3;
        // Field layout: byte0 is the product code; bits 6..4 of byte1 are the edition (0..7, bit 7
        // dropped); its low nibble is the seat count. The high nibble of byte2 is the year, and
        // its low nibble joined with byte3 is a 12-bit code. For example, byte2 0x3A and byte3
        // 0x05 give year 3 and code 0xA05 = 2565.
        productCode.value = byte0;
        edition.value = (byte1 >> 4) & 7;
        seats.value = byte1 & 0xF;
        year.value = byte2 >> 4;
        code.value = ((byte2 & 0xF) << 8) | byte3;
        return (true);
    }

    /**
     * Null gives 0. The result is always in 0..4095, the same range as the code field of
     * decodeFields.
     */
    public static short hashString(String s) {
        if (s == null)
            return 0;
        long hash = 0;
        for (int cx = 0; cx < s.length(); cx++) {
            hash += s.charAt(cx);
            hash &= 0xFFFFFFFFL; // 32-bit unsigned arithmetic
            hash += (hash << 10) & 0xFFFFFFFFL;
            hash &= 0xFFFFFFFFL;
            hash ^= (hash >> 6);
        }
        hash += (hash << 3); hash &= 0xFFFFFFFFL;
        hash ^= (hash >> 11);
        hash += (hash << 15);
        return (short)(hash & 0xFFF);
    }
}
