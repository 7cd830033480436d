/*
 * Chooses a single service from a list of candidate services.
 */
package de.dorlaza.jiacvi.service

interface ServiceSelector {
    fun <T> select(services: List<Service<T>>): Service<T>
}
