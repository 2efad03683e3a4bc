/*
 * Exercises SegmentationHelper on its own: its lazy bitmap, texture and InputImage inputs, the
 * callbacks that carry the mask, its usefulness or an error, and the search for opaque regions.
 * The listeners set before each test copy the latest result into fields for the asserts. A bitmap
 * call made on the main thread delivers on the main looper, while calls made on a worker have
 * delivered by the time onWorker returns.
 */
package ly.img.android.pesdk.backend.ai

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.HostFixture
import ly.img.android.pesdk.backend.HostFixture.Companion.onWorker
import ly.img.android.pesdk.backend.HostFixture.Companion.picture
import ly.img.android.pesdk.backend.operator.rox.RoxBackgroundRemoveOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SegmentationHelperTest {
  private val helper = SegmentationHelper()
  private var mask: Bitmap? = null
  private var isUseful: Boolean? = null
  private var error: Throwable? = null

  @Before
  fun listen() {
    HostFixture.initMlKit()
    helper.onSegmentationDone = { mask, isUseful ->
      this.mask = mask
      this.isUseful = isUseful
    }
    helper.onSegmentationError = { error = it }
  }

  private fun alphaAt(x: Int, y: Int) = Color.alpha(mask!!.getPixel(x, y))

  @Test
  fun bitmapMaskComesOnTheMainLooperAndOneIsInFlightAtATime() {
    assertTrue(helper.lazyProcessFromBitmap(true) { picture(subjectSize = 200) })
    // Refused while the first mask is in flight, without calling its input, which would throw.
    assertFalse(helper.lazyProcessFromBitmap(true) { throw AssertionError("input called while a mask is in flight") })
    assertNull(mask)

    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Bitmap.Config.ALPHA_8, mask!!.config)
    // The 512 x 512 picture comes back as a 256 x 256 alpha mask; (128, 128) maps to the centre
    // inside the square and (10, 10) to the white border.
    assertEquals(256, mask!!.width)
    assertEquals(256, mask!!.height)
    assertEquals(255, alphaAt(128, 128))
    assertEquals(0, alphaAt(10, 10))
    assertEquals(true, isUseful)
  }

  @Test
  fun textureWaitsAndAMissingTextureIsRetried() {
    onWorker {
      // A null texture is refused, so the next call tries again.
      assertFalse(helper.lazyProcessFromTexture(false) { null })
      assertTrue(helper.lazyProcessFromTexture(false) { GlFrameBufferTexture().apply { bitmap = picture(subjectSize = 0) } })
    }
    assertEquals(0, alphaAt(128, 128))
    assertEquals(false, isUseful)
  }

  @Test
  fun unreadableInputReachesTheErrorListenerAndFreesTheHelper() {
    val recycled = picture(subjectSize = 200)
    val unreadable = InputImage.fromBitmap(recycled, 0)
    // The InputImage wraps the bitmap before it is recycled, so its pixels cannot be read when it
    // is segmented.
    recycled.recycle()
    onWorker {
      assertTrue(helper.lazyProcessFromInputImage(false) { unreadable })
      // The failure frees the helper, so the next input is accepted and yields a useful mask.
      assertTrue(helper.lazyProcessFromInputImage(false) { InputImage.fromBitmap(picture(subjectSize = 200), 0) })
    }
    assertTrue(error != null)
    assertEquals(true, isUseful)
  }

  @Test
  fun aRegionIsUsefulFromMinOpaqueDiameterOn() {
    // The threshold is shared static state, so it is put back in finally.
    val saved = RoxBackgroundRemoveOperation.minOpaqueDiameter
    try {
      // A square of 20 x 20 mask pixels, 400 in all.
      val picture = picture(subjectSize = 20, width = 256, height = 256)
      // 20 / 256 of the side accepts the 20-pixel square and 21 / 256 rejects it, so a region
      // exactly as wide as the threshold counts.
      for ((diameter, useful) in listOf(20 / 256f to true, 21 / 256f to false)) {
        RoxBackgroundRemoveOperation.minOpaqueDiameter = diameter
        onWorker { helper.lazyProcessFromBitmap(false) { picture } }
        assertEquals(useful, isUseful)
      }
    } finally {
      RoxBackgroundRemoveOperation.minOpaqueDiameter = saved
    }
  }

  @Test
  fun theAreaSearchFollowsTheMaskSize() {
    val search = Class.forName("ly.img.android.pesdk.backend.ai.SegmentationHelper\$MaskAreaSearch")
      .getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    val hasOpaqueAreas = search.javaClass.getDeclaredMethod(
      "hasOpaqueAreas", Int::class.java, Int::class.java, ByteArray::class.java, Int::class.java,
    ).apply { isAccessible = true }
    // Opaque column 399 of a 400x10 mask: a region of 10 cells.
    val mask = ByteArray(400 * 10) { if (it % 400 == 399) -1 else 0 }
    assertEquals(true, hasOpaqueAreas.invoke(search, 400, 10, mask, 10))
    // The last argument acts as the least region size: the 10-cell column meets 10 but not 11.
    assertEquals(false, hasOpaqueAreas.invoke(search, 400, 10, mask, 11))
    // The same search on a smaller mask afterwards.
    assertEquals(true, hasOpaqueAreas.invoke(search, 200, 20, ByteArray(200 * 20) { -1 }, 4000))
  }
}
