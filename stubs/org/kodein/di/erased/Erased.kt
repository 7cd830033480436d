/*
 * Stand-in for Kodein 5.3.0's `org.kodein.di.erased` module, which Maven Central does not serve.
 * It holds only the functions this project imports, each written on Kodein core's own calls with
 * erased type tokens (`TT(KClass)`): generic arguments are dropped, so a `KClass<*>` or `Queue<*>`
 * binding matches a lookup of any `KClass<X>` or `Queue<X>`.
 */
@file:Suppress("UNCHECKED_CAST")

package org.kodein.di.erased

import org.kodein.di.DKodein
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.KodeinContext
import org.kodein.di.KodeinProperty
import org.kodein.di.KodeinTrigger
import org.kodein.di.Multi2
import org.kodein.di.On
import org.kodein.di.TT
import org.kodein.di.TypeToken
import org.kodein.di.Instance
import org.kodein.di.InstanceOrNull
import org.kodein.di.bindings.BindingKodein
import org.kodein.di.bindings.Factory
import org.kodein.di.bindings.InstanceBinding
import org.kodein.di.bindings.NoArgBindingKodein
import org.kodein.di.bindings.Provider

@PublishedApi
internal inline fun <reified T : Any> erased(): TypeToken<T> = TT(T::class)

// Lookups through a KodeinAware, as property delegates

inline fun <reified T : Any> KodeinAware.instance(tag: Any? = null): KodeinProperty<T> =
    Instance(erased<T>(), tag)

inline fun <reified A : Any, reified T : Any> KodeinAware.instance(tag: Any? = null, arg: A): KodeinProperty<T> =
    Instance(erased<A>(), erased<T>(), tag) { arg }

inline fun <reified T : Any> KodeinAware.instanceOrNull(tag: Any? = null): KodeinProperty<T?> =
    InstanceOrNull(erased<T>(), tag)

/** A Kodein whose lookups run in the context of [context]. */
fun <C : Any> KodeinAware.on(context: C, trigger: KodeinTrigger? = kodeinTrigger): Kodein =
    On(KodeinContext(TT(context::class) as TypeToken<in C>, context), trigger)

// Direct lookups

inline fun <reified T : Any> DKodein.instance(tag: Any? = null): T = Instance(erased<T>(), tag)

inline fun <reified A : Any, reified T : Any> DKodein.instance(tag: Any? = null, arg: A): T =
    Instance(erased<A>(), erased<T>(), tag, arg)

inline fun <reified T : Any> DKodein.allInstances(tag: Any? = null): List<T> = AllInstances(erased<T>(), tag)

/** Two factory arguments, as a two-argument [factory] binding takes them. */
fun <A1, A2> M(a1: A1, a2: A2): Multi2<A1, A2> = Multi2(a1, a2, TT(Multi2::class) as TypeToken<Multi2<A1, A2>>)

// Bindings

inline fun <reified T : Any> Kodein.Builder.bind(tag: Any? = null, overrides: Boolean? = null): Kodein.Builder.TypeBinder<T> =
    Bind(erased<T>(), tag, overrides)

inline fun <reified T : Any> Kodein.Builder.instance(instance: T): InstanceBinding<T> = InstanceBinding(erased(), instance)

inline fun <C, reified T : Any> Kodein.BindBuilder<C>.provider(noinline creator: NoArgBindingKodein<C>.() -> T): Provider<C, T> =
    Provider(contextType, erased(), creator)

inline fun <C, reified A : Any, reified T : Any> Kodein.BindBuilder<C>.factory(noinline creator: BindingKodein<C>.(A) -> T): Factory<C, A, T> =
    Factory(contextType, erased(), erased(), creator)

inline fun <C, reified A1 : Any, reified A2 : Any, reified T : Any> Kodein.BindBuilder<C>.factory(
    noinline creator: BindingKodein<C>.(A1, A2) -> T
): Factory<C, Multi2<A1, A2>, T> =
    Factory(contextType, TT(Multi2::class) as TypeToken<Multi2<A1, A2>>, erased()) { creator(it.a1, it.a2) }
