package com.solbenix.androidutil;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list kept in comparator order as items are added. Only a negative comparison is taken as
 * "goes before", so a comparator that returns -1 or 0 is enough; items that compare equal keep
 * the order they were added in.
 */
public class SortedList<T> {
    public ArrayList<T> items = new ArrayList<>();
    private Comparator<T> comparator;

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    /** inserts item before the first item it goes before, or at the end */
    public void add(T item) {
        int i = 0;
        while (i < items.size() && comparator.compare(item, items.get(i)) >= 0)
            i++;
        items.add(i, item);
    }

    /** a new list with the first count entries of list, or all of them when there are fewer */
    public ArrayList<T> takeTop(ArrayList<T> list, int count) {
        return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
    }
}
