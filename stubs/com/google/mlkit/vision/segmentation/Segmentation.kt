// Stand-in for ML Kit's selfie segmenter (com.google.mlkit:segmentation-selfie), which no registry serves.
// The model is not rebuilt: a pixel whose colour is near the picture's corner colour is background
// (confidence 0), any other is subject (confidence 1).
package com.google.mlkit.vision.segmentation

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object Segmentation {
  @JvmStatic
  fun getClient(options: SelfieSegmenterOptions) = Segmenter(options)
}

/** The confidence of each mask pixel as a float, row by row. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor(private val options: SelfieSegmenterOptions) : Closeable {
  /** Segments [image]; the task fails when its pixels cannot be read. */
  fun process(image: InputImage): Task<SegmentationMask> =
    try {
      // Unlike ML Kit, whose task completes later off the calling thread, this returns a task that
      // is already complete.
      Tasks.forResult(segment(image))
    } catch (e: Exception) {
      Tasks.forException(e)
    }

  private fun segment(image: InputImage): SegmentationMask {
    // ML Kit also segments media-image and byte-buffer input; here any input without a bitmap
    // fails the task.
    val picture = image.bitmapInternal ?: throw IllegalArgumentException("Only bitmap input can be read")
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    // A raw size mask has the model's output size and is not scaled back to the input.
    val width = if (options.isRawSizeMask) MODEL_SIZE else picture.width
    val height = if (options.isRawSizeMask) MODEL_SIZE else picture.height
    val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
    for (y in 0 until height) {
      for (x in 0 until width) {
        val pixel = pixels[x * picture.width / width + y * picture.height / height * picture.width]
        buffer.putFloat(if (isNear(pixel, pixels[0])) 0f else 1f)
      }
    }
    buffer.rewind()
    return SegmentationMask(buffer, width, height)
  }

  /** Frees the model's resources; the stand-in holds none. */
  override fun close() {}

  private fun isNear(a: Int, b: Int) =
    abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b)) <= 48

  private companion object {
    const val MODEL_SIZE = 256
  }
}
