/*
 * Marker interface for service composition, with no members of its own.
 */
package de.dorlaza.jiacvi.service

interface ServiceComposer
