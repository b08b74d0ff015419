// Stand-in for scalaplot 0.0.4 (org.sameersingh.scalaplot, built for Scala 2.10, does not load on 2.12): the members the
// project calls. Line charts are drawn with JFreeChart 1.5 (headless); output(PNG(dir, name), chart) writes dir + name + ".png".
package org.sameersingh.scalaplot

import java.io.File

import org.jfree.chart.{ChartFactory, ChartFrame, ChartUtils}
import org.jfree.chart.plot.PlotOrientation
import org.jfree.data.xy.XYSeriesCollection

trait XYSeries { def name: String; def points: Seq[(Double, Double)] }
class MemXYSeries(val points: Seq[(Double, Double)], val name: String = "Label") extends XYSeries

class XYData(series: XYSeries*) {
  val serieses = scala.collection.mutable.ArrayBuffer(series: _*)
  def +=(s: XYSeries): Unit = serieses += s
}

class NumericAxis(val label: String, val range: Option[(Double, Double)])
class XYChart(val title: String, val data: XYData, val x: NumericAxis, val y: NumericAxis, val showLegend: Boolean) {
  def toJFree = {
    val coll = new XYSeriesCollection()
    for (s <- data.serieses) {
      val js = new org.jfree.data.xy.XYSeries(s.name, false, true)
      s.points.foreach { case (a, b) => js.add(a, b) }
      coll.addSeries(js)
    }
    val c = ChartFactory.createXYLineChart(title, x.label, y.label, coll, PlotOrientation.VERTICAL, showLegend, false, false)
    x.range.foreach { case (lo, hi) => c.getXYPlot.getDomainAxis.setRange(lo, hi) }
    y.range.foreach { case (lo, hi) => c.getXYPlot.getRangeAxis.setRange(lo, hi) }
    c
  }
}

object Implicits {
  case class PNG(dir: String, fnamePrefix: String)
  object GUI
  case class Y(ys: Seq[Double], label: String = "Label")

  def Axis(label: String = "", range: Option[(Double, Double)] = None) = new NumericAxis(label, range)
  def xyChart(data: XYData, title: String = "", x: NumericAxis = Axis(), y: NumericAxis = Axis(), showLegend: Boolean = false) =
    new XYChart(title, data, x, y, showLegend)

  implicit def pairSeqToSeries(points: Seq[(Double, Double)]): XYSeries = new MemXYSeries(points)
  implicit def xyspecToSeries(xy: (Seq[Double], Y)): XYSeries = new MemXYSeries(xy._1 zip xy._2.ys, xy._2.label)

  /** Writes the chart as an 800x600 PNG and returns the file's path. */
  def output(png: PNG, chart: XYChart): String = {
    val f = new File(png.dir + png.fnamePrefix + ".png")
    ChartUtils.saveChartAsPNG(f, chart.toJFree, 800, 600)
    f.getPath
  }
  def output(gui: GUI.type, chart: XYChart): Unit = {
    val frame = new ChartFrame(chart.title, chart.toJFree)
    frame.pack()
    frame.setVisible(true)
  }
}
