// Stand-in for ML Kit's selfie segmenter (com.google.mlkit:segmentation-selfie), which no registry serves:
// its options.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int, val isRawSizeMask: Boolean) {
  class Builder {
    private var detectorMode = 1
    private var isRawSizeMask = false

    fun setDetectorMode(detectorMode: Int) = apply { this.detectorMode = detectorMode }

    fun enableRawSizeMask() = apply { isRawSizeMask = true }

    fun build() = SelfieSegmenterOptions(detectorMode, isRawSizeMask)
  }
}
