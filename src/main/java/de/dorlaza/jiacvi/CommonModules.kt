/*
 * Builds the Kodein bindings shared by every platform. Providers hand out a new object on each
 * lookup, and instances hand out one shared object.
 */
package de.dorlaza.jiacvi

import com.typesafe.config.Config
import de.dorlaza.jiacvi.dsl.SerializerDsl
import de.dorlaza.jiacvi.platform.ofMillis
import de.dorlaza.jiacvi.serialization.ByteArraySerializer
import de.dorlaza.jiacvi.serialization.SerializationProvider
import de.dorlaza.jiacvi.serialization.Serializer
import de.dorlaza.jiacvi.service.RandomServiceSelector
import de.dorlaza.jiacvi.service.ServiceSelector
import org.kodein.di.Kodein
import org.kodein.di.erased.bind
import org.kodein.di.erased.factory
import org.kodein.di.erased.instance
import org.kodein.di.erased.provider

/**
 * Bindings every agent system needs on all platforms.
 */
fun commonModules() = Kodein {
    bind<AgentRefProvider>() with provider { AgentRefProvider(instance()) }
    // Each lookup passes its own Config and SerializerDsl, so every call builds a fresh provider.
    bind<SerializationProvider>() with factory { config: Config, dsl: SerializerDsl -> SerializationProvider(kodein, config, dsl) }
    bind<SupervisorStrategy>() with provider {
        // Retries without limit (-1). The wait starts at 500 ms and doubles per restart up to a 60
        // s cap, plus up to 10% random extra. For example, restart 3 waits 4000 to 4400 ms, and
        // 500 << 7 = 64000 is capped to 60000.
        BackoffStrategy(kodein, SupervisorStrategy.defaultDecider, -1, ofMillis(500L), ofMillis(60000L), 0.1)
    }
    bind<ServiceSelector>() with instance(RandomServiceSelector)
    // The name tag lets lookups select a serializer by its name.
    bind<Serializer>(ByteArraySerializer.name) with instance(ByteArraySerializer)
}
