/*
 * Stand-in for the support library's LruCache, which mixpanel-android 5.4.5 uses for its image
 * cache and which no registry here serves. The framework's LruCache has the same members.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
