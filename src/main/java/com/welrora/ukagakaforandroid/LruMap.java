/*
 * A LinkedHashMap in access order that drops its least-recently-used entry whenever a put grows it
 * past the fixed capacity.
 */
package com.welrora.ukagakaforandroid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRUキャッシュ機能付き、全メソッドがLinkedHashMapと互換のクラス
 * サイズ制限を超えると最も使われていないものから自動で削除する
 */
public class LruMap extends LinkedHashMap {
    private final int capacity;

    public LruMap(int capacity) {
        // Sizing the table at capacity / 0.75, rounded up, plus one avoids a rehash before
        // capacity is reached; capacity 3 gives 5. The true flag makes get refresh an entry's
        // recency.
        super((int)Math.ceil(capacity / 0.75f) + 1, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each insert; with capacity 0, every newly put entry is removed at once.
        return size() > capacity;
    }
}
