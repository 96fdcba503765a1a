/*
 * Static helpers: a check that treats null like empty, and a one-element list that, unlike
 * Collections.singletonList, can be added to later.
 */
package com.rallavex.tse.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** A mutable list of one element. */
    public static <T> List<T> singletonList(T element) {
        List<T> list = new ArrayList<>();
        list.add(element);
        return list;
    }
}
