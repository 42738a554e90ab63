package com.galvitor.baseutils.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries read as absent once they are older than the expiry given in seconds.
 */
public class TTLCache<K, V> {

  private final long expiryMillis;
  private final Map<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();

  private static class Entry<V> {
    final V value;
    final long expiresAt;

    Entry(V value, long expiresAt) {
      this.value = value;
      this.expiresAt = expiresAt;
    }
  }

  public TTLCache(int expirySeconds) {
    this.expiryMillis = expirySeconds * 1000L;
  }

  public V get(K key) {
    Entry<V> entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    if (System.currentTimeMillis() >= entry.expiresAt) {
      entries.remove(key, entry);
      return null;
    }
    return entry.value;
  }

  public void put(K key, V value) {
    entries.put(key, new Entry<V>(value, System.currentTimeMillis() + expiryMillis));
  }

  public V getOrDefault(K key, V defaultValue) {
    V value = get(key);
    return value != null ? value : defaultValue;
  }
}
