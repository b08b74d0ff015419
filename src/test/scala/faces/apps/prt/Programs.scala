package faces.apps.prt

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{File, FileOutputStream, PrintWriter}
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

import org.junit.Assert.{assertEquals, assertTrue}
import scalismo.faces.color.RGBA
import scalismo.faces.image.PixelImage
import scalismo.faces.io.PixelImageIO

/** Test helpers: a program's inputs made at its coded (relative) paths in a temporary folder, and one frame of it. */
object Programs {

  /**
   * Forked JVM entry, started in the inputs' folder: runs the body of program `args(0)` as its main does, but opens
   * no window; renders one 640×480 frame through the program's render function and writes it to `args(1)`.
   */
  def main(args: Array[String]): Unit = {
    val program = Class.forName(args(0) + "$").getField("MODULE$").get(null)
    runBody(program)
    val frame = program match {
      case p: ui.InteractiveApp => p.update(640, 480)
      case p: ui.App => p.panel.render(640, 480)
    }
    PixelImageIO.write(frame, new File(args(1))).get
    System.exit(0)
  }

  /** Runs the body of an `App` object as its main does, without main's arguments. */
  def runBody(program: AnyRef): Unit =
    program.getClass.getMethod("scala$App$$initCode").invoke(program).asInstanceOf[Seq[() => Unit]].foreach(_())

