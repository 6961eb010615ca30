/*
 * Wraps an array as a fixed-size list backed by that array.
 */
package com.weltania.file;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

  public static <T> List<T> asList(final T[] a) {
    return Arrays.asList(a);
  }

}
