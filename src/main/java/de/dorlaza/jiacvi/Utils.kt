/*
 * Helpers for config validation, random hex strings and in-place character array edits.
 */
package de.dorlaza.jiacvi

import com.typesafe.config.Config

import kotlin.random.Random

/**
 * Util functions
 */

fun Config.checkConfig(default: Config): String? {
    // Returns a message for the first key absent from the defaults, or null when all keys are
    // known.
    entrySet().forEach {
        if (!default.hasPathOrNull(it.key))
            return "Config key ${it.key} is not valid."
    }
    return null
}

fun randomHex(): String {
    return Math.abs(Random.nextInt()).toString(16)
}

/**
 * Mutates and returns the same array; str needs at least end - start characters.
 */
fun CharArray.replace(start: Int, end: Int, str: String): CharArray {
    for (i in 0 until (end - start)) {
        this[start + i] = str[i]
    }
    return this
}
