/*
 * Serves the Russian translations as a ResourceBundle: handleGetObject and getKeys both read one
 * shared key/value array, in which keys sit at even slots and their values at the following odd
 * slots. Lookup probes that array with double hashing, and a value that is a String array carries
 * plural forms. pluralEval maps a count to an index into those forms. get_msgid_plural_table
 * assembles a nine-entry array from fixed positions of the encoded string pool. decodeChars and
 * decodeString turn char data into interned strings by XOR.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationManagerImpl;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Russian message bundle: plural-form table accessor, key lookup and enumeration,
 * the plural rule, and the helpers that decode the packed string table.
 */
public class Messages_ru extends ResourceBundle {

    // The data half (encoded pool and key table) is missing: both stay empty, so every key falls back to its msgid.
    private static final Object[] table = new Object[1442];
    private static final String[] encodedStrings = new String[643];

    public static final String[] get_msgid_plural_table() {
        // The token from Messages_zh_CN.XmlUtilExa only decides whether the shared flag in
        // ApplicationManagerImpl is flipped; it does not affect the returned array.
        String token = Messages_zh_CN.XmlUtilExa();
        String[] pluralTable = new String[9];
        pluralTable[0] = encodedStrings[267];
        pluralTable[1] = encodedStrings[244];
        pluralTable[2] = encodedStrings[484];
        pluralTable[3] = encodedStrings[2];
        pluralTable[4] = encodedStrings[631];
        pluralTable[5] = encodedStrings[495];
        pluralTable[6] = encodedStrings[520];
        pluralTable[7] = encodedStrings[336];
        pluralTable[8] = encodedStrings[320];
        if (token == null) {
            ApplicationManagerImpl.setFlowFlag(!ApplicationManagerImpl.getFlowFlag());
        }

        return pluralTable;
    }

    /**
     * Looks up a key in the open-addressed table of key/value pairs, probing with double hashing.
     */
    public Object lookup(String key) {
        // Masking clears the sign bit so that the remainders below are never negative.
        int hash = key.hashCode() & Integer.MAX_VALUE;
        // The remainder is taken before the shift, so the start slot is always even and between 0
        // and 1440; for example, hash 1000 gives 279 and slot 558.
        int index = hash % 721 << 1;
        Object entry = table[index];
        if (entry == null) {
            return null;
        } else if (key.equals(entry)) {
            return table[index + 1];
        } else {
            // The step is even and between 2 and 1438, so probing stays on key slots; hash 1000
            // gives a step of 564.
            int step = (hash % 719 + 1) << 1;

            do {
                index += step;
                // The wrap keeps the index inside the 1442-slot array; 558 plus 1000 would become
                // 116.
                if (index >= 1442) {
                    index -= 1442;
                }

                entry = table[index];
                // An empty key slot ends the probe chain, meaning the key is absent.
                if (entry == null) {
                    return null;
                }
            } while (!key.equals(entry));

            return table[index + 1];
        }
    }

    @Override
    public Object handleGetObject(String s) throws MissingResourceException {
        Object object = lookup(s);
        // For plural entries only the first form is returned through the standard bundle API.
        return object instanceof String[] ? ((String[]) object)[0] : object;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                String token = Messages_zh_CN.XmlUtilExa();
                this.idx = 0;

                // Skips empty pairs to reach the first stored key; when the token is null the scan
                // stops after one step.
                while (this.idx < 1442 && table[this.idx] == null) {
                    this.idx += 2;
                    if (token == null) {
                        break;
                    }
                }
            }

            @Override
            public boolean hasMoreElements() {
                return this.idx < 1442;
            }

            @Override
            public Object nextElement() {
                Object key = table[this.idx];

                // Moves to the next occupied key slot before returning the current key, so
                // hasMoreElements can simply compare against the array length.
                do {
                    this.idx += 2;
                } while (this.idx < 1442 && table[this.idx] == null);

                return key;
            }
        };
    }

    /**
     * Returns 0 for counts ending in 1 except 11 (21 gives 0), 1 for endings 2 to 4 outside 12 to
     * 14 (23 gives 1), and otherwise 2 (12 and 5 both give 2); a negative count such as -1 leaves
     * negative remainders and yields 3.
     */
    public static long pluralEval(long n) {
        return n % 10L == 1L && n % 100L != 11L
                ? 0L
                : (
                n % 10L >= 2L && n % 10L <= 4L && (n % 100L < 12L || n % 100L > 14L)
                        ? 1L
                        : (
                        n % 10L != 0L && (n % 10L < 5L || n % 10L > 9L) && (n % 100L < 11L || n % 100L > 14L)
                                ? 3L
                                : 2L
                )
        );
    }

    public ResourceBundle getParent() {
        return this.parent;
    }

    private static char[] decodeChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            // Only a single-character string is changed here; longer arrays are returned
            // unchanged.
            chars[0] = (char)(chars[0] ^ 0x69);
        }

        return chars;
    }

    /**
     * Decodes the characters in place with a key cycling over seven values, mixed with the given key.
     */
    private static String decodeString(int key, char[] chars) {
        char[] buffer = chars;
        int position = 0;

        while (chars.length > position) {
            char[] current = buffer;
            int mixKey = key;
            buffer = current;
            int index = position;
            char c = current[position];
            // 105 is used when position mod 7 is 6; the earlier positions of each seven-character
            // cycle use 11, 7, 88, 55, 39 and 46.
            int cycleKey = 105;
            if (position % 7 == 0) {
                cycleKey = 11;
            } else {
                if (position % 7 == 1) {
                    cycleKey = 7;
                } else {
                    if (position % 7 == 2) {
                        cycleKey = 88;
                    }

                    if (position % 7 == 3) {
                        cycleKey = 55;
                    }

                    if (position % 7 == 4) {
                        cycleKey = 39;
                    }

                    if (position % 7 == 5) {
                        cycleKey = 46;
                    }
                }
            }

            // The write goes into the caller's array, so the input chars are overwritten in place.
            buffer[index] = (char)(c ^ mixKey ^ cycleKey);
            ++position;
        }

        // Interning makes equal results share one String instance.
        return (new String(buffer)).intern();
    }
}
