/*
 * Resolves a service pattern to usable services by gathering matches from the dependency-injection
 * container and from every provider, dropping those that fail the pattern's quality requirement,
 * and instantiating the remaining provider descriptions. Subclasses supply pattern creation, the
 * container lookup, the providers and the instantiators, while the selector from the system's
 * container picks one service from the resulting list. The reified find builds a pattern from its
 * optional arguments, findAll collects and filters candidates, and the other find hands that list
 * to the selector.
 */
package de.dorlaza.jiacvi

import de.dorlaza.jiacvi.dsl.ServiceDsl
import de.dorlaza.jiacvi.service.ComposedService
import de.dorlaza.jiacvi.service.NoMatchingServiceException
import de.dorlaza.jiacvi.service.QualityRequirement
import de.dorlaza.jiacvi.service.Service
import de.dorlaza.jiacvi.service.ServiceComposer
import de.dorlaza.jiacvi.service.ServiceInstantiator
import de.dorlaza.jiacvi.service.ServicePattern
import de.dorlaza.jiacvi.service.ServiceProvider
import de.dorlaza.jiacvi.service.ServiceSelector

import java.time.Duration

import kotlin.PublishedApi
import kotlin.reflect.KClass

import org.kodein.di.erased.instance
import org.kodein.di.erased.instanceOrNull

abstract class ServiceDirectory(private val options: ServiceDsl, protected val system: AgentSystem) {

    private val selector: ServiceSelector by system.di.instance()
    /**
     * Unlike selector, this resolves to null when the container has no composer bound.
     */
    private val composer: ServiceComposer? by system.di.instanceOrNull()

    /**
     * Read once at construction; when false, findAll never calls selectFromDI.
     */
    @PublishedApi
    internal val useDI = system.config.getBoolean("services.enableDI")

    //how long to wait for reselect
    protected val reselect: Duration = system.config.getDuration("services.reselect")

    @PublishedApi
    internal abstract fun <T: Any> newPattern(clazz: KClass<T>): ServicePattern<T>

    @PublishedApi
    internal abstract fun <T: Any> selectFromDI(pattern: ServicePattern<T>): List<Service<T>>

    abstract val provider: List<ServiceProvider>

    abstract val instantiators: List<ServiceInstantiator>


    /**
     * Each non-null argument narrows the new pattern, and tags apply only when at least one is
     * given, so find<Foo>(name = "x") sets only the name before delegating to find(pattern).
     */
    inline fun <reified T : Any> find(name: String? = null,
                                     address: String? = null,
                                     uri: String? = null,
                                     req: QualityRequirement? = null,
                                     vararg tags: String): Service<T> {
        return newPattern(T::class).apply {
            name?.let { this.name(name) }
            address?.let { this.address(address) }
            uri?.let { this.uri(uri) }
            req?.let { this.req(req) }
            if (tags.isNotEmpty())
                this.tags(*tags)
        }.let { find(it) }
    }

    fun <T : Any> find(pattern: ServicePattern<T>): Service<T> {
        return selector.select(findAll(pattern))
    }

    /**
     * Throws in three cases: nothing matches and no address is set, the requirement removes every
     * match, or no instantiator accepts the class; container services come before instantiated
     * ones in the result.
     */
    fun <T : Any> findAll(pattern: ServicePattern<T>): List<Service<T>> {
        //find all matching
        val services = mutableListOf<Service<T>>()

        if (useDI)
            services += selectFromDI(pattern)

        val info = mutableListOf<ServiceModel.ServiceInfoOrBuilder>()
        provider.forEach {
            info += it.match(pattern)
        }

        //no service information found
        if (services.isEmpty() && info.isEmpty() && pattern.address == null) {
            throw NoMatchingServiceException(pattern)
        }

        // filter for qos
        pattern.req?.let { req ->
            services.removeAll { !req.isSatisfied(it.info) }
            info.removeAll { !req.isSatisfied(it) }
        }

        // check if there is something left
        if (services.isEmpty() && info.isEmpty() && pattern.address == null) {
            // requirementFailed marks that matches existed but none met the requirement.
            throw NoMatchingServiceException(pattern, requirementFailed = true)
        }

        //must instantiate services from info
        if (info.isNotEmpty()) {
            //TODO select suitable instantiator more smart (now first one)
            val instantiator = instantiators.find { it.canInstantiate(pattern.clazz) }
            // Every remaining entry uses the first instantiator that accepts the class. If no
            // instantiator accepts it, the call throws with instantiationFailed.
            instantiator?.let {
                info.forEach {
                    services += instantiator.instantiate(pattern.clazz, it)
                }
            } ?: throw NoMatchingServiceException(pattern, instantiationFailed = true)
        }
        // use remote services from address
        else if (services.isEmpty() && pattern.address != null) {
            // Reached only when nothing matched at all but an address was given, so the service is
            // built from the pattern itself instead of from provider information.
            val instantiator = instantiators.find { it.canInstantiate(pattern.clazz) }
            instantiator?.let { services += instantiator.instantiate(pattern) }
                    ?: throw NoMatchingServiceException(pattern, instantiationFailed = true)
        }

        return services
    }

    fun <T : Any, R : Any> compose(input: Class<T>, output: Class<R>): Service<ComposedService<T, R>> {
        TODO()
    }

}
