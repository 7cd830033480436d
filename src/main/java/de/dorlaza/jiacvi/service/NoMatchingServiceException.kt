/*
 * Signals that no service fits a pattern, and keeps the pattern. The message names the pattern and
 * appends markers for a failed requirement or a missing instantiation.
 */
package de.dorlaza.jiacvi.service

class NoMatchingServiceException(
    val pattern: ServicePattern<*>,
    val requirementFailed: Boolean = false,
    instantiationFailed: Boolean = false
) : Exception(
    "No matching service found for $pattern. " +
            (if (requirementFailed) " (Requirement failed)" else "") +
                    (if (instantiationFailed) " (Instantiation not found)" else "")
)
