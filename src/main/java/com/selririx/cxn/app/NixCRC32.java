package com.selririx.cxn.app;

/**
 * The Class NixCRC32.
 */
public class NixCRC32 {

    /** The Constant DEFAULT_POLYNOMIAL. */
    public static final long DEFAULT_POLYNOMIAL = 0xEDB88320L;

    /** The Constant DEFAULT_SEED. */
    public static final long DEFAULT_SEED = 0x00;

    /**
     * Generate crc32 table.
     * 
     * @param table
     *            the table
     * @param poly
     *            the poly
     */
    private static void generateCRC32Table(long[] table, long poly) {
        // Builds the 256-entry lookup table for the reflected polynomial, one entry per byte value
        // after eight bit steps.
        long c;

        for (int i = 0; i < 256; i++) {
            c = i;

            for (int x = 8; x > 0; x--) {
                if ((c & 0x0001) == 1) {
                    c = poly ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }

            table[i] = c;

        }

    }

    /**
     * Gets the crc32.
     * 
     * @param string
     *            the string
     * @return the crc32
     */
    public static long getCRC32(String string) {
        // With seed 0 and no final inversion, results differ from java.util.zip.CRC32 for the same
        // input.
        return getCRC32WithSeed(DEFAULT_SEED, DEFAULT_POLYNOMIAL, string);
    }

    /**
     * Gets the crc32 with seed.
     * 
     * @param seed
     *            the seed
     * @param string
     *            the string
     * @return the crc32 with seed
     */
    public long getCRC32WithSeed(long seed, String string) {
        return getCRC32WithSeed(seed, DEFAULT_POLYNOMIAL, string);
    }

    /**
     * Gets the crc32 with poly.
     * 
     * @param polynomial
     *            the polynomial
     * @param string
     *            the string
     * @return the crc32 with poly
     */
    public long getCRC32WithPoly(long polynomial, String string) {
        return getCRC32WithSeed(DEFAULT_SEED, polynomial, string);
    }

    /**
     * Gets the crc32 with seed and poly.
     * 
     * @param seed
     *            the seed
     * @param poly
     *            the poly
     * @param string
     *            the string
     * @return the crc32 with seed
     */
    private static long getCRC32WithSeed(long seed, long poly, String string) {
        long crc = seed;

        // Null or empty input returns 0 whatever the seed or polynomial.
        if ((string == null) || (string.length() < 1)) {
            return 0;
        }

        // The table is rebuilt on every call.
        long[] crcTable = new long[256];
        generateCRC32Table(crcTable, poly);

        // Uses the platform default charset, so non-ASCII text can hash differently between
        // platforms.
        byte[] buffer = string.getBytes();
        for (byte b : buffer) {
            // signed 32-bit shift of the running value, kept to 32 bits
            crc = ((long) (int) crc >> 8 & 0xFFFFFFFFL) ^ crcTable[(int) ((crc ^ b) & 0xFF)];
        }

        // result is the sign-extended 32-bit value
        return (int) crc;
    }

}
