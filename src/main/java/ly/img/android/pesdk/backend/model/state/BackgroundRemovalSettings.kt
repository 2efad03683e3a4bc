/*
 * Holds one persistent flag that says whether the background should be removed, and can be written
 * to and read back from a parcel through CREATOR. The removeBackground delegate names
 * REMOVE_BACKGROUND as its change event, uses primitive reverting and counts as a change marker.
 * onCreate pushes an already set flag to EditorShowState, and reset clears the flag.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Backend settings for removing the background.
 */
open class BackgroundRemovalSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Indicates if the background should be removed.
     */
    var removeBackground: Boolean by value(
        false, callOnChange = Event.REMOVE_BACKGROUND, persistent = true,
        revertStrategy = RevertStrategy.PRIMITIVE, isHasChangesMarker = true)

    /**
     * A flag that is already true when the settings are created, for example when read back from a
     * parcel, is passed to EditorShowState as a transparency change right away.
     */
    override fun onCreate() {
        super.onCreate()
        if (removeBackground)
            getStateModel(EditorShowState::class).transparencyChanged(true)
    }

    /**
     * Writes through the delegated property, so a toggle gets the same event and change handling
     * as a direct assignment.
     */
    fun toggleRemoveBackground() {
        removeBackground = !removeBackground
    }

    protected fun isAllowedWithLicensed(): Boolean = true

    /**
     * Clears the flag only when isAllowedWithLicensed returns true, which is always here, because
     * that function is not open and returns true.
     */
    override fun reset() {
        super.reset()
        if (isAllowedWithLicensed())
            removeBackground = false
    }

    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BackgroundRemovalSettings> = object : Parcelable.Creator<BackgroundRemovalSettings> {
            public override fun createFromParcel(source: Parcel): BackgroundRemovalSettings? {
                return BackgroundRemovalSettings(source)
            }

            public override fun newArray(size: Int): Array<BackgroundRemovalSettings?> {
                return arrayOfNulls<BackgroundRemovalSettings>(size)
            }

        }
    }

    /**
     *
     * [EventObject] of the background removal feature.
     *
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "BackgroundRemovalSettings"

        /**
         * State reverted.
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * The remove background value has changed.
         */
        const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
    }
}
