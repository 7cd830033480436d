/*
 * Picks one candidate service uniformly at random. For an empty list, nextInt throws.
 */
package de.dorlaza.jiacvi.service

import kotlin.random.Random

object RandomServiceSelector : ServiceSelector {
    override fun <T> select(services: List<Service<T>>): Service<T> =
        if (services.size == 1) services[0]
        else services[Random.nextInt(services.size)]
}
