package de.dorlaza.jiacvi.platform

import de.dorlaza.jiacvi.behaviour.ReactiveBehaviour
import de.dorlaza.jiacvi.behaviour.ReactiveBehaviourDsl
import de.dorlaza.jiacvi.behaviour.annotation.Every
import de.dorlaza.jiacvi.behaviour.annotation.Listen
import de.dorlaza.jiacvi.behaviour.annotation.React
import de.dorlaza.jiacvi.communication.Publish
import java.time.Duration
import kotlin.reflect.KClass
import org.kodein.di.TypeToken

/** Util methods for Java lacks */
internal fun collectMethods(obj: Any, annotation: KClass<out Annotation>): List<MethodHolder> {
  val result = mutableListOf<MethodHolder>()

  // collect every method annotation whose own annotation class is marked with the given annotation
  for (m in obj::class.java.methods) {
    for (ann in m.annotations) {
      // This matches a meta-annotation: the method's annotation class must itself carry the given
      // annotation.
      if (ann.annotationClass.java.annotations.any { it.annotationClass == annotation }) {
        result.add(MethodHolder(ann, m, obj))
      }
    }
  }

  return result
}

internal fun <T : Any> TT(cls: KClass<T>): TypeToken<T> {
  return org.kodein.di.TT(cls)
}

internal fun buildReactiveBehaviour(b: ReactiveBehaviour, methods: List<MethodHolder>) {
  for (holder in methods) {
    // With no durations yet, maxOrNull() gives null and i is 0, so the first index used is 1.
    val i = b.durations.map { it.first }.maxOrNull() ?: 0
    val dsl = ReactiveBehaviourDsl(b, i + 1)

    when (holder.ann) {
      is React -> {

        // wrap behavior; only the first parameter type is matched
        val t = holder.m.parameterTypes[0]
        // The method must take at least one parameter. A primitive Class is never assignable from
        // the boxed runtime class, so it could never match.
        if (t.isPrimitive) {
          throw IllegalStateException("Primitive argument types are not supported yet.")
        }
        dsl.instance.methods += {
          if (t.isAssignableFrom(it::class.java)) {
            holder.invoke(it) ?: Unit
          } else {
            ReactiveBehaviour.NoMatch
          }
        }
      }

      is Listen -> {
        val t = holder.m.parameterTypes[0]
        if (t.isPrimitive) {
          throw IllegalStateException("Primitive argument types are not supported yet.")
        }
        b.topics += Pair(
          holder.ann.value,
          if (holder.ann.broker == "_BROKER_NOT_SPECIFIED_") {
            null
          } else {
            holder.ann.broker
          }
        )
        // react to publications on the topic whose message fits the first parameter type
        b.methods += {
          if (it is Publish && it.topic == holder.ann.value) {
            if (t.isAssignableFrom(it.message::class.java)) {
              // A void method yields null through reflection. Mapping it to Unit keeps that result
              // distinct from NoMatch.
              holder.invoke(it.message) ?: Unit
            } else {
              ReactiveBehaviour.NoMatch
            }
          } else {
            ReactiveBehaviour.NoMatch
          }
        }
      }

      is Every -> {
        // For example, value 5 with unit SECONDS gives 5000 ms.
        val duration = Duration.ofMillis(holder.ann.unit.toMillis(holder.ann.value))
        dsl.every(duration) { holder.invoke() }
      }
    }
  }
}
