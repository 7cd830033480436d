package de.dorlaza.jiacvi

import kotlin.reflect.KProperty
import org.kodein.di.LazyDelegate

/**
 * Delegate that computes its value with [get] on first access.
 */
class LazyProperty<V>(private val get: () -> V) : LazyDelegate<V> {
    override fun provideDelegate(receiver: Any?, prop: KProperty<Any?>): Lazy<V> = lazy(get)
}
