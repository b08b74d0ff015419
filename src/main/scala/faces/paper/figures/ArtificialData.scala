/*
 * Builds a synthetic dataset: ten faces sampled from the neutral part of a morphable model are
 * each rendered with a PRT renderer under ten randomly chosen environment maps. For each of the
 * hundred pairs it writes the image, the render parameters, and twelve named landmarks in 3D and
 * projected 2D. 3D landmarks come from the model's landmark point ids on the reconstructed mesh,
 * and 2D ones from the render transform.
 */
package faces.paper.figures

import java.io.File

import faces.apps.prt.transferrenderer.EnvironmentMaps
import faces.paper.model.DefaultRenderingModel
import faces.render.prt.parametricrendering.ParametricPrtImageRender
import scalismo.faces.image.BufferedImageConverter
import scalismo.faces.io.{MoMoIO, PixelImageIO, RenderParameterIO, TLMSLandmarksIO}
import scalismo.faces.landmarks.{TLMSLandmark2D, TLMSLandmark3D}
import scalismo.faces.mesh.VertexColorMesh3D
import scalismo.faces.momo.MoMo
import scalismo.faces.parameters.RenderParameter
import scalismo.faces.sampling.face.MoMoRenderer
import scalismo.geometry.Point2D
import scalismo.utils.Random

object ArtificialData {

  def main(args: Array[String]) {

    lazy val model = MoMoIO.read(new File("/home/jdoe/work/gamma-correct/model/basel_synthetic_l7_bfm_pca.h5")).get: MoMo

    lazy val momoRenderer = MoMoRenderer(model)

    def prtRenderer(mesh : VertexColorMesh3D) : ParametricPrtImageRender = {
      DefaultRenderingModel.getRenderer(mesh.shape, mesh.color)
    }

    val baseout = "/home/jdoe/tmp/"

    implicit val rnd = Random(1024)

    scalismo.initialize()

    val modelShadows = MoMoIO.read(new File("/home/jdoe/work/gamma-correct-shadow-correct/model/basel_synthetic_l7_bfm_pca_shadow_corrected.h5")).get: MoMo

    val param = RenderParameter.defaultSquare

    val ids = IndexedSeq(
      "left.nose.wing.tip",
      "center.nose.tip",
      "left.eye.corner_outer",
      "right.lips.corner",
      "left.eye.corner_inner",
      "center.lips.upper.outer",
      "center.chin.tip",
      "right.nose.wing.tip",
      "center.lips.lower.outer",
      "left.lips.corner",
      "right.eye.corner_outer",
      "right.eye.corner_inner")

    val faces: Seq[VertexColorMesh3D] = (0 until 10).map { id =>
      modelShadows.neutralModel.sample
    }

    val envmaps = (0 until 10).map { id =>
      val env = EnvironmentMaps.selectRandomEnvMap()
      env._1
    }

    for((faceMesh, fidx) <- faces.zipWithIndex) {
      // Projects the sample onto model coefficients and rebuilds the instance, so the rendered
      // face is the model's own reconstruction of the sample.
      val inst = modelShadows.coefficients(faceMesh)
      val face = modelShadows.instance(inst)
      val render = prtRenderer(face)



      for((envmap, eidx) <- envmaps.zipWithIndex) {

        val rps = param.withEnvironmentMap(envmap)
        val rendering = render.renderImage(rps)

        // Names encode face and environment-map index, e.g. artificial_2_7.png for face 2 under
        // map 7.
        PixelImageIO.write(rendering, new File(baseout + s"artificial_${fidx}_${eidx}.png"), BufferedImageConverter.ConverterRGBA).get
        RenderParameterIO.write(rps, new File(baseout + s"artificial_${fidx}_${eidx}.rps")).get

        val lms3d = ids.map { lmid =>
          val t = rps.renderTransform
          println(lmid)
          // Throws if the model lacks this landmark id; the id is printed first, so the failing
          // name shows.
          val ptid = modelShadows.landmarkPointId(lmid).get
          val lm3d = face.shape.position.atPoint(ptid)
          TLMSLandmark3D(lmid, lm3d, visible = true)
        }

        // Keeps x and y of the transformed point and drops depth; visibility is copied, so it is
        // always true.
        val lms2d = lms3d.map { lm => val p = rps.renderTransform(lm.point); TLMSLandmark2D(lm.id, Point2D(p.x, p.y), lm.visible) }

        TLMSLandmarksIO.write2D(lms2d, new File(baseout + s"/artificial_${fidx}_${eidx}_face0.tlms")).get
        TLMSLandmarksIO.write3D(lms3d, new File(baseout + s"/artificial_${fidx}_${eidx}_face0_3d.tlms")).get

        print(".")
      }
    }
  }

}
