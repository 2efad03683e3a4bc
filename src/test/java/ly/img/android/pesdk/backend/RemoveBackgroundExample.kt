/*
 * Runs the background-removal flow by hand on a picture file and prints what happened instead of
 * asserting it. With removal on, it renders previews until the operation stops flagging them
 * incomplete, then renders an export on a worker thread and reports each result. Last, it saves
 * the mask that was bound to texture unit 1 as a black-and-white PNG beside the input.
 */
package ly.img.android.pesdk.backend

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import android.os.Looper
import java.io.File
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the editor's part on the PNG given as -Dpicture=path. Prints what the preview and the
 * export gave, and writes the mask that the operation drew with next to the picture.
 */
@RunWith(RobolectricTestRunner::class)
class RemoveBackgroundExample {
  @Test
  fun run() {
    val file = File(System.getProperty("picture") ?: error("Give the picture: -Dpicture=path/to/picture.png"))
    val bytes = file.readBytes()
    // decodeByteArray gives null for bytes it cannot decode, which stops the run with a message.
    val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Cannot read $file as a picture")
    HostFixture.initMlKit()
    val host = HostFixture()
    host.handler.bind(host.operation)
    host.load(picture)
    host.settings.removeBackground = true

    // The editor renders the preview again while the operation flags it incomplete; this stops after a
    // few renders.
    var preview = host.operation.render(host.request(picture, preview = true))
    // Allows at most five more renders; each one idles the main looper first, so a mask made in
    // the meantime is delivered.
    for (attempt in 1..5) {
      if (!host.operation.isIncomplete) break
      shadowOf(Looper.getMainLooper()).idle()
      preview = host.operation.render(host.request(picture, preview = true))
    }
    report("preview", host, preview, picture)
    val export = HostFixture.onWorker { host.operation.render(host.request(picture, preview = false)) }
    report("export", host, export, picture)

    // boundTextures is static, so this is what the last render left on unit 1; it is null when
    // nothing was bound there.
    val mask = (GlTexture.boundTextures[GLES20.GL_TEXTURE1] as GlImageTexture?)?.bitmap
    if (mask == null) {
      println("No mask was drawn.")
    } else {
      // The mask's alpha, white on the subject and black around it.
      val visible = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
      Canvas(visible).apply {
        drawColor(Color.BLACK)
        // An ALPHA_8 bitmap is drawn in the Paint's colour through its alpha, so opaque mask
        // pixels come out white over the black.
        drawBitmap(mask, 0f, 0f, Paint().apply { color = Color.WHITE })
      }
      val out = File(file.absoluteFile.parentFile, file.nameWithoutExtension + "-mask.png")
      out.outputStream().use { visible.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("Mask (${mask.width}x${mask.height}) written to $out")
    }
  }

  private fun report(render: String, host: HostFixture, texture: GlTexture, picture: Bitmap) {
    // sameAs compares size, config and pixels, so true means the source passed through unchanged;
    // any other texture type counts as drawn.
    val source = (texture as? GlFrameBufferTexture)?.bitmap?.sameAs(picture) == true
    println(
      "$render: state ${host.removalState.state}, transparency ${host.showState.isTransparent}, " +
        "texture: ${if (source) "the source picture" else "the frame buffer drawn through GlProgramMask"}" +
        if (host.operation.isIncomplete) " (flagged incomplete)" else "")
  }
}
