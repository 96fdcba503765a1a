/*
 * Stream shortcuts that map a collection to a list, index it by key, or group it by key; each
 * throws on a null collection.
 */
package com.rallavex.tse.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static <T, R> List<R> toList(Collection<T> collection, Function<T, R> mapper) {
        return collection.stream().map(mapper).collect(Collectors.toList());
    }

    public static <K, T> Map<K, T> toMap(Collection<T> collection, Function<T, K> keyMapper) {
        // On duplicate keys the element met first is kept, so keys a, b, a keep the first a; a
        // null element throws.
        return collection.stream().collect(Collectors.toMap(keyMapper, Function.identity(), (a, b) -> a));
    }

    public static <K, T> Map<K, List<T>> groupingByMap(Collection<T> collection, Function<T, K> keyMapper) {
        // Each group's list keeps encounter order; a key mapper returning null throws.
        return collection.stream().collect(Collectors.groupingBy(keyMapper));
    }
}
