package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {

  private static final Object[] table;
  private static String XmlUtilExa;
  private static final String[] decodedStrings;

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      decodedStrings[267],
      decodedStrings[383],
      decodedStrings[536],
      decodedStrings[33],
      decodedStrings[88],
      decodedStrings[73],
      decodedStrings[453],
      decodedStrings[554],
      decodedStrings[400],
    };
  }

  /**
   * The table stores 721 key/value pairs, each key at an even index with its value right after it.
   * A null key ends the search, so a key that is absent only returns null if at least one slot is
   * empty.
   */
  public Object lookup(String key) {
    // Clearing the sign bit keeps the remainder non-negative. For example, a hashCode of -1 gives
    // 2147483647, and 2147483647 % 721 = 288, so probing starts at idx 576.
    int hash_val = key.hashCode() & 0x7fffffff;
    int idx = (hash_val % 721 /* size */) << 1;
    {
      Object found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found)) // fast case
        return table[idx + 1];
    }
    // Double hashing
    int hash2 = (hash_val % 719) + 1;
    for (;;) {
      idx += hash2 << 1;
      // The wrap keeps idx even and inside the 1442-entry array.
      if (idx >= 721 /* size */ << 1)
        idx -= 721 /* size */ << 1;
      Object found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found)) // fast case
        return table[idx + 1];
    }
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object result = lookup(key);
    // Plural entries are stored as String[], and plain lookups return their first form.
    if (result instanceof String[]) result = ((String[])result)[0];
    return result;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {

      private int idx;

      {
        String current = XmlUtilExa();
        idx = 0;
        while (idx < 721 /* size */ && table[idx << 1] == null) {
          idx++;
          if (current == null)
            break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        return (idx < 721 /* size */);
      }

      @Override
      public Object nextElement() {
        Object key = table[idx << 1];
        // This skips empty slots so idx lands on the next key or on 721, which ends the
        // enumeration.
        do idx++; while (idx < 721 /* size */ && table[idx << 1] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    return 0;
  }

  public ResourceBundle getParent() { return parent; }
  public static void XmlUtilExa(String _parent) { XmlUtilExa = _parent; }
  public static String XmlUtilExa() { return XmlUtilExa; }

  private static char[] toScrambledChars(String s) {
    char[] str = s.toCharArray();
    // Single-character strings carry an extra 0x7F mask on their only char.
    if (str.length < 2) str[0] ^= 0x7F;
    return str;
  }

  private static String unscramble(int key, char[] str2) {
    int key2 = key;
    for (int i = 0, size = str2.length; i < size; i++) {
      str2[i] ^= key2 ^ (i % 7 == 0 ? 0x13 : i % 7 == 1 ? 0x3F : i % 7 == 2 ? 0x4A : i % 7 == 3 ? 0xB : i % 7 == 4 ? 0x60 : i % 7 == 5 ? 0x67 : 0x7F);
    }
    return new String(str2).intern();
  }
}
