/*
 * Checks how the background-removal settings, the removal state and the operation reach one
 * another through the host's state handler: which changes dirty the operation, how settings
 * survive a Parcel, a clone and a reset, and how a newly loaded picture sets off a delayed state
 * change. Time-bound steps move the main looper's clock by hand, so delays are checked to the
 * millisecond.
 */
package ly.img.android.pesdk.backend

import android.os.Looper
import android.os.Parcel
import java.time.Duration
import ly.img.android.pesdk.backend.HostFixture.Companion.picture
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState.Supported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
  private val host = HostFixture()
  private val operation get() = host.operation
  private val mainLooper get() = shadowOf(Looper.getMainLooper())

  @Before
  fun initMlKit() = HostFixture.initMlKit()

  /** Renders once, as the editor does after a change, which clears the operation's flags. */
  private fun renderPreview() {
    val picture = picture(subjectSize = 200)
    operation.render(host.request(picture, preview = true))
  }

  @Test
  fun switchingRemovalReachesTheOperation() {
    host.handler.bind(operation)
    host.settings.removeBackground = true
    assertTrue(operation.isDirty)

    renderPreview()
    // Setting the value it already has must not dirty the operation again, because only a real
    // change counts.
    host.settings.removeBackground = true
    assertFalse(operation.isDirty)

    host.settings.toggleRemoveBackground()
    assertFalse(host.settings.removeBackground)
    assertTrue(operation.isDirty)
  }

  @Test
  fun theChoiceIsKept() {
    val parcel = Parcel.obtain()
    BackgroundRemovalSettings().apply { removeBackground = true }.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val restored = BackgroundRemovalSettings.CREATOR.createFromParcel(parcel)!!
    // Binding the restored settings is expected to put the editor view into transparency, as
    // removal came back on.
    host.handler.bind(restored)
    assertTrue(restored.removeBackground)
    assertTrue(host.showState.isTransparent)

    // The clone must keep its own values, so toggling it leaves the restored settings untouched.
    val copy = restored.clone() as BackgroundRemovalSettings
    copy.toggleRemoveBackground()
    assertTrue(restored.removeBackground)
    assertFalse(copy.removeBackground)

    restored.reset()
    assertFalse(restored.removeBackground)
  }

  @Test
  fun theStateSaysWhetherThePictureHasASubject() {
    host.handler.bind(operation)
    // Passing from UNKNOWN to NO leaves the operation clean and is expected to record an
    // IS_UNSUPPORTED event, not an IS_SUPPORTED one.
    host.removalState.state = Supported.UNKNOWN
    host.removalState.state = Supported.NO
    assertFalse(operation.isDirty)
    assertTrue(host.handler.hasInitCall(BackgroundRemovalState.Event.IS_UNSUPPORTED))
    assertFalse(host.handler.hasInitCall(BackgroundRemovalState.Event.IS_SUPPORTED))

    host.removalState.state = Supported.YES
    assertTrue(operation.isDirty)
  }

  @Test
  fun aNewPictureGetsANewMask100msLater() {
    host.handler.bind(operation)
    host.settings.removeBackground = true
    // Loading starts a 100 ms delay; after it, a preview render starts the mask, and idling
    // delivers YES for the 200-pixel subject.
    host.load(picture(subjectSize = 200))
    mainLooper.idleFor(Duration.ofMillis(100))
    renderPreview()
    mainLooper.idle()
    assertEquals(Supported.YES, host.removalState.state)

    host.load(picture(subjectSize = 0))
    // Loading a plain picture changes nothing at 99 ms; at 100 ms the state drops to UNKNOWN.
    mainLooper.idleFor(Duration.ofMillis(99))
    assertEquals(Supported.YES, host.removalState.state)
    mainLooper.idleFor(Duration.ofMillis(1))
    assertEquals(Supported.UNKNOWN, host.removalState.state)
    renderPreview()
    mainLooper.idle()
    assertEquals(Supported.NO, host.removalState.state)
  }

  @Test
  fun anOperationBoundLaterGetsTheEventsSentBefore() {
    host.settings.removeBackground = true
    host.load(picture(subjectSize = 200))
    // Bound only after the setting and the load, the operation still comes up dirty.
    host.handler.bind(operation)
    assertTrue(operation.isDirty)

    renderPreview()
    host.removalState.state = Supported.YES
    // Moving the clock 100 ms past the load is expected to leave UNKNOWN, not the YES set by hand.
    mainLooper.idleFor(Duration.ofMillis(100))
    assertEquals(Supported.UNKNOWN, host.removalState.state)
  }

  @Test
  fun aNewCropFlagsTheOperationDirty() {
    host.handler.bind(operation)
    // The crop event is sent by name alone, with no transform settings in play, and the operation
    // is expected to listen for it.
    host.handler.dispatch("TransformSettings.CROP_RECT")
    assertTrue(operation.isDirty)
  }
}
