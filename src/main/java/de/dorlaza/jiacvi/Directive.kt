package de.dorlaza.jiacvi

/**
 *  This enumeration describes the possible directives to take in case of failures in agents.
 */
enum class Directive {
    /**
     * The faulting agent shall continue as if nothing has happened.
     */
    Resume,

    /**
     * The faulting agent and all its children shall be restarted.
     */
    Restart,

    /**
     * The faulting agent and all its children shall be stopped.
     */
    Stop,

    /**
     * The exception will be forwarded to the agents parent.
     */
    Escalate
}
