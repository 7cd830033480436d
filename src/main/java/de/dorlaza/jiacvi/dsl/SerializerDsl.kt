/*
 * Collects serializer names keyed by type name, each paired with an is-check for that type, and
 * returns them in the order each type was first bound.
 */
package de.dorlaza.jiacvi.dsl

@AgentSystemMarker
class SerializerDsl {

    val bindings = mutableMapOf<String, Pair<String, (Any) -> Boolean>>()
    val order = mutableMapOf<String, Int>()
    @PublishedApi
    internal var i = 0

    /**
     * Bind a certain serialization provider [serializer] ([PlatformSerialization]) to a type [T]
     */
    inline fun <reified T> bind(serializer: String) {
        val check = { o: Any -> o is T }
        T::class.toString().apply {
            bindings[this] = serializer to check
            // Binding a type again replaces its serializer but keeps its original position.
            if (!order.containsKey(this)) {
                order[this] = i
                i ++
            }
        }
    }

    /**
     * Yields the serializer-and-check pairs sorted by each type's first-binding index.
     */
    fun get() = bindings
        .toList()
        .sortedWith(Comparator { a, b -> compareValues(order[a.first], order[b.first]) })
        .map { it.second }
}
