/*
 * Predicate that decides whether a service's info meets a quality condition.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.ServiceModel

interface QualityRequirement {
    fun isSatisfied(service: ServiceModel.ServiceInfoOrBuilder): Boolean
}
