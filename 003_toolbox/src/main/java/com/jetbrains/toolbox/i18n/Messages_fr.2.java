package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
    private static final String[] encodedStrings;
    private static final Object[] table;

    public static final String[] get_msgid_plural_table() {
        return new String[] {
                encodedStrings[121],
                encodedStrings[157],
                encodedStrings[605],
                encodedStrings[27],
                encodedStrings[582],
                encodedStrings[60],
                encodedStrings[517],
                encodedStrings[460],
                encodedStrings[384],
        };
    }

    public Object lookup(String key) {
        int hash_val = key.hashCode() & 0x7fffffff;
        // Keys sit at even cells and their values at the next odd cell, so 721 slots take 1442
        // cells; hash 1500 starts at slot 1500 % 721 = 58, cell 116.
        int idx = (hash_val % 721) << 1;
        {
          Object found = table[idx];
          if (found == null)
            return null;
          if (key.equals(found)) // Key found?
            return table[idx + 1];
        }
        // Double hashing: probe step for collisions
        int hash2 = ((hash_val % 719) + 1) << 1;
        for (;;) {
          idx += hash2;
          if (idx >= 1442)
            idx -= 1442;
          Object found = table[idx];
          if (found == null)
            return null;
          if (key.equals(found)) // Key found?
            return table[idx + 1];
        }
    }

    public Object handleGetObject (String key) throws MissingResourceException {
        Object found = lookup(key);
        // Plural entries hold an array of forms; only the first is returned here.
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }

    public Enumeration getKeys () {
        return
        new Enumeration() {
            private int idx;
            {
                String marker = Messages_zh_CN.XmlUtilExa();
                idx = 0;
                while (idx < 1442 && table[idx] == null) {
                    idx += 2;
                    if (marker == null) {
                        break;
                    }
                }
            }
            public boolean hasMoreElements () {
                return (idx < 1442);
            }
            public Object nextElement () {
                Object key = table[idx];
                // Steps by two to stay on key cells and skips empty slots.
                do idx += 2; while (idx < 1442 && table[idx] == null);
                return key;
            }
        };
    }

    public ResourceBundle getParent () {
        return parent;
    }

      public static long pluralEval(long n) {
        // Counts 0 and 1 select form 0; 2 and above select form 1.
        return ((n > 1L) ? 1 : 0);
      }

    private static char[] decodeChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 'i';
        }
        return chars;
    }

    private static String decodeString(int index, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // The mask mixes the entry index with a value picked by position modulo 7.
            chars[i] ^= index ^ switch(i % 7) {
                case 0:  yield 124;
                case 1:  yield 20;
                case 2:  yield 75;
                case 3:  yield 72;
                case 4:  yield 6;
                case 5:  yield 8;
                default: yield 105;
            };
        }
        return new String(chars).intern();
    }
}