  /** Runs `java -cp <test class path> args…` inside `dir`, output to `dir/program.log`; the exit code (-1 after `minutes`). */
  def fork(dir: File, minutes: Int, args: String*): Int = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val p = new ProcessBuilder(Seq(java, "-cp", System.getProperty("java.class.path")) ++ args: _*).directory(dir)
      .redirectErrorStream(true).redirectOutput(new File(dir, "program.log")).start()
    if (p.waitFor(minutes, TimeUnit.MINUTES)) p.exitValue() else { p.destroyForcibly(); -1 }
  }

  /** One frame of `program` (full object name) run in `dir`. */
  def frame(program: String, dir: File): PixelImage[RGBA] = {
    assert(fork(dir, 10, "faces.apps.prt.Programs", program, "frame.png") == 0,
      s"$program failed:\n" + new String(Files.readAllBytes(new File(dir, "program.log").toPath)).takeRight(3000))
    PixelImageIO.read[RGBA](new File(dir, "frame.png")).get
  }

  /** A temporary folder, deleted when the JVM exits. */
  def tempDir(): File = {
    val dir = Files.createTempDirectory("prt-app").toFile
    def delete(f: File): Unit = { Option(f.listFiles).foreach(_.foreach(delete)); f.delete() }
    sys.addShutdownHook(delete(dir))
    dir
  }

  /** `path` below `dir`, its folders created. */
  def at(dir: File, path: String): File = { val f = new File(dir, path); f.getParentFile.mkdirs(); f }

  def write(f: File, text: String): File = { val w = new PrintWriter(f); w.write(text); w.close(); f }

  /** Square of side 200 around the origin in the plane z = 0, facing +z, as a 4×4 grid: vertices and quads. */
  val squarePoints: Seq[(Double, Double, Double)] = for (j <- 0 to 4; i <- 0 to 4) yield (i * 50.0 - 100, j * 50.0 - 100, 0.0)
  val squareQuads: Seq[Seq[Int]] = for (j <- 0 until 4; i <- 0 until 4) yield Seq(j * 5 + i, j * 5 + i + 1, j * 5 + i + 6, j * 5 + i + 5)

  /** Sphere of radius r (8 stacks, 16 slices) facing outwards: vertices and faces. */
  def sphere(r: Double): (Seq[(Double, Double, Double)], Seq[Seq[Int]]) = {
    def ring(k: Int) = (0 until 16).map(s => (k - 1) * 16 + 1 + s)
    val points = (0.0, 0.0, r) +: (for (k <- 1 to 7; s <- 0 until 16) yield {
      val (t, p) = (math.Pi * k / 8, 2 * math.Pi * s / 16)
      (r * math.sin(t) * math.cos(p), r * math.sin(t) * math.sin(p), r * math.cos(t))
    }) :+ ((0.0, 0.0, -r))
    val faces = (0 until 16).map(s => Seq(0, ring(1)(s), ring(1)((s + 1) % 16))) ++
      (for (k <- 1 until 7; s <- 0 until 16) yield Seq(ring(k)(s), ring(k + 1)(s), ring(k + 1)((s + 1) % 16), ring(k)((s + 1) % 16))) ++
      (0 until 16).map(s => Seq(113, ring(7)((s + 1) % 16), ring(7)(s)))
    (points, faces)
  }

  /** ASCII PLY of the given vertices and polygons, with uchar vertex colours `rgb` if given. */
  def ply(f: File, points: Seq[(Double, Double, Double)], faces: Seq[Seq[Int]], rgb: Option[(Int, Int, Int)] = None): File =
    write(f, s"ply\nformat ascii 1.0\nelement vertex ${points.size}\nproperty float x\nproperty float y\nproperty float z\n" +
      rgb.fold("")(_ => "property uchar red\nproperty uchar green\nproperty uchar blue\n") +
      s"element face ${faces.size}\nproperty list uchar int vertex_indices\nend_header\n" +
      points.map { case (x, y, z) => s"$x $y $z" + rgb.fold("") { case (r, g, b) => s" $r $g $b" } + "\n" }.mkString +
      faces.map(v => (v.size +: v).mkString("", " ", "\n")).mkString)

  /** The textured square as gzip MSH (stand-in layout) with its 2×2 PNG texture beside it. */
  def squareMsh(f: File): File = {
    val tex = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)
    for (x <- 0 to 1; y <- 0 to 1) tex.setRGB(x, y, new Color(230, 180 + 20 * x, 160 + 20 * y).getRGB)
    ImageIO.write(tex, "png", new File(f.getParentFile, "tex.png"))
    val w = new PrintWriter(new GZIPOutputStream(new FileOutputStream(f)))
    w.println(s"points 25"); squarePoints.foreach { case (x, y, z) => w.println(s"$x $y $z") }
    w.println(s"triangles 32"); squareQuads.foreach { q => w.println(s"${q(0)} ${q(1)} ${q(2)}"); w.println(s"${q(0)} ${q(2)} ${q(3)}") }
    w.println(s"texcoords 25"); squarePoints.foreach { case (x, y, _) => w.println(s"${(x + 100) / 200} ${(100 - y) / 200}") }
    w.println("texture tex.png")
    w.close()
    f
  }

  /** Lat-long environment map: bright sky above the horizon, dark ground below. */
  def environmentJpg(f: File): File = {
    val img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB)
    for (x <- 0 until 32; y <- 0 until 16) img.setRGB(x, y, (if (y < 8) new Color(200, 210, 255) else new Color(80, 70, 60)).getRGB)
    ImageIO.write(img, "jpg", f)
    f
  }

  /**
   * Morphable model of the square (stand-in HDF5 layout): shape component k lifts the vertices i with i % shapeComponents
   * == k in z; colour component k brightens the vertices i with i % colorComponents == k; unit basis columns.
   */
  def momoH5(f: File, shapeComponents: Int = 5, colorComponents: Int = 5, grey: Double = 0.7, shapeSdev: Double = 10.0): File = {
    val h5 = _root_.io.jhdf.HdfFile.write(f.toPath)
    val reference = h5.putGroup("reference")
    reference.putDataset("points", squarePoints.map { case (x, y, z) => Array(x, y, z) }.toArray)
    reference.putDataset("triangles", squareQuads.flatMap(q => Seq(Array(q(0), q(1), q(2)), Array(q(0), q(2), q(3)))).toArray)
    for ((part, mean, k, sdev) <- Seq(("shape", squarePoints.flatMap(p => Seq(p._1, p._2, p._3)), shapeComponents, shapeSdev),
                                     ("color", Seq.fill(75)(grey), colorComponents, 0.1))) {
      val g = h5.putGroup(part)
      g.putDataset("mean", mean.toArray)
      val member = (i: Int, c: Int) => (i / 3) % k == c && (part == "color" || i % 3 == 2)
      g.putDataset("basis", Array.tabulate(75, k)((i, c) => if (member(i, c)) 1 / math.sqrt((0 until 75).count(member(_, c))) else 0.0))
      g.putDataset("stddev", Array.fill(k)(sdev))
    }
    h5.close()
    f
  }

  def brightness(c: RGBA): Double = (c.r + c.g + c.b) / 3

  /** The square in the middle is lit (reddish with `red`), over the clear colour or, with `sky`, over the skybox. */
  def assertLit(f: PixelImage[RGBA], sky: Boolean = false, red: Boolean = false): Unit = {
    val (mesh, corner) = (f(320, 240), f(5, 5))
    assertTrue(s"mesh $mesh", mesh.a == 1 && brightness(mesh) > 0.02 && (!red || mesh.r > 2 * mesh.g))
    if (sky) assertTrue(s"sky $corner", corner.a == 1 && corner != mesh) else assertEquals(RGBA.BlackTransparent, corner)
  }
}
