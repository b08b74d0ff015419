/*
 * Renders a LaTeX fragment as a raster image. It wraps the fragment in a standalone document with
 * a 10cm-wide minipage and writes it to a .tex file. It then runs pdflatex and ImageMagick convert
 * in that file's directory and reads back the PNG.
 */
package faces.paper.supplementary

import java.io.{File, PrintWriter}

import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.image.BufferedImageConverter.ConverterRGBA
import scalismo.faces.io.PixelImageIO

import sys.process._
import language.postfixOps

object TexRenderer {

  def template(text: String): String = {
    s"""
  \\documentclass[convert]{standalone}
  \\begin{document}
  \\begin{minipage}{10cm}
    $text
  \\end{minipage}
  \\end{document}"""
  }

  def render(text: String, outTex: File): Unit = {
    val content = template(text)
    val pw = new PrintWriter(outTex)
    pw.write(content)
    pw.close()
  }

  def renderFile(dir: File, texFn: String, imgFn: String, maxSize: Int): String = {
    println(dir, texFn, imgFn)
    // The `!!` runs the command in dir, returns its standard output and throws on a nonzero exit
    // code, so a LaTeX error stops the run before conversion.
    val output = Process(s"pdflatex $texFn", dir) !!

    val output2 = Process(s"convert -density 1000x1000 ${texFn.replace(".tex", ".pdf")} -quality 100 -resize ${maxSize}x$maxSize $imgFn", dir) !!

    output + output2
  }

  def render(text: String, outDir: File, outImgFn: String, maxSize: Int, texFn: Option[File] = None): ProcessBuilder = {
    // Without texFn, text is written to tmp.tex in a fixed temp directory; with texFn, text is
    // ignored and the existing file is compiled where it lies.
    val (dir, texF) = if (texFn.isEmpty) {
      val dir = new File("/tmp/texrenderer/")
      dir.mkdirs()
      render(text, new File(dir, "tmp.tex"))
      (dir, "tmp.tex")
    } else
      (texFn.get.getParentFile, texFn.get.getName)

    renderFile(dir, texF, outImgFn, maxSize)
  }

  def render(text: String, maxSize: Int): PixelImage[RGBA] = {
    val fn = new File("/tmp/texrenderer")
    render(text, fn, "tmp.png", maxSize)
    // the image is written into the directory of the tex file
    PixelImageIO.read[RGBA](new File(fn, "tmp.png")).get
  }

  def texCenter(t: String): String = s"\\begin{center}$t\\end{center}"
}
