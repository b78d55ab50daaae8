/*
 * Formats numbers, text and bytes as strings. Three join overloads put a separator between the
 * entries of a list, a collection or an int array. toHex writes two uppercase hex digits per byte,
 * and toIntArray unboxes a list of Integers.
 */
package com.solbenix.androidutil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StringUtils {

  /**
   * separator goes only between entries: join(", ", [1, 2, 3]) gives "1, 2, 3", and an empty list
   * gives "".
   */
  public static String join(String separator, ArrayList<? extends Number> entries) {
    StringBuilder stringBuilder = new StringBuilder();
    int i = 0;
    for (Number number : entries) {
      stringBuilder.append(number);
      // The post-increment compares the index before it counts this entry, so the separator
      // follows every entry but the last.
      if (i++ < entries.size() - 1) stringBuilder.append(separator);
    }

    return stringBuilder.toString();
  }

  public static String join(String separator, Collection<? extends CharSequence> entries) {
    StringBuilder stringBuilder = new StringBuilder();
    int size = entries.size();
    Iterator<? extends CharSequence> iterator = entries.iterator();
    // Loops by the size read up front and advances the iterator by hand; ["a", "b"] with ", "
    // gives "a, b".
    for (int i = 0; i < size; i++) {
      CharSequence charSequence = iterator.next();
      stringBuilder.append(charSequence);
      if (i < size - 1) stringBuilder.append(separator);
    }

    return stringBuilder.toString();
  }

  public static String join(String separator, int[] entries) {
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < entries.length; i++) {
      stringBuilder.append(entries[i] + "");
      if (i < entries.length - 1) stringBuilder.append(separator);
    }

    return stringBuilder.toString();
  }

  private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

  public static String toHex(byte[] bytes) {
    byte[] resultBytes = new byte[bytes.length * 2];
    for (int i = 0, j = 0; i < bytes.length; i++) {
      // Masking with 0xFF maps a negative byte into 0 to 255, so -1 becomes 255 and prints "FF",
      // high nibble first.
      int v = bytes[i] & 0xFF;
      resultBytes[j++] = HEX_DIGITS[v >>> 4];
      resultBytes[j++] = HEX_DIGITS[v & 0x0f];
    }
    // The digits are ASCII, so decoding them as UTF-8 gives the same characters.
    return new String(resultBytes, StandardCharsets.UTF_8);
  }

  public static int[] toIntArray(List<Integer> values) {
    int[] result = new int[values.size()];
    // Each element is unboxed, so a null entry throws NullPointerException.
    for (int i = 0; i < result.length; i++) result[i] = values.get(i);
    return result;
  }
}
