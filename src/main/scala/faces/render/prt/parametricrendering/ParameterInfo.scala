package faces.render.prt.parametricrendering

/**
  * Describes a technique parameter: whether it enters the transfer signature, the auxiliary-data signature, and
  * whether its hash is consistent across runs (non-strict signatures keep only those).
  */
case class ParameterInfo(name: String, affectsTransfer: Boolean, affectsAuxiliaryData: Boolean, consistentHashes: Boolean) {
  /** Enters at least every signature that `o` enters. */
  def isEquallyStrictOrStricterThan(o: ParameterInfo): Boolean =
    (affectsTransfer || !o.affectsTransfer) && (affectsAuxiliaryData || !o.affectsAuxiliaryData) && (consistentHashes || !o.consistentHashes)
}

object ParameterInfo {
  /** The flags as the techniques write them: transfer if reported, relevant and used for multiple bounces;
    * auxiliary data if reported in progress or high-quality output; consistent hashes if human readable. */
  def apply[T](name: String,
               isHumanReadable: Boolean = true,
               reportInSummary: Boolean = true,
               isRelevant: Boolean = true,
               outputIfMultipleBounces: Boolean = true,
               reportProgress: Boolean = false,
               outputIfHighQuality: Boolean = false): ParameterInfo =
    new ParameterInfo(name, reportInSummary && isRelevant && outputIfMultipleBounces, reportProgress || outputIfHighQuality, isHumanReadable)
}
