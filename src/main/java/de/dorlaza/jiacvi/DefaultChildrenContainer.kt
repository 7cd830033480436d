/*
 * Tracks an agent's children in an immutable sorted map from ref to ChildStats, held in a volatile
 * field that is read and swapped through UNSAFE at contentOffset. Each change loops: read the
 * current map, build a new one, compare-and-swap, and retry if another thread swapped first. A
 * separate concurrent map indexes refs by name and uid. Name lookups and all return only children
 * whose stats are marked ready. A child must be reserved before update or stats, or they throw.
 */
package de.dorlaza.jiacvi

import java.util.concurrent.ConcurrentHashMap

import org.agrona.UnsafeAccess.UNSAFE
import org.organicdesign.fp.collections.PersistentTreeMap

/**
 * Container for the children of an agent. This class is thread-safe.
 */
internal class DefaultChildrenContainer : ChildrenContainer {

    @Volatile
    private var _content: PersistentTreeMap<LocalAgentRef<*>, ChildStats> = PersistentTreeMap.empty()

    /**
     * Volatile read through the field offset, so each loop iteration starts from the latest
     * published map.
     */
    private fun refs(): PersistentTreeMap<LocalAgentRef<*>, ChildStats> =
        UNSAFE.getObjectVolatile(this, contentOffset) as PersistentTreeMap<LocalAgentRef<*>, ChildStats>

    private fun swapChildrenRefs(
        old: PersistentTreeMap<LocalAgentRef<*>, ChildStats>,
        new: PersistentTreeMap<LocalAgentRef<*>, ChildStats>
    ): Boolean {
        // Returns false when another thread replaced the map after old was read; callers then
        // retry with a fresh snapshot.
        return UNSAFE.compareAndSwapObject(this, contentOffset, old, new)
    }

    /**
     * Keyed by path name and uid; getByName reads it, so get with an '@' path also goes through
     * it.
     */
    private val ids: ConcurrentHashMap<Pair<String, String?>, LocalAgentRef<*>> = ConcurrentHashMap()

    override fun reserve(child: LocalAgentRef<*>) {
        do {
            val r = refs()
            if (r.containsKey(child)) throw IllegalArgumentException("Agent with the same identity '${child.path}' exists already.")
            ids[Pair(child.path.name, child.path.uid)] = child
            // New children start with stats (false, false), so all, get and getByName skip them
            // until update sets ready.
            val newChildren = r.assoc(child, ChildStats(false, false))
        } while (!swapChildrenRefs(r, newChildren))
    }

    override fun remove(child: LocalAgentRef<*>) {
        do {
            ids.remove(child.path.name to child.path.uid)
            val oldChildren = refs()
            val newChildren = oldChildren.without(child)
        } while (!swapChildrenRefs(oldChildren,newChildren))
    }

    override fun update(child: LocalAgentRef<*>, stats: ChildStats) {
        do {
            val r = refs()
            if (!r.containsKey(child)) throw IllegalStateException("Child does not exists.")
            val newChildren = r.assoc(child, stats)
        } while (!swapChildrenRefs(r,newChildren))
    }

    /**
     * Return child from path, either by name or full path
     * @return candidates for the child
     */
    override fun get(path: String): Iterable<LocalAgentRef<*>> =
        if (path.contains("@")) {
            // For example "alice@42" gives i 5, name "alice" and uid "42"; only the first '@'
            // splits the path.
            val i = path.indexOf("@")
            val name = path.substring(0, i)
            val uid = path.substring(i + 1, path.length)
            getByName(name, uid)?.let { listOf(it) } ?: emptyList()
        } else {
            refs().filter { it.value.ready && it.key.path.name == path }.map { it.key }
        }

    override fun stats(child: LocalAgentRef<*>): ChildStats {
        return refs()[child] ?: throw IllegalStateException("Child does not exist.")
    }

    override fun getByName(name: String, uid: String): LocalAgentRef<*>? {
        val child = ids[name to uid]

        if (child != null) {
            // A ref still indexed in ids but no longer in the map yields null.
            return refs()[child]?.let {
                if (it.ready) child else null
            }
        }
        return null
    }


    override fun all(): Iterable<LocalAgentRef<*>> = refs().filter { it.value.ready }.map { it.key }

    override fun supervised(): Iterable<LocalAgentRef<*>> = refs().filter { it.value.supervised }.map { it.key }

    override fun size(): Int = refs().size

    companion object {
        /**
         * Resolved once from the declared field name, so renaming _content breaks every read and
         * swap.
         */
        private val contentOffset: Long =
            UNSAFE.objectFieldOffset(DefaultChildrenContainer::class.java.getDeclaredField("_content"))
    }

}
