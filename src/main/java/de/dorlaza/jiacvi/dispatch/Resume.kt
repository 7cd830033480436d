/*
 * System message that carries the failure that caused the resume.
 */
package de.dorlaza.jiacvi.dispatch

class Resume(val causedByFailure: Throwable) : SystemMessage()
