/*
 * Provides two symmetric random-walk proposals that perturb the width and depth of every wrinkle
 * point with Gaussian noise, leaving point positions unchanged.
 */
package faces.wrinkles

import scalismo.sampling.{ ProposalGenerator, SymmetricTransitionRatio }
import scalismo.utils.Random

case class GaussianWrinkleSizeProposal(sdevWidth: Double, sdevDepth: Double)(implicit rnd: Random) extends ProposalGenerator[WrinkleParameter] with SymmetricTransitionRatio[WrinkleParameter] {
  override def propose(current: WrinkleParameter): WrinkleParameter = {
    // `updateW` and `updateD` are methods, so each point draws its own independent offsets.
    current.copy(wrinkles = current.wrinkles.map(w => Wrinkle(w.positions.map(p => WrinklePointParameter(p.position, p.width + updateW, p.depth + updateD)))))
  }

  private def updateW = rnd.scalaRandom.nextGaussian() * sdevWidth

  private def updateD = rnd.scalaRandom.nextGaussian() * sdevDepth
}

case class GaussianIndividualWrinkleSizeProposal(sdev: Double)(implicit rnd: Random)
    extends ProposalGenerator[WrinkleParameter] with SymmetricTransitionRatio[WrinkleParameter] {

  override def propose(current: WrinkleParameter): WrinkleParameter = {
    // Copying into an array lets each entry be replaced without touching `current`.
    val copy = current.wrinkles.toArray
    for (i <- copy.indices) {
      copy(i) = updateWrinkle(i, current)
    }
    current.copy(wrinkles = copy.toIndexedSeq)
  }

  private def update = rnd.scalaRandom.nextGaussian() * sdev

  private def updateWrinkle(selectionId: Int, current: WrinkleParameter): Wrinkle = {

    // One width offset and one depth offset are drawn per wrinkle and applied to all of its
    // points. For example, 0.3 added to widths 1 and 2 gives 1.3 and 2.3.
    val diffW = update
    val diffD = update
    val selected = current.wrinkles(selectionId)
    Wrinkle(selected.positions.map { p => WrinklePointParameter(p.position, p.width + diffW, p.depth + diffD)})
  }
}
