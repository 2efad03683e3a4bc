// Stand-in for the host editor: its event annotations. The generated accessors do their work.
package ly.img.android.pesdk.annotations

/** Marks an object that holds event names. */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents

/** Binds a method to events by name, optionally after a delay in milliseconds. */
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String, val triggerDelay: Long = 0)
