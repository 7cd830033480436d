/*
 * Compile-time constants describing this library's release, whole and split into parts.
 */
package de.dorlaza.jiacvi

object Version {
    const val String = "0.2.0-SNAPSHOT"
    const val Major = 0
    const val Minor = 2
    const val Patch = 0
    const val Snapshot = true
    const val Build = "master-8a8e91a-dirty"
}
