/*
 * Checks what RoxBackgroundRemoveOperation returns from render in preview and export, with and
 * without a subject, and what it leaves behind: the removal state, the incomplete and dirty flags,
 * the editor's transparency and the textures bound for the mask program. A result is told apart by
 * comparing its bitmap with the source picture: equal means the source passed through, different
 * means a drawn frame buffer. Preview mask work is delivered only when a test idles the main
 * looper, and exports run on a worker thread.
 */
package ly.img.android.pesdk.backend

import android.graphics.Bitmap
import android.opengl.GLES20
import android.os.Looper
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.HostFixture.Companion.onWorker
import ly.img.android.pesdk.backend.HostFixture.Companion.picture
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState.Supported
import ly.img.android.pesdk.backend.operator.rox.RoxBackgroundRemoveOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenderTest {
  private val host = HostFixture()
  private val picture = picture(subjectSize = 200)

  @Before
  fun bind() {
    HostFixture.initMlKit()
    host.handler.bind(host.operation)
  }

  private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Throws instead of returning false when the texture is not a GlFrameBufferTexture or has no
   * bitmap, so an unexpected result fails loudly.
   */
  private fun isPicture(texture: GlTexture?) = (texture as GlFrameBufferTexture).bitmap!!.sameAs(picture)

  @Test
  fun previewStartsTheMaskThenDrawsThroughTheMaskProgram() {
    host.load(picture)
    host.settings.removeBackground = true

    // With no mask yet, the first preview returns the source and flags itself incomplete so that
    // the editor renders again.
    val first = host.operation.render(host.request(picture, preview = true))
    assertTrue(isPicture(first))
    assertTrue(host.operation.isIncomplete)
    assertEquals(Supported.UNKNOWN, host.removalState.state)

    // Idling delivers the mask: the state turns YES and the operation is dirty, ready for the
    // second render.
    idleMain()
    assertEquals(Supported.YES, host.removalState.state)
    assertTrue(host.operation.isDirty)

    val second = host.operation.render(host.request(picture, preview = true))
    assertFalse(host.operation.isIncomplete)
    assertFalse(isPicture(second))
    assertTrue(host.showState.isTransparent)
    // GlProgramMask got the picture on unit 0 and the mask on unit 1.
    assertTrue(isPicture(GlTexture.boundTextures[GLES20.GL_TEXTURE0]))
    val mask = (GlTexture.boundTextures[GLES20.GL_TEXTURE1] as GlImageTexture).bitmap!!
    assertEquals(Bitmap.Config.ALPHA_8, mask.config)
  }

  @Test
  fun withRemovalOffTheSourcePassesAndTheMaskIsReadyWhenSwitchedOn() {
    host.load(picture)
    // An export with removal off starts no mask, so it waits for none.
    assertTrue(isPicture(onWorker { host.operation.render(host.request(picture, preview = false)) }))
    assertFalse(host.operation.isIncomplete)
    val preview = host.request(picture, preview = true)
    assertTrue(isPicture(host.operation.render(preview)))
    idleMain()
    // With removal off, a preview still passes the source through after idling and never asks for
    // another render.
    assertTrue(isPicture(host.operation.render(preview)))
    assertFalse(host.operation.isIncomplete)
    assertFalse(host.showState.isTransparent)

    host.settings.removeBackground = true
    // No render or idling comes between switching on and the masked result, so the mask made while
    // removal was off is used at once.
    assertFalse(isPicture(host.operation.render(preview)))
    assertTrue(host.showState.isTransparent)
  }

  @Test
  fun aPictureWithoutSubjectIsNotMasked() {
    val plain = picture(subjectSize = 0)
    host.load(plain)
    host.settings.removeBackground = true
    host.operation.render(host.request(plain, preview = true))
    idleMain()
    // The plain white picture has no subject, so segmentation ends in NO.
    assertEquals(Supported.NO, host.removalState.state)

    val output = host.operation.render(host.request(plain, preview = true)) as GlFrameBufferTexture
    assertTrue(output.bitmap!!.sameAs(plain))
    assertFalse(host.showState.isTransparent)
    // No mask will come, so the editor is not asked to render again.
    assertFalse(host.operation.isIncomplete)
  }

  @Test
  fun exportMakesTheMaskWhileWaiting() {
    host.load(picture)
    host.settings.removeBackground = true
    // No preview ran before, so the export makes the mask and waits for it, ending with YES, a
    // masked result and no incomplete flag.
    val output = onWorker { host.operation.render(host.request(picture, preview = false)) }
    assertEquals(Supported.YES, host.removalState.state)
    assertFalse(isPicture(output))
    assertFalse(host.operation.isIncomplete)
  }

  @Test
  fun exportThatFindsTheStateUnknownIsIncomplete() {
    host.load(picture)
    host.settings.removeBackground = true
    host.operation.render(host.request(picture, preview = true))
    // The preview left the mask pending on the main looper, which is never idled, so the export
    // returns the source flagged incomplete.
    val output = onWorker { host.operation.render(host.request(picture, preview = false)) }
    assertTrue(isPicture(output))
    assertTrue(host.operation.isIncomplete)
  }

  @Test
  fun theSampleSizeMakesTheShorterSide256() {
    val sampleSize = RoxBackgroundRemoveOperation::class.java
      .getDeclaredMethod("calculateSampleSize", Float::class.java, Float::class.java)
      .apply { isAccessible = true }
    // 768 / 256 = 3 whichever argument holds the shorter side; for 100 x 400 the shorter side is
    // under 256 and the size is 1.
    assertEquals(3f, sampleSize.invoke(host.operation, 1024f, 768f))
    assertEquals(3f, sampleSize.invoke(host.operation, 768f, 1024f))
    assertEquals(1f, sampleSize.invoke(host.operation, 100f, 400f))
  }
}
