package de.dorlaza.jiacvi.communication

/**
 * Request handled by a [BrokerAgent].
 */
abstract class BrokerMessage

/**
 * Options a broker may take into account for a [BrokerMessage].
 */
interface BrokerOptions
