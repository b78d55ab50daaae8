/*
 * Maps keys by equals using two SparseArrays that share an int slot: keys holds each key under its
 * slot and values holds the value under the same slot. Lookups scan keys in order, so every
 * operation except size, clear and getValues takes time in proportion to the number of entries.
 */
package com.solbenix.androidutil;

import android.util.SparseArray;

public class SparseMap<K, V> {
  private SparseArray<K> keys = new SparseArray<>();
  private SparseArray<V> values = new SparseArray<>();
  /**
   * Slots are never reused. After three puts and a clear, the next new key still goes to slot 3.
   */
  private int nextKey = 0;

  public void clear() {
    this.keys.clear();
    this.values.clear();
  }

  public void put(K key, V value) {
    for (int i = 0; i < keys.size(); i++) {
      if (keys.valueAt(i).equals(key)) {
        // An existing key keeps its slot; only the value is replaced.
        values.put(keys.keyAt(i), value);
        return;
      }
    }

    keys.put(nextKey, key);
    values.put(nextKey, value);
    nextKey++;
  }

  public boolean containsKey(K key) {
    for (int i = 0; i < keys.size(); i++) {
      if (keys.valueAt(i).equals(key)) return true;
    }
    return false;
  }

  public int size() {
    return keys.size();
  }

  public V get(K key) {
    for (int i = 0; i < keys.size(); i++) {
      if (keys.valueAt(i).equals(key)) return values.get(keys.keyAt(i));
    }
    return null;
  }

  /**
   * Returns the live array, indexed by slot rather than by key.
   */
  public SparseArray<V> getValues() {
    return values;
  }

  public V remove(K key) {
    for (int i = 0; i < keys.size(); i++) {
      if (keys.valueAt(i).equals(key)) {
        int slot = keys.keyAt(i);
        V v = values.get(slot);
        keys.removeAt(i);
        values.remove(slot);
        return v;
      }
    }
    return null;
  }
}
