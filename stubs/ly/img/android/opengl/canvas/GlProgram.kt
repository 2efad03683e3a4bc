// Stand-in for the host editor: the base of its GL programs. Its GL calls go to android.opengl.GLES20.
package ly.img.android.opengl.canvas

import android.opengl.GLES20

abstract class GlProgram(private val vertexShader: GlVertexShader, private val fragmentShader: GlFragmentShader) {
  private var programHandle = 0
  private var isLinked = false

  /** Compiles and links the program at the first call, then makes it current. */
  fun use() {
    if (!isLinked) {
      isLinked = true
      programHandle = GLES20.glCreateProgram()
      attach(GLES20.GL_VERTEX_SHADER, vertexShader.code)
      attach(GLES20.GL_FRAGMENT_SHADER, fragmentShader.code.replace("#INPUT_TYPE", "sampler2D"))
      GLES20.glLinkProgram(programHandle)
      onHandlesInvalid()
    }
    GLES20.glUseProgram(programHandle)
  }

  private fun attach(type: Int, code: String) {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, code)
    GLES20.glCompileShader(shader)
    GLES20.glAttachShader(programHandle, shader)
  }

  fun getUniform(name: String): Int = GLES20.glGetUniformLocation(programHandle, name)

  /** Called when the uniform locations that a program keeps are no longer valid. */
  open fun onHandlesInvalid() {}
}
