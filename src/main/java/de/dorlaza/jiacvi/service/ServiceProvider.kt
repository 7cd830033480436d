/*
 * Finds info entries for the services that match a given pattern.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.ServiceModel

interface ServiceProvider {
    fun <T> match(pattern: ServicePattern<T>): List<ServiceModel.ServiceInfoOrBuilder>
}
