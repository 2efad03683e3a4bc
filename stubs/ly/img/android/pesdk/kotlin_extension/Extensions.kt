// Stand-in for the host editor: its Kotlin helpers.
package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KMutableProperty0

/** This value, but no more than [max]. */
fun <T : Comparable<T>> T.butMax(max: T): T = if (this > max) max else this

/** This value, but no less than [min]. */
fun <T : Comparable<T>> T.butMin(min: T): T = if (this < min) min else this

/** Stores [newValue] in [field] and returns it. */
fun <T> setField(newValue: T, field: KMutableProperty0<in T>): T {
  field.set(newValue)
  return newValue
}
