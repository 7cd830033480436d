/*
 * Fluent query describing the wanted service: a required class plus an optional name, address,
 * URI, tags and quality requirement. Each setter changes the pattern and returns it, so calls
 * chain, and fields change only through these setters. Instances come only from create, because
 * the constructor is private.
 */
package de.dorlaza.jiacvi.service

import kotlin.jvm.JvmStatic

class ServicePattern<T> private constructor(
    val clazz: Class<T>
) {
    var name: String? = null
        private set
    var address: String? = null
        private set
    var port: Int? = null
        private set
    var uri: String? = null
        private set
    var tags: Array<out String> = emptyArray()
        private set
    var req: QualityRequirement? = null
        private set

    fun name(name: String): ServicePattern<T> {
        this.name = name
        return this
    }
    fun address(address: String): ServicePattern<T> {
        this.address = address
        return this
    }
    fun uri(uri: String): ServicePattern<T> {
        this.uri = uri
        return this
    }
    fun tags(vararg tags: String): ServicePattern<T> {
        this.tags = tags
        return this
    }
    fun req(req: QualityRequirement): ServicePattern<T> {
        this.req = req
        return this
    }

    override fun toString(): String {
        // Tags are converted to a list so that their contents, rather than the array's identity,
        // appear in the text.
        return "ServicePattern(class=$clazz, name=$name, address=$address, port=$port, uri=$uri, tags=${tags.toList()}, req=$req)"
    }

    companion object {
        @JvmStatic
        fun <T> create(clazz: Class<T>) = ServicePattern<T>(clazz)
    }

}
