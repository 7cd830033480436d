/*
 * Resolves serializers from the Kodein container by their name tags. At construction it reads the
 * "mapping" config section into namespace-to-serializer-name pairs and takes the ordered name and
 * predicate bindings from the builder. It then fetches each bound serializer once so that its
 * identifier can be indexed. Afterwards an object is matched to a serializer name by the first
 * predicate that accepts it, a namespace falls back to the "*" entry, and an id maps back to a
 * name. init hands a serializer its own config section and turns on manifests where the serializer
 * asks for them.
 */
package de.dorlaza.jiacvi.serialization

import com.typesafe.config.Config
import de.dorlaza.jiacvi.RootAgentPath
import de.dorlaza.jiacvi.dsl.SerializerDsl
import de.dorlaza.jiacvi.platform.emptyConfig
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.direct
import org.kodein.di.erased.instance
import org.slf4j.Logger

/**
 * Provider which acts as a central piece for serializing within JIAC VI.
 */
class SerializationProvider(override val kodein: Kodein, private val config: Config, private val builder: SerializerDsl) : KodeinAware {

    val log: Logger by instance(arg = this::class)

    /**
     * Mappings loaded from configuration.
     */
    private val mapping = mutableMapOf<String, String>()

    /**
     * Mappings of serializer ids against names
     */
    private val ids = mutableMapOf<Int, String>()

    /**
     * Mappings loaded from builder.
     */
    private var bindings: List<Pair<String, (Any) -> Boolean>>

    init {
        val conf = config.getConfig("mapping")

        for ((key, value) in conf.entrySet()) {
            // Keys holding special characters are quoted in the config, so the quotes are
            // stripped; a key written as "*" is stored as *.
            val k = key.trim('\"')
            mapping[k] = conf.getString(key)
        }

        // Without a "*" entry, any namespace missing from the mapping makes
        // findSerializerForNamespace throw on its null assertion; here it is only logged.
        if (!mapping.containsKey("*")) {
            log.warn("No default mapping with '*' found.")
        }

        if (log.isDebugEnabled) {
            var sb = StringBuilder("Defined namespaces\n")
            mapping.forEach {
                sb.append("\t\t")
                    .append(it.key)
                    .append(" : ")
                    .append(it.value)
                    .append("\n")
            }
            log.debug(sb.toString())

            sb = StringBuilder("Loaded class mapping\n")
            // sort for better readability
            val sorted = builder.bindings.entries.sortedWith(compareBy {
                builder.order[it.key]
            })
            sorted.forEach {
                sb.append("\t\t")
                    .append(it.key)
                    .append(" : ")
                    .append(it.value.first)
                    .append("\n")
            }
            log.debug(sb.toString())
        }
        // fetch all defined serializers to warm up
        bindings = builder.get()
        // Several bindings may share one serializer name, so the set makes each name resolve only
        // once. If two serializers report the same identifier, the first name seen keeps the id
        // and later ones are only logged.
        val checked = mutableSetOf<String>()
        for ((name, _) in bindings) {
            if (!checked.contains(name)) {
                // just fetch serializer
                val instance = direct.instance<Serializer>(name)
                // check if id even exists
                val id = instance.identifier
                if (!ids.containsKey(id)) {
                    ids[id] = name
                } else {
                    log.warn("Multiple serializers with same id {} : {}", id, name)
                }
                checked.add(name)

            }
        }
    }

    fun findSerializer(name: String): Serializer {
        return direct.instance(tag = name)
    }

    fun findSerializerForNamespace(name: String? = null): Serializer {
        val ret = name ?: "*"
        // With mapping {"*": "protobuf"}, both a null name and an unmapped namespace resolve
        // through "*" to the serializer tagged protobuf.
        val fnd = if (mapping.contains(ret)) {
            ret
        } else {
            "*"
        }
        return findSerializer(mapping[fnd]!!)
    }

    fun findSerializerFor(obj: Any): String {
        // Predicates are tried in the builder's order, so the first one returning true wins even
        // when later ones would also match.
        bindings.forEach { (name, check) ->
            if (check(obj)) {
                return name
            }
        }
        throw IllegalStateException("No serializer found for ${obj::class}")
    }

    fun findSerializerForId(serializerId: Int): String {
        if (!ids.containsKey(serializerId)) {
            throw IllegalStateException("No serializer registered with id $serializerId")
        } else {
            return ids[serializerId]!!
        }
    }

    fun init(ser: Serializer, root: RootAgentPath?): Serializer {
        // check for specific config
        val config = if (config.hasPath(ser.name)) {
            config.getConfig(ser.name)
        } else {
            emptyConfig()
        }
        // init serializer
        ser.init(config, root)
        // check if we want a manifest
        if ((ser is ManifestSerializer) && ser.needsManifest) {
            ser.includeManifest = true
        }
        return ser
    }
}
