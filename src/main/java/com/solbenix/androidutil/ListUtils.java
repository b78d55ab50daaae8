package com.solbenix.androidutil;

import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Objects;

public class ListUtils {

    /**
     * Index (not key) of the first value equal to value, or -1. Values are compared with equals,
     * so boxed numbers match by value.
     */
    public static <T> int indexOfValue(SparseArray<T> array, T value) {
        for (int i = 0; i < array.size(); i++) {
            if (Objects.equals(array.valueAt(i), value))
                return i;
        }
        return -1;
    }

    /** key of the first value equal to value, or -1 */
    public static int keyOfValue(SparseArray<String> array, String value) {
        int index = indexOfValue(array, value);
        return index < 0 ? -1 : array.keyAt(index);
    }

    /** the values in index order */
    public static <T> ArrayList<T> toArrayList(SparseArray<T> array) {
        ArrayList<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    /** (key, value) pairs in index order */
    public static <T> ArrayList<Pair<Integer, T>> toPairList(SparseArray<T> array) {
        ArrayList<Pair<Integer, T>> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(new Pair<>(array.keyAt(i), array.valueAt(i)));
        }
        return list;
    }

    /** position of the first pair whose first is key, or -1 */
    public static <T> int indexOfPairKey(ArrayList<Pair<Integer, T>> list, int key) {
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).first, key))
                return i;
        }
        return -1;
    }
}
