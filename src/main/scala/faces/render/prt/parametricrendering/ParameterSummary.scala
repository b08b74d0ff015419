package faces.render.prt.parametricrendering

/**
  * Provides a summary of parameters for parametric rendering.
  *
  * @param parameters A map of parameterInfos and the corresponding values.
  */
final case class ParameterSummary(parameters: Map[ParameterInfo, Any]) {

  /**
    * Produces a new, non-mutable copy of the current summary in which the entries with the same ParameterInfo name
    * as the passed parameters are replaced by the passed parameters. Every passed ParameterInfo must already be in
    * this summary and must not be less strict than the one it replaces.
    */
  def replace(moreParameters: (ParameterInfo, Any)*): ParameterSummary = {
    // make sure we're not trying to sneak in modified infos when _replace_ing
    for (parameter <- moreParameters) {
      val parameterToOverride = parameters.find(_._1.name == parameter._1.name)
      require(parameterToOverride.isDefined, s"""Cannot replace ParameterInfo for "${parameter._1.name}", because there is no such entry in the summary.""")
      require(parameter._1.isEquallyStrictOrStricterThan(parameterToOverride.get._1), s"""New parameter for "${parameter._1.name}" must not be less strict than current parameter. C.f. ParameterInfo.isEquallyStrictOrStricterThan().""")
    }

    // Old entries are dropped by name rather than by whole ParameterInfo, so an entry whose info
    // differs in other fields is still replaced.
    new ParameterSummary(parameters.filterNot(p => moreParameters.exists(_._1.name == p._1.name)) ++ moreParameters)
  }

  /**
    * Produces a new, non-mutable copy of the current summary, containing the parameters of the current summary
    * and the parameters passed. The passed ParameterInfos must not yet be in this summary. If you want to replace
    * a ParameterInfo use replace.
    */
  def append(moreParameters: (ParameterInfo, Any)*): ParameterSummary = {
    // make sure the new parameters don't already exist in the summary
    require(
      moreParameters.forall(k => !parameters.exists(_._1.name == k._1.name)),
      """Cannot append identical ParameterInfo twice. To override ParameterInfos, please use replace.""")

    new ParameterSummary(parameters ++ moreParameters)
  }

  /**
    * Produces a new, non-mutable copy of the current summary that only contains all parameters that affect transfer.
    */
  def getTransferParameters: ParameterSummary =
    new ParameterSummary(parameters.filterKeys(x => x.affectsTransfer))

  /**
    * Produces a new, non-mutable copy of the current summary that only contains all parameters that affect auxiliary
    * data.
    */
  def getAuxiliaryParameters: ParameterSummary =
    new ParameterSummary(parameters.filterKeys(x => x.affectsAuxiliaryData))


  /**
    * Computes a 64bit signature for the given combination of parameters.
    *
    * If strict is set, all parameters are considered and the upper 4 bytes of the result are 0x00000001.
    * Otherwise, parameters that can potentially have inconsistent hashes are ignored and the upper 4 bytes
    * are 0. The lower 4 bytes hold the hashcode of the considered parameters.
    *
    * @param strict whether parameters with possibly inconsistent hashes are included
    * @return 0xshashcode, where s is 0x00000001 if a signature is "strict" and 0x00000000 otherwise.
    */
  def parameterSignature(strict: Boolean): Long = {
    // An entry is kept when its info has consistent hashes or when strict is set, so strict
    // signatures cover every parameter.
    val hashCode = parameters.filter(x => !(!x._1.consistentHashes && !strict)).hashCode()

    // The mask stops a negative Int hash from sign-extending into the upper bytes. For example, a
    // hash of -1 becomes 0x00000000FFFFFFFF, and the strict form is 0x00000001FFFFFFFF.
    if (strict)
      (hashCode & 0x00000000FFFFFFFFL) | 0x0000000100000000L
    else
      hashCode & 0x00000000FFFFFFFFL
  }

  override def toString: String = {
    val sb = new StringBuilder
    // Appending 0 keeps max from failing on an empty summary. For names "a" and "abc" the width is
    // 4, so "a:" becomes "a:  ".
    val longestNameLength = (parameters.keySet.toIndexedSeq.map(x => x.name.length) :+ 0).max + 1 // length should be at least 0 + 1 (due to the ":" we add)
    val (consistentHashes, inconsistentHashes) = parameters.partition(x => x._1.consistentHashes)

    // primarily processes parameters with consistent hashes
    sb.append("Parameters:\n\n")
    for ((key, value) <- consistentHashes.toIndexedSeq.sortBy(_._1.name)) {
      // padTo with a String element yields a sequence rather than a String, so mkString joins it
      // back.
      val paddedValue = (key.name + ":").padTo(longestNameLength, " ").mkString
      sb.append(s"$paddedValue \t$value\n")
    }
    sb.append("\n")

    // processes parameters with inconsistent hashes
    sb.append("Parameters with (possibly) inconsistent hashes:\n\n")
    for ((key, value) <- inconsistentHashes.toIndexedSeq.sortBy(_._1.name)) {
      val paddedValue = (key.name + ":").padTo(longestNameLength, " ").mkString
      sb.append(s"$paddedValue \t$value\n")
    }

    sb.append("\n")
    sb.mkString
  }
}

object ParameterSummary {

  /**
   * Entries are not checked by name here, and for an identical ParameterInfo key the later value
   * wins.
   */
  def apply(data: (ParameterInfo, Any)*): ParameterSummary = {
    new ParameterSummary(Map(data: _*))
  }
}
