// Stand-in for the host editor: the sources of a GL program's shaders.
package ly.img.android.opengl.canvas

class GlVertexShader(val code: String)

class GlFragmentShader(val code: String)
