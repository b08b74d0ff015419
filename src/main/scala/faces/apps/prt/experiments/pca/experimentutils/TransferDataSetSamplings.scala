/*
 * Holds fixed sequences of CoefficientSampling values for experiments to pick from, each built
 * once when the object is first accessed. Every entry passes 2 as its second argument; only the
 * first argument and the entry count vary.
 */
package faces.apps.prt.experiments.pca.experimentutils

/**
  * Collection of sampling definitions for PCA experiments.
  */
object TransferDataSetSamplings {
  /**
    * Seq(CoefficientSampling(225, 2))
    */
  val sampling_225p2 = Seq(CoefficientSampling(225, 2))
  /**
    * Seq(CoefficientSampling(15, 2), CoefficientSampling(15, 2))
    */
  val sampling_15p2_15p2 = Seq(CoefficientSampling(15, 2), CoefficientSampling(15, 2))
  /**
    * Seq(CoefficientSampling(6, 2), CoefficientSampling(6, 2), CoefficientSampling(6, 2))
    */
  val sampling_6p2_6p2_6p2 = Seq(CoefficientSampling(6, 2), CoefficientSampling(6, 2), CoefficientSampling(6, 2))
  /**
    * Seq(CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2))
    */
  val sampling_2p2_2p2_2p2 = Seq(CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2))
  val sampling_3p2_3p2_3p2 = Seq(CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2))
  /**
   * Four-entry version of the sequence above.
   */
  val sampling_3p2_3p2_3p2_3p2 = Seq(CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2))
  /**
   * Thirteen identical entries; the 13d suffix gives this count instead of spelling out each
   * entry.
   */
  val sampling_2p2_13d = Seq(
    CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2),
    CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2),
    CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2),
    CoefficientSampling(2, 2)
  )
  /**
   * Five identical entries, named entry by entry unlike sampling_2p2_13d.
   */
  val sampling_2p2_2p2_2p2_2p2_2p2 = Seq(CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2), CoefficientSampling(2, 2))

  /**
   * Order is kept: two entries with first argument 2, then four with 3.
   */
  val sampling_2p2_2p2_3p2_3p2_3p2_3p2 = Seq(CoefficientSampling(2, 2), CoefficientSampling(2, 2),CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2))
  /**
   * Same as the previous sequence with one more (3, 2) entry, seven in total.
   */
  val sampling_2p2_2p2_3p2_3p2_3p2_3p2_3p2 = Seq(CoefficientSampling(2, 2), CoefficientSampling(2, 2),CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2), CoefficientSampling(3, 2))

}
