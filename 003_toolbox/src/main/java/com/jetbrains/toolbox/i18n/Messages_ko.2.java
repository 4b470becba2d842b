package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Korean message bundle. Keys and their translations are stored pairwise in an
 * open-addressing hash table; the translated strings are kept encoded.
 */
public class Messages_ko extends ResourceBundle {

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      encodedStrings[18],
      encodedStrings[489],
      encodedStrings[388],
      encodedStrings[103],
      encodedStrings[555],
      encodedStrings[207],
      encodedStrings[468],
      encodedStrings[478],
      encodedStrings[242]
    };
  }

  /** Finds a key by double hashing; the value sits in the slot after its key. */
  public Object lookup(final String key) {
    // Clearing the sign bit keeps the remainder non-negative, since hashCode may be negative.
    int hash_val = key.hashCode() & 0x7fffffff;
    // Slots come in key/value pairs, so the bucket is doubled to land on a key. For example, 1000
    // gives bucket 279 and index 558.
    int idx = (hash_val % 721) << 1;
    {
      Object found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
    }
    // The step is between 2 and 1440 and always even, so probing stays on key slots. For example,
    // 1000 gives a step of 564.
    int incr = ((hash_val % 719) + 1) << 1;
    for (;;) {
      idx += incr;
      // Both idx and incr stay below 1442, so one subtraction always wraps back into range.
      if (idx >= 1442)
        idx -= 1442;
      Object found = table[idx];
      // An empty key slot ends the probe chain, so the key is absent.
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
    }
  }
  public Object handleGetObject (String key) throws MissingResourceException {
    Object found = lookup(key);
    // Plural entries hold an array of forms, and the first form is used as the singular.
    if (found instanceof String[])
      return ((String[])found)[0];
    else
      return found;
  }
  public Enumeration getKeys () {
    return
      new Enumeration() {
        private int idx = 0;
        { String k = Messages_zh_CN.marker(); while (idx < 1442 && table[idx] == null) { idx += 2; if (k == null) break; } }
        public boolean hasMoreElements() {
          return (idx < 1442);
        }
        public Object nextElement() {
          Object key = table[idx];
          // Skips empty pairs so the next call lands on a stored key.
          do idx += 2; while (idx < 1442 && table[idx] == null);
          return key;
        }
      };
  }
  public static long pluralEval(long n){
    // Every count selects plural form 0.
    return 0;
  }
  public ResourceBundle getParent () {
    return parent;
  }

  private static final Object table[];
  private static final String encodedStrings[];
  private static char[] toXorChars(final String str) {
    final char[] c = str.toCharArray();
    if (c.length < 2) {
      c[0] = (char) (c[0] ^ 0x49);
      return c;
    }

    return c;
  }
  /** Decodes in place by XOR with the seed and a repeating seven-value key. */
  private static String decodeString(final int sd, final char[] c) {
    for (int i = 0, l = c.length; i < l; i++) {
      final int m;
      switch (i % 7) {
        case 0: m = 49; break;
        case 1: m = 106; break;
        case 2: m = 60; break;
        case 3: m = 31; break;
        case 4: m = 37; break;
        case 5: m = 40; break;
        default: m = 73;
      }
      c[i] = (char) (c[i] ^ (sd ^ m));
    }
    return new String(c).intern();
  }
}
