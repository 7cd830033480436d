package de.dorlaza.jiacvi.behaviour

import java.time.Duration

/**
 * Adds handlers to [behaviour]; timers added here carry [index].
 */
class ReactiveBehaviourDsl(behaviour: ReactiveBehaviour, private val index: Int) : BehaviourDsl() {

    override val instance: ReactiveBehaviour = behaviour

    /** Runs [f] every [duration] while the agent runs. */
    fun every(duration: Duration, f: () -> Unit) {
        instance.durations += Triple(index, duration, f)
    }
}
