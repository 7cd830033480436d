/*
 * Creates services for supported classes, either from a class with its info or from a pattern.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.ServiceModel

interface ServiceInstantiator {

    fun canInstantiate(clazz: Class<*>): Boolean

    fun <T> instantiate(clazz: Class<T>, info: ServiceModel.ServiceInfoOrBuilder): Service<T>

    fun <T> instantiate(pattern: ServicePattern<T>): Service<T>

}
