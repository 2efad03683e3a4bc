package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Helper class that stores information about background removal.
 */
open class BackgroundRemovalState : ImglyState() {
    enum class Supported {
        /**
         * Indicates that the background removal feature is not checked yet.
         */
        UNKNOWN,

        /**
         * Indicates that the background removal feature is supported.
         */
        YES,

        /**
         * Indicates that the background removal feature is not supported.
         */
        NO
    }

    /**
     * Every assignment dispatches an event, including one that repeats the current value. Setting
     * UNKNOWN dispatches nothing, so a return to UNKNOWN is silent.
     */
    var state: Supported = Supported.UNKNOWN
        set(value) {
            field = value

            when (value) {
                Supported.NO -> dispatchEvent(Event.IS_UNSUPPORTED)
                Supported.YES -> dispatchEvent(Event.IS_SUPPORTED)
                else -> Unit
            }
        }

    /**
     *
     * [EventObject] of the background removal state.
     *
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "BackgroundRemovalState"

        /**
         * Indicates that the background removal feature is supported.
         */
        const val IS_SUPPORTED = "$CLASS.IS_SUPPORTED"

        /**
        * Indicates that the background removal feature is not supported.
         */
        const val IS_UNSUPPORTED = "$CLASS.IS_UNSUPPORTED"
    }
}
