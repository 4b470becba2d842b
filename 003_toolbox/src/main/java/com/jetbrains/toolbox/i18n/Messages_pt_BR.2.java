package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_pt_BR extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;
  public static final String[] get_msgid_plural_table() {
          return new String[] {
            strings[639],
            strings[55],
            strings[511],
            strings[11],
            strings[295],
            strings[566],
            strings[474],
            strings[622],
            strings[548],
          };
        }
        
                public Object lookup(final String key) {
                  // Clearing the sign bit keeps the remainders below non-negative, so both the
                  // slot and the step stay in range.
                  int hash_val = key.hashCode() & 0x7fffffff;
                  // The table holds 721 key/value pairs, key at the even index and value right
                  // after it; a hash of 1000 starts at slot 279, index 558.
                  int idx = (hash_val % 721) << 1;
                  {
                    Object found = table[idx];
                    if (found == null)
                      return null;
                    if (key.equals(found)) // quick check
                      return table[idx + 1];
                  }
                  // The probe step is even, from 2 to 1438, so it always lands on a key index; a
                  // hash of 1000 steps by 564.
                  int r = ((hash_val % 719) + 1) << 1;
                  for (;;) {
                    idx += r;
                    if (idx >= 1442)
                      idx -= 1442;
                    Object found = table[idx];
                    if (found == null)
                      return null;
                    if (key.equals(found))
                      return table[idx + 1];
                  }
                }
        
                public Object handleGetObject(final String key) throws MissingResourceException {
                  Object found = lookup(key);
                  // Plural entries are stored as String arrays, and plain lookup returns their
                  // first form.
                  if (found instanceof String[]) {
                    return ((String[])found)[0];
                  } else {
                    return found;
                  }
                }
        
                public Enumeration getKeys() {
                  return new Enumeration<Object>() {
                    private int idx = 0;
                    {
                      String guard = Messages_zh_CN.loopGuard();
                      while (idx < 1442 && table[idx] == null) {
                        idx += 2;
                        if (guard == null)
                          break;
                      }
                    }
        
                    public boolean hasMoreElements() {
                      return (idx < 1442);
                    }
        
                    public Object nextElement() {
                      Object key = table[idx];
                      do idx += 2; while (idx < 1442 && table[idx] == null);
                      return key;
                    }
                  };
                }
        
                public ResourceBundle getParent() {
                  return parent;
                }

                /**
                 * Gives the plural form index: 1 yields 0, and any other count, 0 included, yields
                 * 1.
                 */
                public static long pluralEval(long arg) {
                  return arg != 1 ? 1 : 0;
                }

                private static char[] toChars(String str) {
                  char[] chars = str.toCharArray();
                  if (chars.length < 2) chars[0] ^= 0x56;
                  return chars;
                }

                // XOR-decodes the characters in place with the delta and a 7-value repeating key
                private static String decodeString(int delta, char[] A) {
                  for (int i = A.length; i > 0; i--) A[i - 1] ^= delta ^ switch((i - 1) % 7) {
                    case 0 -> 0x3E;
                    case 1 -> 0x15;
                    case 2 -> 0x18;
                    case 3 -> 0x09;
                    case 4 -> 0x1A;
                    case 5 -> 0x05;
                    default -> 0x56;
                  };
                  // Interning makes equal decoded strings share one instance.
                  return new String(A).intern();
                }
        
              }
