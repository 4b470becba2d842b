package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Japanese message bundle: the plural table accessor, key lookup and enumeration,
// and the helpers that decode the pooled strings.
public class Messages_ja extends ResourceBundle {
  private static final Object[] table;
  private static final String[] stringPool;

  public static final String[] get_msgid_plural_table() {
    String[] result = new String[9];
    String[] pool = Messages_ja.stringPool;
    result[0] = pool[222];
    result[1] = pool[474];
    result[2] = pool[48];
    result[3] = pool[144];
    result[4] = pool[354];
    result[5] = pool[214];
    result[6] = pool[7];
    result[7] = pool[518];
    result[8] = pool[240];
    return result;
  }

  // Open-addressing hash table of key/value pairs, probed with double hashing.
  public Object lookup(String key) {
    // Masking the sign bit keeps the remainders below non-negative, so indices stay in range.
    int hash = key.hashCode() & Integer.MAX_VALUE;
    // Keys sit at even slots and values at the following odd slot; 1442 is 721 pairs. For hash
    // 1000 the first probe is 279 << 1 = 558.
    int index = hash % 721 << 1;
    Object entry = table[index];
    if (entry == null) {
      return null;
    }
    else if (key.equals(entry)) {
      return table[index + 1];
    }
    else {
      // The step is even and never zero, so probing stays on key slots; for hash 1000 it is 282 <<
      // 1 = 564. The loop ends only on a match or a null key slot.
      int step = hash % 719 + 1 << 1;

      do {
        index += step;
        if (index >= 1442) {
          index -= 1442;
        }

        entry = table[index];
        if (entry == null) {
          return null;
        }
      } while(!key.equals(entry));

      return table[index + 1];
    }
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // Plural entries are stored as String[]; this returns the first form.
    return value instanceof String[] ? ((String[])value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        String marker = Messages_zh_CN.XmlUtilExa();
        this.idx = 0;

        // Starts on the first occupied key slot.
        while(this.idx < 1442 && table[this.idx] == null) {
          this.idx += 2;
          if (marker == null) {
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

        do {
          this.idx += 2;
        } while(this.idx < 1442 && table[this.idx] == null);

        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // Every count maps to plural form 0.
    return 0L;
  }

  public ResourceBundle getParent() {
    return parent;
  }

  private static char[] toCharBuffer(String text) {
    char[] chars = text.toCharArray();
    // A one-character string gets a single XOR with 23; an empty string throws
    // ArrayIndexOutOfBoundsException.
    if (chars.length < 2) {
      chars[0] = (char)(chars[0] ^ 23);
    }

    return chars;
  }

  private static String decodeString(int salt, char[] chars) {
    int length = chars.length;
    int pos = 0;

    while(length > pos) {
      int key;
      switch (pos % 7) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 27;
          break;
        case 2:
          key = 105;
          break;
        case 3:
          key = 98;
          break;
        case 4:
          key = 40;
          break;
        case 5:
          key = 8;
          break;
        default:
          key = 23;
          break;
      }
      // The key cycles every seven positions, combined with the salt, and overwrites the caller's
      // array in place.
      chars[pos] = (char)(chars[pos] ^ (salt ^ key));
      ++pos;
    }

    return (new String(chars)).intern();
  }
}
