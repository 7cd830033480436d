/*
 * System message that carries the throwable behind a restart.
 */
package de.dorlaza.jiacvi.dispatch

class Restart(val cause: Throwable) : SystemMessage()
