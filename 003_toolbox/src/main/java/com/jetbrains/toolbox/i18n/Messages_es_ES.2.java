package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationManagerImpl;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Spanish message bundle. Keys and values are stored pairwise in an
 * open-addressing hash table; strings are kept encoded and decoded by the helpers below.
 */
public class Messages_es_ES extends ResourceBundle {
    private static final Object[] table;
    private static final String[] encodedStrings;

    public static final String[] get_msgid_plural_table() {
        Messages_zh_CN.currentMarker();
        String[] ss = new String[9];
        String[] encodedStrings = Messages_es_ES.encodedStrings;
        ss[0] = encodedStrings[32];
        ss[1] = encodedStrings[587];
        ss[2] = encodedStrings[394];
        ss[3] = encodedStrings[232];
        ss[4] = encodedStrings[38];
        ss[5] = encodedStrings[527];
        ss[6] = encodedStrings[363];
        ss[7] = encodedStrings[273];
        ss[8] = encodedStrings[427];
        if (!ApplicationManagerImpl.isMarkerValid()) {
            Messages_zh_CN.recordMarker("MdEkIc");
        }
        return ss;
    }

    // Double hashing over key/value pairs: even slots hold keys, odd slots their values.
    public Object lookup(String s) {
        int hash = s.hashCode() & 0x7fffffff;
        // Sets the home slot to twice (hash mod 721), so it always falls on an even key slot. For
        // example, hash 1000 gives slot 558.
        int index = hash % 721 << 1;
        Object entry = table[index];
        if (entry == null) {
            return null;
        }
        if (s.equals(entry)) {
            return table[index + 1];
        }
        // The step is always even and lies between 2 and 1438, so probing stays on key slots. For
        // hash 1000 the step is 564.
        int step = hash % 719 + 1 << 1;
        Object probe;
        do {
            index += step;
            // Because the step is below 1442, one subtraction is enough to wrap the index back
            // into the table.
            if (index >= 1442) {
                index -= 1442;
            }
            probe = table[index];
            // Reaching an empty key slot means the key is absent, and the lookup returns null.
            if (probe == null) {
                return null;
            }
        } while (!s.equals(probe));
        return table[index + 1];
    }

    @Override
    public Object handleGetObject(String s) throws MissingResourceException {
        Object o = lookup(s);
        // Plural entries are stored as String arrays, and only their first form is returned here.
        return o instanceof String[] ? ((String[]) o)[0] : o;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                String marker = Messages_zh_CN.currentMarker();
                idx = 0;
                String markerCopy = marker;
                // Skips leading empty pairs so that the first nextElement call returns a real key.
                while (idx < 1442 && Messages_es_ES.table[idx] == null) {
                    idx += 2;
                    if (markerCopy == null) {
                        break;
                    }
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1442;
            }

            @Override
            public Object nextElement() {
                Object o = Messages_es_ES.table[idx];
                do {
                    idx += 2;
                } while (idx < 1442 && Messages_es_ES.table[idx] == null);
                return o;
            }
        };
    }

    public static long pluralEval(long l) {
        // Any count other than 1, including 0, selects plural form 1.
        return l != 1L ? 1 : 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] toCharKeyArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // Only a one-character string has its character XORed with 0x72; longer strings are
            // returned unchanged.
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // XOR-decodes the characters in place with the seed and a key cycling over seven values.
    private static String decipher(int seed, char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        int seedValue = seed;
        int pos = 0;
        while (true) {
            int remaining = length;
            char[] bufferAlias = buffer;
            int seedAlias = seedValue;
            length = remaining;
            if (remaining <= pos) {
                return new String(buffer).intern();
            }
            char[] target = buffer;
            int currentSeed = seedValue;
            int offset = pos;
            char c = target[offset];
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 63;
                    break;
                case 4:
                    mask = 50;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 114;
                    break;
            }
            // XOR is its own inverse, so applying the same seed twice restores the input. The
            // array is changed in place.
            target[offset] = (char) (c ^ (currentSeed ^ mask));
            pos++;
        }
    }
}
