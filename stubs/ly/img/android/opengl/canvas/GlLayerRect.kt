// Stand-in for the host editor: a rectangle that a GL program draws. The renderer is not rebuilt: the
// shape's vertices are not uploaded, and GLES20 draws nothing under Robolectric.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.opengl.GLES20
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlLayerRect {
  fun setShape(shape: MultiRect, transformation: Matrix?, textureSpace: MultiRect) {}

  fun setBackgroundTexture(shape: MultiRect, transformation: Matrix?, textureSpace: MultiRect) {}

  fun enable(program: GlProgram) {
    program.use()
  }

  fun draw() {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  fun disable() {
    GLES20.glUseProgram(0)
  }
}
