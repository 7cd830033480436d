/*
 * Callable object that turns an input of type T into a result of type R.
 */
package de.dorlaza.jiacvi.service

class ComposedService<T, R> {

    operator fun invoke(input: T): R = TODO("Implement")

}
