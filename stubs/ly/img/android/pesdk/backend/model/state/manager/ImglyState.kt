// Stand-in for the host editor: the base of its states.
package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

open class ImglyState : StateHandlerBound() {
  /** Called once, when the state handler binds this state. */
  open fun onCreate() {}

  fun dispatchEvent(event: String) {
    stateHandler?.dispatch(event)
  }

  fun <T : ImglyState> getStateModel(type: KClass<T>): T = stateHandler!!.getStateModel(type.java)
}
