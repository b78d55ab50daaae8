package com.solbenix.androidutil;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Merges lists that are each already in comparator order into one list in that order. Only a
 * negative comparison is taken as "goes before", so a comparator that returns -1 or 0 is enough.
 * On a tie the item merged earlier comes first, and each list keeps its own order.
 */
public class SortedListMerger<T> {
    public ArrayList<T> items = new ArrayList<>();
    private Comparator<T> comparator;

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    /** merges list, which must be in comparator order, into items */
    public void add(ArrayList<T> list) {
        ArrayList<T> merged = new ArrayList<>(items.size() + list.size());
        int i = 0, j = 0;
        while (i < items.size() && j < list.size()) {
            if (comparator.compare(list.get(j), items.get(i)) < 0)
                merged.add(list.get(j++));
            else
                merged.add(items.get(i++));
        }
        while (i < items.size())
            merged.add(items.get(i++));
        while (j < list.size())
            merged.add(list.get(j++));
        items.clear();
        items.addAll(merged);
    }

    /**
     * A new list with the first count entries of list. A count of 0 or below means no limit, as
     * in TransaksiModel.QueryFilter.limit.
     */
    public ArrayList<T> take(ArrayList<T> list, int count) {
        if (count <= 0 || count >= list.size())
            return new ArrayList<>(list);
        return new ArrayList<>(list.subList(0, count));
    }
}
