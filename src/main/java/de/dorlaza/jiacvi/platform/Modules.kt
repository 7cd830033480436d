/*
 * Sets up the Kodein container for the platform's core types: loggers, queues, mailboxes,
 * dispatchers, schedulers, service directories and serializers. Factory bindings take an argument
 * at lookup, providers build a new object on each request, and instance bindings share one object.
 * Serializers are bound under their names, which the serializer block at the end uses to map
 * built-in types. AgentSystem is resolved from the container but is not bound here, so the caller
 * must supply it.
 */
package de.dorlaza.jiacvi.platform

import com.google.protobuf.Message
import com.typesafe.config.Config
import de.dorlaza.jiacvi.Agent
import de.dorlaza.jiacvi.AgentSystem
import de.dorlaza.jiacvi.ChildrenContainer
import de.dorlaza.jiacvi.DefaultChildrenContainer
import de.dorlaza.jiacvi.ServiceDirectory
import de.dorlaza.jiacvi.communication.DefaultSubscriptionMap
import de.dorlaza.jiacvi.communication.SubscriptionMap
import de.dorlaza.jiacvi.dispatch.DefaultDispatcher
import de.dorlaza.jiacvi.dispatch.DefaultMailbox
import de.dorlaza.jiacvi.dispatch.Dispatcher
import de.dorlaza.jiacvi.dispatch.LightArrayRevolverScheduler
import de.dorlaza.jiacvi.dispatch.Mailbox
import de.dorlaza.jiacvi.dispatch.Scheduler
import de.dorlaza.jiacvi.dsl.SerializerDsl
import de.dorlaza.jiacvi.dsl.ServiceDsl
import de.dorlaza.jiacvi.serialization.DefaultMessageSerializer
import de.dorlaza.jiacvi.serialization.IntegerSerializer
import de.dorlaza.jiacvi.serialization.MessageSerializer
import de.dorlaza.jiacvi.serialization.ProtobufSerializer
import de.dorlaza.jiacvi.serialization.Serializer
import de.dorlaza.jiacvi.serialization.StringSerializer
import de.dorlaza.jiacvi.service.DefaultServiceDirectory
import org.agrona.concurrent.ManyToOneConcurrentLinkedQueue
import org.kodein.di.Kodein
import org.kodein.di.erased.bind
import org.kodein.di.erased.factory
import org.kodein.di.erased.instance
import org.kodein.di.erased.provider
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Queue
import kotlin.reflect.KClass

fun platformModules() = Kodein {
    // Each lookup passes a KClass and gets a logger named after that class.
    bind<Logger>() with factory { kls: KClass<*> -> LoggerFactory.getLogger(kls.java) }
    // Being a provider, each lookup gets a fresh queue, so a mailbox gets two separate queues.
    bind<Queue<*>>("MPSC") with provider { ManyToOneConcurrentLinkedQueue<Any>() }

    // Types
    bind<Mailbox>() with factory { agent: Agent -> DefaultMailbox(agent, instance("MPSC"), instance("MPSC")) }
    bind<ChildrenContainer>() with provider { DefaultChildrenContainer() }
    bind<SubscriptionMap>() with provider { DefaultSubscriptionMap() }
    bind<Dispatcher>() with factory { config: Config -> DefaultDispatcher(config) }
    // The dispatcher is passed in by the caller rather than resolved from the container.
    bind<Scheduler>() with factory { config: Config, dispatcher: Dispatcher ->
        LightArrayRevolverScheduler(config, dispatcher)
    }
    // AgentSystem is resolved when the directory is built, so it must be bound by then.
    bind<ServiceDirectory>() with factory { dsl: ServiceDsl -> DefaultServiceDirectory(dsl, instance<AgentSystem>()) }

    // Serializer
    bind<Serializer>(StringSerializer.name) with instance(StringSerializer)
    bind<Serializer>(IntegerSerializer.name) with instance(IntegerSerializer)
    // A new serializer is built on every lookup by name, unlike the shared String and Int objects.
    bind<Serializer>(MessageSerializer.name) with provider { DefaultMessageSerializer(instance<AgentSystem>()) }
    bind<Serializer>(ProtobufSerializer.name) with provider { ProtobufSerializer() }
}

// serializer bindings for the platform's built-in types
fun platformSerialization(): (SerializerDsl.() -> Unit) = {
    bind<String>(StringSerializer.name)
    bind<Int>(IntegerSerializer.name)
    bind<Long>(IntegerSerializer.name)
    bind<Unit>(IntegerSerializer.name)

    bind<Message>(ProtobufSerializer.name)
}
