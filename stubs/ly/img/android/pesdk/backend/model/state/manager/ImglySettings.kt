// Stand-in for the host editor: the base of its settings, whose values travel in a Parcel.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

abstract class ImglySettings(parcel: Parcel?) : ImglyState(), Parcelable, Cloneable {
  // The values live on the settings object, keyed by property name, so that a clone copies them.
  private var values = HashMap<String, Any?>()
  private val persistentNames = HashSet<String>()

  init {
    @Suppress("DEPRECATION")
    parcel?.readHashMap(javaClass.classLoader)?.forEach { (name, value) -> values[name as String] = value }
  }

  /** A settings value that sends [callOnChange] when it changes; a [persistent] one goes into the Parcel. */
  @Suppress("UNUSED_PARAMETER")
  protected fun <T> value(
    default: T,
    callOnChange: String? = null,
    persistent: Boolean = false,
    revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
    isHasChangesMarker: Boolean = false,
  ) = Value(default, callOnChange, persistent)

  class Value<T>(
    private val default: T,
    private val callOnChange: String?,
    private val persistent: Boolean,
  ) : ReadWriteProperty<ImglySettings, T> {
    operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): Value<T> {
      if (persistent) thisRef.persistentNames += property.name
      return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ImglySettings, property: KProperty<*>): T =
      if (property.name in thisRef.values) thisRef.values[property.name] as T else default

    override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
      val changed = getValue(thisRef, property) != value
      thisRef.values[property.name] = value
      if (changed && callOnChange != null) thisRef.dispatchEvent(callOnChange)
    }
  }

  open fun reset() {}

  public override fun clone(): Any = (super.clone() as ImglySettings).also { it.values = HashMap(values) }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeMap(values.filterKeys { it in persistentNames })
  }
}
