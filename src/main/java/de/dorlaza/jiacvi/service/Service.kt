/*
 * Wraps a matched service's info, callable reference and source pattern. Info, reference and
 * reachability can be read from outside but only written inside the class.
 */
package de.dorlaza.jiacvi.service

import de.dorlaza.jiacvi.ServiceDirectory
import de.dorlaza.jiacvi.ServiceModel

class Service<T>(
    info: ServiceModel.ServiceInfoOrBuilder,
    ref: T,
    val pattern: ServicePattern<T>,
    private val directory: ServiceDirectory,
    private val reselect: Long
) {

    var info = info
        private set

    var ref = ref
        private set

    var reachable = true
        private set

}
