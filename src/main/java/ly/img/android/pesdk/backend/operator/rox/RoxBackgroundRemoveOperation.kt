package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.ai.SegmentationHelper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMask
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

class RoxBackgroundRemoveOperation : RoxGlOperation() {

  /**
   * The estimated memory consumption factor.
   *
   * 1 would equal all memory which is available for textures.
   */
  override val estimatedMemoryConsumptionFactor: Float = 1f

  private val loadState by stateHandlerResolve<LoadState>()
  private val showState by stateHandlerResolve<EditorShowState>()

  private val backgroundRemovalState by stateHandlerResolve<BackgroundRemovalState>()
  private val backgroundRemovalSettings by stateHandlerResolve<BackgroundRemovalSettings>()

  private val maskProgram by SetupInit { GlProgramMask() }
  private val maskTexture by SetupInit { GlImageTexture.Create.LINEAR() }
  private val maskRectangle by SetupInit { GlLayerRect() }
  private var segmentationNeedUpdate = true
  private val frameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply {
      setBehave(GLES20.GL_LINEAR)
    }
  }
  private var segmentationHelper = SegmentationHelper().also {
    // The mask is handed to the texture before the state becomes YES, so a render that sees YES
    // also has the mask.
    it.onSegmentationDone = { mask, hasAreas ->
      backgroundRemovalState.state = when {
        hasAreas -> {
          maskTexture.setBitmapFromWorker(mask)
          BackgroundRemovalState.Supported.YES
        }
        else -> {
          BackgroundRemovalState.Supported.NO
        }
      }
    }
  }

  override fun setup() {
    super.setup()

    backgroundRemovalState.state = BackgroundRemovalState.Supported.UNKNOWN
  }

  override fun doOperation(requested: Requested): GlTexture {
    // With removal off and segmentation done, the source passes through unchanged and transparency
    // is reset.
    if (!backgroundRemovalSettings.removeBackground && !segmentationNeedUpdate) {
      showState.transparencyChanged(false)
      return sourceTextureAsRequested(requested)
    }

    val srcTexture = sourceTextureAsRequested(requested)

    var outputTexture: GlTexture = srcTexture

    loadState.imageSource?.size?.let { size->
      val pool = RecyclerMark.obtain()

      val maskRect = MultiRect.obtain(0, 0, size.width, size.height)
      // In preview, segmentation runs even while removal is off, so a mask is ready when the user
      // switches it on.
      if (segmentationNeedUpdate && (requested.isPreviewMode || backgroundRemovalSettings.removeBackground)) {
        segmentationHelper.lazyProcessFromTexture(
          requested.isPreviewMode,
        ) {
          val cropedTexture = requestSourceAsTextureOrNull(
            Request.obtain().also { req ->
              req.setRegion(maskRect)
              req.setSourceSample(calculateSampleSize(maskRect.width, maskRect.height))
              req.setIsPreviewMode(requested.isPreviewMode)
            }
          ) as GlFrameBufferTexture?
          if(cropedTexture != null) {
            // Cleared only once a source texture was obtained, so a null result retries on the
            // next run.
            segmentationNeedUpdate = false
          }
          cropedTexture
        }
      }


      // An export requested before segmentation has reported stays incomplete, so it is redone
      // once the state changes.
      if (!requested.isPreviewMode && backgroundRemovalSettings.removeBackground && backgroundRemovalState.state == BackgroundRemovalState.Supported.UNKNOWN) {
        flagAsIncomplete()
      }

      // A mask width above one is required, so a YES state without an uploaded mask does not mask
      // the image.
      if (backgroundRemovalSettings.removeBackground && backgroundRemovalState.state == BackgroundRemovalState.Supported.YES && maskTexture.width > 1) {
        val rotatedRect = MultiRect.obtainIn(pool, requested.region)
        rotatedRect.flipVertical()

        frameBufferTexture.changeSize(srcTexture)
        try {
          frameBufferTexture.startRecord(true, 0)
          maskRectangle.setShape(maskRect, null, rotatedRect)
          maskRectangle.setBackgroundTexture(maskRect, null, rotatedRect)
          maskRectangle.enable(maskProgram)
          maskProgram.setUniformMaskTexture(maskTexture)
          maskProgram.setUniformImage(srcTexture)
          maskRectangle.draw()
          maskRectangle.disable()
        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
          // Stopping in finally keeps the frame buffer from staying bound when drawing throws.
          frameBufferTexture.stopRecord()
        }
        showState.transparencyChanged(true)
        outputTexture = frameBufferTexture
      } else {
        // The unmasked source is returned and, while a mask may still come, flagged incomplete, so it
        // is rendered again once a mask exists.
        if (backgroundRemovalSettings.removeBackground && backgroundRemovalState.state != BackgroundRemovalState.Supported.NO) {
          flagAsIncomplete()
        }
        showState.transparencyChanged(false)
      }

      // Recycles rotatedRect, which was obtained in this pool.
      pool.recycle()
    }
    return outputTexture
  }

  /**
   * Calculates the pixel sample size for sampling an image for segmentation.
   * The sample size is chosen so that one shorter side equals the mask size.
   * The larger side will be equal or larger than the mask size.
   *
   * @param inputWidth the width of the size you want to sample
   * @param inputHeight the height of the size you want to sample
   *
   * @return the sample size for a sampled texture
   */
  @WorkerThread
  private fun calculateSampleSize(inputWidth: Float, inputHeight: Float): Float {
    // Picks the sample size so the shorter side shrinks to MASK_SIZE_IN_PIXEL, e.g. 1024x768 gives
    // 768 / 256 = 3.
    return (if ((inputWidth / inputHeight) < 1) {
      inputWidth / MASK_SIZE_IN_PIXEL
    } else {
      inputHeight / MASK_SIZE_IN_PIXEL
    }).butMin(1f)
  }

  @AnyThread
  @OnEvent(
    "BackgroundRemovalSettings.REMOVE_BACKGROUND",
    "TransformSettings.CROP_RECT",
    "BackgroundRemovalState.IS_SUPPORTED"
  )
  /**
   * Overridden only to bind these events to the base dirty flag.
   */
  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  @Suppress("unused")
  @OnEvent("LoadState.SOURCE_PRELOADED", triggerDelay = 100)
  fun sourceUpdated() {
    // A new source invalidates the old mask, so support goes back to UNKNOWN and segmentation runs
    // again.
    backgroundRemovalState.state = BackgroundRemovalState.Supported.UNKNOWN
    segmentationNeedUpdate = true
  }

  companion object {
    const val OPAQUE_BYTE: Byte = 0xFF.toByte()

    /**
     * The resolution of the low res input texture.
     */
    const val MASK_SIZE_IN_PIXEL = 256

    /**
     * Defines how much of the image diameter must at least be opaque.
     */
    var minOpaqueDiameter: Float = 0.02f
  }
}
