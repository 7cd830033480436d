/*
 * Keeps a thread-shared index from each topic to its set of subscriptions, held as one immutable
 * persistent tree map. Readers use the current map as a snapshot. Writers build a new map and
 * install it by compare-and-swap, retrying from a fresh snapshot if another thread swapped first.
 * A topic key stays only while its set is non-empty.
 */
package de.dorlaza.jiacvi.communication

import org.agrona.UnsafeAccess.UNSAFE
import org.organicdesign.fp.collections.PersistentHashSet
import org.organicdesign.fp.collections.PersistentTreeMap

class DefaultSubscriptionMap : SubscriptionMap {
    @Volatile
    private var _content: PersistentTreeMap<String, PersistentHashSet<Subscribe>> = PersistentTreeMap.empty()

    private fun refs(): PersistentTreeMap<String, PersistentHashSet<Subscribe>> {
        return UNSAFE.getObjectVolatile(this, contentOffset) as PersistentTreeMap<String, PersistentHashSet<Subscribe>>
    }

    private fun swapRefs(old: PersistentTreeMap<String, PersistentHashSet<Subscribe>>, map: PersistentTreeMap<String, PersistentHashSet<Subscribe>>): Boolean {
        // Succeeds only if the field still holds the very map instance old; otherwise the caller
        // loops and retries.
        return UNSAFE.compareAndSwapObject(this, contentOffset, old, map)
    }

    override fun put(subscribe: Subscribe): Boolean {
        var created = false
        do {
            val r  = refs()
            // Reset on every attempt, because another thread may have added the topic between
            // attempts.
            created = false
            // Example: on an empty map, a subscription of ref a to t returns true and gives {t:
            // {a}}; ref b on t then returns false.
            val elem = if (r.containsKey(subscribe.topic)) {
                r.get(subscribe.topic)!!.put(subscribe)
            } else {
                created = true
                PersistentHashSet.empty<Subscribe>().put(subscribe)
            }
            val newMap = r.assoc(subscribe.topic, elem)
        } while (!swapRefs(r, newMap))
        return created
    }

    override fun remove(unsubscribe: Unsubscribe): List<String> {

        var removed: MutableList<String>
        var map: PersistentTreeMap<String, PersistentHashSet<Subscribe>>
        do {
            val r  = refs()
            // A fresh list per attempt keeps topics from a failed swap out of the result.
            removed = ArrayList()
            map = r
            if (unsubscribe.topic != null) {
                // Subscribe equality compares only ref and topic, so the null options still match
                // the stored entry.
                val cmp = Subscribe(unsubscribe.ref, unsubscribe.topic, null)
                for (key in r.keys) {
                    if (map.get(key)!!.contains(cmp)) {
                        map = map.assoc(key, map.get(key)!!.without(cmp))
                        if (map.get(key)!!.isEmpty()) {
                            map = map.without(key)
                            removed.add(key)
                        }
                    }
                }
            } else {
                // Example: with {t: {a}, u: {a, b}} and an unsubscribe of a with no topic, the
                // result is ["t"] and the map becomes {u: {b}}.
                for (key in  r.keys) {
                    var newRow = r.get(key)!!
                    for (subscribe in newRow) {
                        if (subscribe.ref == unsubscribe.ref) {
                            newRow = newRow.without(subscribe)
                        }
                    }
                    if (newRow.isEmpty()) {
                        removed.add(key)
                        map = map.without(key)
                    } else {
                        map = map.assoc(key, newRow)
                    }
                }
            }
        } while (!swapRefs(r, map))
        return removed
    }

    override fun topics(): Iterable<String> = refs().keys

    /**
     * Unknown topics give an empty list, never null.
     */
    override fun forTopic(topic: String): Iterable<Subscribe> = refs().get(topic) ?: emptyList()

    companion object {
        // Field offset of _content, looked up once and used by the Unsafe read and swap.
        private val contentOffset: Long = UNSAFE.objectFieldOffset(DefaultSubscriptionMap::class.java.getDeclaredField("_content"))
    }
}
