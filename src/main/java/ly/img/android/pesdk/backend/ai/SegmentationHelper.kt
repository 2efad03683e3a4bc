package ly.img.android.pesdk.backend.ai

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.operator.rox.RoxBackgroundRemoveOperation
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.setField

/**
 * You have to use this helper in an different thread.
 * e.g. send an rendered texture as an input via lambda using
 * [lazyProcessFromTexture].
 *
 * First, you have set optional the [onSegmentationDone] and [onSegmentationError] listener.
 * if you have all set up create and start your thread.
 * Then in the thread simple call [lazyProcessFromTexture] or [lazyProcessFromBitmap]
 * with the source input.
 *
 * @see lazyProcessFromTexture
 * @see lazyProcessFromBitmap
 */
class SegmentationHelper(
  /**
   * An optional check to guess if the segmentation is useful or not
   */
  private val detectUsefulness: Boolean = true,
  mode: Mode = Mode.SINGLE_IMAGE,
) {

  /**
   * The mode of the [SegmentationHelper]
   */

  enum class Mode(internal val raw: Int) {
    /**
     * It is optimized for single images or infrequently switching frames.
     */
    SINGLE_IMAGE(2),

    /**
     *  It is optimized for decoded frames from a video.
     */
    STREAM(1),
    ;
  }

  private var options = SelfieSegmenterOptions.Builder()
    .setDetectorMode(mode.raw)
    .enableRawSizeMask()
    .build()

  private val segmentationClient = Segmentation.getClient(options)

  private var textureBufferAllocation: GlRawTextureData? = null

  // An output bitmap to hold the desired output,
  private var maskBitmapAllocation: Bitmap? = null

  // A raw mask as byte Array.
  private var rawMaskAllocation: ByteBuffer? = null

  // An Input bitmap to hold the input bitmap copied from a texture
  private var bitmapAllocation: Bitmap? = null

  // A helper to search for opaque areas and guess usefulness
  private var maskAreaSearch = MaskAreaSearch()

  // A simple flag to bundle the process
  private var maskIsUpdating = AtomicBoolean(false)

  // Internal handler - catches and pass to the callback
  private val internalOnSegmentationError: (Throwable) -> Unit = { throwable ->
    maskIsUpdating.set(false)
    onSegmentationError(throwable)
  }

  // Internal handler - handle, convert and pass to the callback
  private val internalOnSegmentationDone: (SegmentationMask) -> Unit = { segmentationMask ->
    processAndSubmitMask(segmentationMask, detectUsefulness)
  }

  /**
   * This is called after the [SegmentationHelper]
   * has done the work and have an [Bitmap] return value
   * The [Bitmap] pixel value is in range 0..255
   *
   * The second argument is true when the mask have useful areas
   */
  var onSegmentationDone: (Bitmap, Boolean) -> Unit = { _, _ -> }

  /**
   * This is called if an segmentation error occurred
   * Call [Throwable.printStackTrace] in the default implementation
   */
  var onSegmentationError: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

  /**
   * Release internal allocations if it used.
   * Do not call the [SegmentationHelper] after this method has been called.
   */
  fun release() {
    segmentationClient.close()
    bitmapAllocation?.recycle()
    bitmapAllocation = null
    maskBitmapAllocation?.recycle()
    maskBitmapAllocation = null
  }

  /**
   * Use this if you have a texture as input
   * The [input] is called only if we are waiting for an new mask.
   * [input] is called inside an GL Context. Be sure you only use base data type outside.
   *
   * Pass True or False to control if the [SegmentationHelper] should wait for result or submit the
   * request and directly call [onSegmentationDone]
   *
   * This method returns true, if we was able to start the calculation
   * otherwise if it false the mask is already calculating or no texture was available
   */
  fun lazyProcessFromTexture(asynchronous: Boolean, input: () -> GlFrameBufferTexture?): Boolean {
    // Only one mask is in flight at a time. The flag stays set until the result or error handler
    // clears it, so in async mode it stays set after this returns.
    return if (maskIsUpdating.compareAndSet(false, true)) {
      val texture = input()

      val imageData = setField(
        texture?.copyToRawTextureData(textureBufferAllocation),
        ::textureBufferAllocation,
      ) ?: run {
        // A missing texture or copy frees the flag so a later call can retry.
        maskIsUpdating.set(false)
        return false
      }

      val bitmap = setField(
        imageData.loadIntoBitmap(bitmapAllocation),
        ::bitmapAllocation,
      )

      processMask(bitmap, asynchronous)

      true
    } else {
      false
    }
  }


  /**
   * The input lambda is only invoked when no mask is in progress.
   */
  fun lazyProcessFromBitmap(asynchronous: Boolean, input: () -> Bitmap): Boolean {
    return if (maskIsUpdating.compareAndSet(false, true)) {
      processMask(input(), asynchronous)
      true
    } else {
      false
    }

  }

  /**
   * Use this if you have a [InputImage] as input
   * The [input] is called only if we are waiting for an new mask.
   *
   * Pass True or False to control if the [SegmentationHelper] should wait for result or submit the
   * request and directly call [onSegmentationDone]
   */
  fun lazyProcessFromInputImage(asynchronous: Boolean, input: () -> InputImage): Boolean {
    return if (maskIsUpdating.compareAndSet(false, true)) {
      processMask(input(), asynchronous)
      true
    } else {
      false
    }
  }

  /**
   * Internal process function for bitmap input.
   * Convert it to input image and pass it to the MlKit processMask
   */
  private fun processMask(input: Bitmap, asynchronous: Boolean) {
    // Rotation 0 assumes the bitmap is already upright.
    val image = InputImage.fromBitmap(input, 0)
    processMask(image, asynchronous)
  }

  /**
   * Internal process function for image input.
   * Pass the task to the task runner and handled the potential return mask
   */
  private fun processMask(input: InputImage, asynchronous: Boolean) {
    val task = segmentationClient.process(input)

    if (asynchronous) {

      // Without an executor, these listeners run on the main thread.
      task.addOnSuccessListener(internalOnSegmentationDone)
        .addOnFailureListener(internalOnSegmentationError)

    } else /* if not async start sync */ {
      try {
        // Tasks.await blocks the calling thread and throws if called on the main thread. Any
        // failure goes to the error handler, which clears the flag.
        internalOnSegmentationDone(Tasks.await(task))
      } catch (e: Exception) {
        internalOnSegmentationError(e)
      }
    }
  }

  /**
   * Internal process of the result mask
   */
  private fun processAndSubmitMask(
    segmentationMask: SegmentationMask,
    checkUsefulness: Boolean,
  ) {
    // Check if the buffer is already useable or if we need to create it.
    val maskByteBuffer = rawMaskAllocation?.takeIf {
      // One byte per mask pixel, so the buffer is reallocated only when the mask size changes.
      it.capacity() == segmentationMask.width * segmentationMask.height
    }
      ?: setField(
        newValue = ByteBuffer.allocate(segmentationMask.width * segmentationMask.height),
        field = ::rawMaskAllocation,
      )

    // Reset the buffer if next use.
    (maskByteBuffer as Buffer).position(0)

    // Rewind the segmentationMask output buffer before start reading
    val segmentationMaskBuffer = segmentationMask.buffer.also { (it as Buffer).position(0) }

    // Write the mask to the ByteArray
    while (segmentationMaskBuffer.hasRemaining()) {
      // Each float confidence in 0..1 becomes one byte. For example, 0.5 gives 127.5, which rounds
      // to 128. Only values of about 0.998 and above round to 255.
      maskByteBuffer.put(
        (segmentationMaskBuffer.float * 255).roundToInt().butMax(255).toByte())
    }

    // Minimum count of pixel needed for a region to be useful
    val minRemoveRegionSize =
      (RoxBackgroundRemoveOperation.minOpaqueDiameter * RoxBackgroundRemoveOperation.minOpaqueDiameter * segmentationMask.width * segmentationMask.height).roundToInt()
    // With the check turned off, the mask always counts as useful and no search runs. The
    // threshold scales the squared diameter to the mask's cells; a diameter of 0.1 gives 655
    // cells of a 256x256 mask.
    val hasAreas = !checkUsefulness || maskAreaSearch.hasOpaqueAreas(
      segmentationMask.width,
      segmentationMask.height,
      maskByteBuffer.array(),
      minRemoveRegionSize,
    )

    // Check if the buffer is already useable or if we need to create it.
    val bitmap = maskBitmapAllocation?.takeIf {
      // ALPHA_8 holds one byte per pixel, matching the buffer, which is copied from position 0.
      it.width == segmentationMask.width && it.height == segmentationMask.height
    } ?: setField(
      newValue = Bitmap.createBitmap(
        segmentationMask.width,
        segmentationMask.height,
        Bitmap.Config.ALPHA_8,
      ),
      field = ::maskBitmapAllocation,
    )

    // Write the mask to the bitmap
    bitmap.copyPixelsFromBuffer((maskByteBuffer as Buffer).position(0))

    // Now the bitmap is ready we can pass them to our listener
    onSegmentationDone(bitmap, hasAreas)

    // The flag is cleared only after the listener returns, so no new request starts while it runs.
    // The same bitmap is overwritten by the next mask of equal size.
    maskIsUpdating.set(false)
  }


  /**
   * This is an helper class who looks for connection areas
   */
  private class MaskAreaSearch {

    inner class Connector(val x: Int, val y: Int) {
      var processed = false
      var connections = 0

      fun reset() {
        processed = false
        connections = 0
      }

      fun process(): Int {
        if (!processed) {
          processed = true

          if (isOpaque(x, y)) {
            connections = 1
            // Only the right and lower neighbours are followed, and the processed flag counts each
            // cell once. The first cell scanned in a region, in row-major order, holds the count
            // of all cells reached from it. For example, a 2x2 opaque block yields 4 at its
            // top-left cell.
            connections += getConnector(x + 1, y)?.process() ?: 0
            connections += getConnector(x, y + 1)?.process() ?: 0
          } else {
            connections = 0
          }
          return connections
        }
        return 0
      }
    }

    private lateinit var byteArray: ByteArray
    private var width = 0
    private var height = 0

    /**
     * One connector per mask cell, indexed as x + y * width. They are allocated at the first search
     * and again only when the mask size changes, and reset before every search.
     */
    private var maskAreaCache = emptyArray<Connector>()

    /**
     * Only bytes of exactly 255 count as opaque, so a pixel needs a confidence of about 0.998 or
     * more.
     */
    private fun isOpaque(x: Int, y: Int) = byteArray[x + y * width] == RoxBackgroundRemoveOperation.OPAQUE_BYTE

    private fun getConnector(x: Int, y: Int): Connector? {
      // Only +1 steps are taken from in-range cells, so only the upper bounds need checking.
      return if (x < width && y < height) {
        maskAreaCache[x + y * width]
      } else null
    }

    fun hasOpaqueAreas(
      width: Int,
      height: Int,
      byteArray: ByteArray,
      neededPixelCount: Int,
    ): Boolean {
      if (width != this.width || height != this.height) {
        maskAreaCache = Array(width * height) { Connector(it % width, it / width) }
      }
      this.width = width
      this.height = height
      this.byteArray = byteArray

      maskAreaCache.forEach {
        it.reset()
      }

      maskAreaCache.forEach {
        it.process()
      }

      val maxPixelCountRegion = maskAreaCache.maxOf { it.connections }
      return neededPixelCount <= maxPixelCountRegion
    }
  }
}
