/*
 * Tests the service directory. Greeter implementations bound in Kodein are found by type, by
 * binding name, by an address passed to a factory binding, and under a QualityRequirement. Agents
 * get a bound service through the serviceInstance and service delegates. A custom ServiceProvider
 * supplies service infos, and a ServiceInstantiator turns them into Service objects; a type no
 * instantiator accepts fails with NoMatchingServiceException.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.ServiceModel
import de.dorlaza.jiacvi.dsl.agentSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kodein.di.erased.bind
import org.kodein.di.erased.factory
import org.kodein.di.erased.instance

interface Greeter {
    fun greet(): String
}

class Polite(private val to: String = "you") : Greeter {
    override fun greet() = "Good day to $to"
}

class Brief : Greeter {
    override fun greet() = "Hi"
}

class Greeting : Agent() {
    /**
     * serviceInstance yields the implementation itself, while service yields the Service wrapper
     * whose ref holds it.
     */
    val greeter: Greeter by serviceInstance(name = "brief")
    val service: Service<Greeter> by service(name = "polite")
}

class ServiceDirectoryTest {

    @Test
    fun `services bound in DI are found by type, name, address and quality`() {
        val agent = Greeting()
        var configured = false
        val system = agentSystem("services") {
            modules {
                bind<Greeter>("polite") with instance(Polite())
                bind<Greeter>("brief") with instance(Brief())
                bind<Greeter>() with instance(Polite("all"))
                // A factory binding: the address given to find becomes the greeting's target.
                bind<Greeter>("remote") with factory { address: String -> Polite(address) }
            }
            // The services block runs while the system is built, which sets configured.
            services { configured = true }
            agents { add(agent) }
        }.start()
        val services = system.services
        assertTrue(configured)

        assertEquals("Good day to you", services.find<Greeter>(name = "polite").ref.greet())
        assertEquals("Hi", services.find<Greeter>(name = "brief").ref.greet())
        assertEquals(listOf("Good day to all", "Good day to you", "Hi"),
            services.findAll(ServicePattern.create(Greeter::class.java)).map { it.ref.greet() }.sorted())
        // Without a name, any of the three instances may be returned.
        assertTrue(services.find<Greeter>().ref.greet() in setOf("Hi", "Good day to you", "Good day to all"))
        assertEquals("Good day to there", services.find<Greeter>(name = "remote", address = "there").ref.greet())
        assertEquals("Hi", agent.greeter.greet())
        assertEquals("Good day to you", agent.service.ref.greet())

        val never = object : QualityRequirement {
            override fun isSatisfied(service: ServiceModel.ServiceInfoOrBuilder) = false
        }
        // A requirement that is never met gives NoMatchingServiceException with requirementFailed
        // set.
        val unmet = assertThrows(NoMatchingServiceException::class.java) { services.find<Greeter>(req = never) }
        assertTrue(unmet.requirementFailed)
        assertTrue(unmet.message!!.contains("Requirement failed"))
        // No Runnable is bound, so this lookup also fails.
        assertThrows(NoMatchingServiceException::class.java) { services.find<Runnable>() }
        system.terminate()
    }

    @Test
    fun `service infos of bound providers are instantiated by the first fitting instantiator`() {
        // The instantiator refers to system.services, so system must be declared first and
        // assigned after start.
        lateinit var system: AgentSystem
        val provider = object : ServiceProvider {
            // Returns the default ServiceInfo for any pattern, even Runnable.
            override fun <T> match(pattern: ServicePattern<T>) = listOf(ServiceModel.ServiceInfo.getDefaultInstance())
        }
        val instantiator = object : ServiceInstantiator {
            override fun canInstantiate(clazz: Class<*>) = clazz == Greeter::class.java
            override fun <T> instantiate(clazz: Class<T>, info: ServiceModel.ServiceInfoOrBuilder) =
                Service(info, clazz.cast(Brief()), ServicePattern.create(clazz), system.services, 0)
            override fun <T> instantiate(pattern: ServicePattern<T>) = error("not by address")
        }
        system = agentSystem("providers") {
            modules {
                bind<ServiceProvider>() with instance(provider)
                bind<ServiceInstantiator>() with instance(instantiator)
            }
        }.start()
        assertEquals("Hi", system.services.find<Greeter>().ref.greet())
        // The provider matches Runnable, but no instantiator accepts it, hence "Instantiation not
        // found".
        val failed = assertThrows(NoMatchingServiceException::class.java) { system.services.find<Runnable>() }
        assertTrue(failed.message!!.contains("Instantiation not found"))
        system.terminate()
    }
}
