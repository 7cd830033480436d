/*
 * Pairs an annotation with the reflected method and receiver it marks, for later invocation.
 */
package de.dorlaza.jiacvi.platform

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

data class MethodHolder(
  val ann: Annotation,
  val m: Method,
  val obj: Any
) {
  fun invoke(vararg args: Any?): Any? {
    try {
      return m.invoke(obj, *args)
    } catch (e: InvocationTargetException) {
      // Rethrows the method's own exception rather than the reflection wrapper.
      throw e.targetException
    }
  }
}
