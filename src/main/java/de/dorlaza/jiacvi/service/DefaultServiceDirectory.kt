/*
 * Resolves services for a pattern from the agent system's Kodein container and wraps each match as
 * a Service. Providers and instantiators are collected once, at construction, from all untagged
 * bindings. Selection first gathers the tags to query, then fetches every instance bound under
 * each tag.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.ServiceDirectory
import de.dorlaza.jiacvi.ServiceModel
import de.dorlaza.jiacvi.dsl.ServiceDsl
import org.kodein.di.TT
import org.kodein.di.direct
import org.kodein.di.erased.allInstances
import kotlin.reflect.KClass

class DefaultServiceDirectory(options: ServiceDsl, system: AgentSystem) : ServiceDirectory(options, system) {
    override val provider: List<ServiceProvider> = system.di.direct.allInstances(tag = null)
    override val instantiators: List<ServiceInstantiator> = system.di.direct.allInstances(tag = null)

    override fun <T : Any> newPattern(clazz: KClass<T>): ServicePattern<T> =
        ServicePattern.create(clazz.java)

    override fun <T : Any> selectFromDI(pattern: ServicePattern<T>): List<Service<T>> {
        val tt = TT(pattern.clazz)

        val tags = mutableListOf<Any?>()

        // without a name, every tag bound to the type is queried, the untagged binding's null too
        if (pattern.name == null) {
            system.di.container.tree.bindings.forEach { if (it.key.type == tt) tags += it.key.tag }
        } else
            tags += pattern.name

        // Each tag can yield several instances, and all of them are flattened into one list; when
        // no binding matches, the result is empty.
        val instances = tags.flatMap {
            if (pattern.address == null)
                system.di.direct.AllInstances<T>(tt, it)
            else
                system.di.direct.AllInstances(TT(String::class), tt, it, pattern.address!!)
        }

        return instances.map {
            // Each service gets a fresh, empty info builder and the directory's reselect interval,
            // converted to milliseconds.
            Service(ServiceModel.ServiceInfo.newBuilder(), it, pattern, this, reselect.toMillis())
        }
    }


}
