// Stand-in for the host editor: the annotation from which its build writes a GL program's base class.
package ly.img.android.pesdk.annotations.gl

@Target(AnnotationTarget.CLASS)
annotation class GlProgramCreate(val create: String, val vertexShaderCode: String, val fragmentShaderCode: String)
