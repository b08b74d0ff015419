package faces.render.prt.parametricrendering.decorators

import java.nio.file.{Files, Path, Paths}

import faces.render.prt.io.{GreyOrRGBIO, IOImplementation, occlusionInformationIO, transferIO, PersistentCaching => PersistentIOCaching}
import faces.render.prt.io.parametric.UniversalPrtAuxiliaryDataIO
import faces.render.prt.numerics.VectorsOnUnitSphere
import faces.render.prt.parametricrendering.{ParameterSummary, ParametricPrtTechnique, TechniqueParameters}
import faces.render.prt.transfersimulation.{OcclusionInformation, Transfer}
import faces.render.prt.GreyOrRGB
import scalismo.mesh.TriangleMesh3D

/**
  * The PersistentCaching decorator stores all the precomputed data on disk.
  * If the generation of data is costly, it is strongly advised to use this decorator!
  * The types of data precomputed by PRT techniques include:
  *   - [[faces.render.prt.transfersimulation.OcclusionInformation]]
  *   - the technique's auxiliary data (`TData`)
  *   - [[faces.render.prt.transfersimulation.Transfer]]
  *
  * @constructor Wraps a given PRT technique for caching its precomputed results.
  * @param technique
  *   The PRT technique for which results should be cached.
  * @example {{{
  *   // Using default settings is fine, but caching path, behaviour, etc. may be customized:
  *   val cachedTechnique = PersistentCaching(technique)
  *     .withCachingPath("/custom_path/prtdata/")
  *     .allowAmbiguousCaching
  *     .recalculateOcclusion
  *     .enableLoggingToConsole
  * }}}
  */
case class PersistentCaching[TParams <: TechniqueParameters, TData] private
(
  technique: ParametricPrtTechnique[TParams, TData],
  cachePath: Path = Paths.get("./prtcache/"),
  strict: Boolean = true,
  loggingEnabled: Boolean = false,
  alwaysRecalculateAuxiliaryData: Boolean = true,
  alwaysRecalculateOcclusion: Boolean = false,
  alwaysRecalculateTransfer: Boolean = false,
  optionalAuxDataIO: Option[PersistentCaching.AuxiliaryDataIO[_, _]] = None
) extends TechniqueDecorator[TParams, TData] {

  /**
    * Configure the path where precomputed data should be cached in persistent memory.
    * Default caching path is ''"./prtcache/"''.
    */
  def withCachingPath(path: String): PersistentCaching[TParams, TData] = {
    // Relative paths resolve against the working directory. The directory is not created here.
    this.copy(cachePath = Paths.get(path))
  }

  /**
    * Tells PersistentCaching to to recalculate the occlusion information and store the result in persistent memory,
    * overwriting potentially existing files. Is useful when prior loading of files failed for some reason but
    * recalculation and persistent storage is possible.
    */
  def recalculateOcclusion: PersistentCaching[TParams, TData] = {
    this.copy(alwaysRecalculateOcclusion = true)
  }

  /**
    * Tells PersistentCaching to to attempt loading the occlusion information from persistent memory and to recalculate
    * and store the information only if loading fails.
    */
  def cacheOcclusion: PersistentCaching[TParams, TData] = {
    this.copy(alwaysRecalculateOcclusion = false)
  }

  /**
    * Tells PersistentCaching to to recalculate the PRT transfer and store the result in persistent memory,
    * overwriting potentially existing files. Is useful when prior loading of files failed for some reason but
    * recalculation and persistent storage is possible.
    */
  def recalculateTransfer: PersistentCaching[TParams, TData] = {
    this.copy(alwaysRecalculateTransfer = true)
  }

  /**
    * Tells PersistentCaching to to attempt loading the PRT transfer from persistent memory and to recalculate
    * and store the information only if loading fails.
    */
  def cacheTransfer: PersistentCaching[TParams, TData] = {
    this.copy(alwaysRecalculateTransfer = false)
  }

  /**
    * Tells PersistentCaching to to recalculate the auxiliary data and store the result in persistent memory,
    * overwriting potentially existing files. Is useful when prior loading of files failed for some reason but
    * recalculation and persistent storage is possible.
    */
  def recalculateAuxiliaryData: PersistentCaching[TParams, TData] = {
    // The stored IO is kept, so cacheAuxiliaryData can later switch back without supplying it
    // again.
    this.copy(alwaysRecalculateAuxiliaryData = true)
  }

  /**
    * Tells PersistentCaching to to attempt loading the auxiliary data from persistent memory and to recalculate
    * and store the information only if loading fails.
    */
  def cacheAuxiliaryData(implicit dataIO: PersistentCaching.AuxiliaryDataIO[TParams, TData])
  : PersistentCaching[TParams, TData] = {
    // Both fields are set together, because loading is only attempted when an IO is present.
    this.copy(alwaysRecalculateAuxiliaryData = false, optionalAuxDataIO = Some(dataIO))
  }

  /**
    * Allow PersistentCaching to share precomputed data between different parameter-settings for the PRT technique,
    * when possibly ambiguous filenames are generated, i.e. as long as the parameters' hashes collide.
    * This is often acceptable, when hashes have been implemented to reflect changes in significant attributes.
    * Is disabled by default, for safety.
    */
  def allowAmbiguousCaching: PersistentCaching[TParams, TData] = {
    // Hash collisions between different parameter settings will then reuse the same cached files.
    this.copy(strict = false)
  }

  /**
    * Tells PersistentCaching to enforce unique names for files generated, such that precomputed data will never
    * collide, even if parameter-hashes do. This is the default behaviour.
    */
  def enforceUnambiguousCaching: PersistentCaching[TParams, TData] = {
    this.copy(strict = true)
  }

  /**
    * Enables outputting status messages to the console, which lets you know when data was generated, stored in
    * persistent memory or loaded from persistent memory. By default, logging is disabled.
    */
  def enableLoggingToConsole: PersistentCaching[TParams, TData] = {
    this.copy(loggingEnabled = true)
  }

  /**
    * Disables outputting status messages to the console, which lets you know when data was generated, stored in
    * persistent memory or loaded from persistent memory. By default, logging is disabled.
    */
  def disableLoggingToConsole: PersistentCaching[TParams, TData] = {
    this.copy(loggingEnabled = false)
  }

  /**
    * @inheritdoc
    * @note   If the precomputation is not found on disk using generateAndStore to generate and store the result
    *         in persistent memory before returning it.<br>
    *         Tries loading from persistent memory otherwise.
    */
  override def precomputeOcclusion(parameters: TParams): OcclusionInformation = {

    // The occlusion file key is only the sample count taken from VectorsOnUnitSphere, plus
    // "noocclusion" when occlusion is disabled. Enabled and disabled results therefore never share
    // a file, and strict has no effect on occlusion file names.
    val settings =
      if (parameters.occlusionEnabled)
        Seq(VectorsOnUnitSphere.toIndexedSeq(parameters.occlusionRaycastSamples).size)
      else
        Seq(VectorsOnUnitSphere.toIndexedSeq(parameters.occlusionRaycastSamples).size, "noocclusion")

    val file = getFilePath("occlusion", "occlusion", parameters.mesh, settings: _*)
    precomputeOcclusionCached(parameters, file)
  }

  /**
    * @inheritdoc
    * @note   If the precomputation is not found on disk using generateAndStore to generate and store the result
    *         in persistent memory before returning it.<br>
    *         Tries loading from persistent memory otherwise.
    */
  override def precomputeAuxiliaryData(parameters: TParams): TData = {

    // Only the auxiliary parameters form the key, so technique settings outside them share one
    // cached file.
    val auxiliaryParameters = parameters.summary.getAuxiliaryParameters
    // strict is passed into the signature, so toggling it can change file names and make earlier
    // cache files unreachable.
    val parameterSignature = auxiliaryParameters.parameterSignature(strict)
    val file = getFilePath("auxiliary", "aux", parameters.mesh, parameterSignature)
    // The info file shares the data file's signature but has the "txt" extension and a trailing
    // "info" setting. This keeps it next to the data file without clashing with it.
    val infoFile = getFilePath("auxiliary", "txt", parameters.mesh, parameterSignature, "info")

    val (data, hasBeenGenerated) = precomputeAuxDataCached(parameters, file)
    // The info file is written only after generation, so loading from disk leaves an existing info
    // file untouched.
    if (hasBeenGenerated)
      writeInfoFile(auxiliaryParameters, infoFile, "Auxiliary")

    data
  }

  /**
    * @inheritdoc
    * @note   If the simulation is not found on disk tries using generateAndStore to generate and store the result
    *         in persistent memory before returning it.<br>
    *         Tries loading from persistent memory otherwise.
    */
  override def simulateTransfer(
    parameters: TParams,
    occlusion: OcclusionInformation,
    data: TData
  ): GreyOrRGB[Transfer] = {

    // The occlusion's own raycast directions replace the requested samples, so the transfer
    // signature and simulation match the occlusion actually used, whether it was loaded or
    // generated.
    val paramsWCachedOcclusion = parameters.withOcclusionRaycastSamples(occlusion.raycastDirections)
    val transferParameters = paramsWCachedOcclusion.summary.getTransferParameters
    val parameterSignature = transferParameters.parameterSignature(strict)
    val file = getFilePath("transfer", "transfer", parameters.mesh, parameterSignature)
    val infoFile = getFilePath("transfer", "txt", parameters.mesh, parameterSignature, "info")

    // The adjusted parameters are passed on, so the simulated transfer agrees with the file name
    // it is stored under.
    val (rgb, hasBeenGenerated) = simulateTransferCached(paramsWCachedOcclusion.asInstanceOf[TParams], occlusion, data, file)
    if (hasBeenGenerated)
      writeInfoFile(transferParameters, infoFile, "Transfer")

    rgb
  }

  /* ====== PRIVATE CACHING HELPERS ====== */

  /**
    * Tries loading the precomputed occlusion information from disk.
    * If loading fails, the information is generated and persistently stored for future use.
    * @param occlusionFile Denotes exactly where to store (or load from) the precomputed occlusion information.
    * @return The occlusion information.
    */
  private def precomputeOcclusionCached(
    parameters: TParams,
    occlusionFile: Path
  ): OcclusionInformation = {
    // The generated flag is dropped here, so occlusion never gets an info file.
    loadOrGenerateAndStore(
      super.precomputeOcclusion(parameters),
      occlusionFile,
      alwaysRecalculateOcclusion,
      "OcclusionInformation"
    )(occlusionInformationIO)._1
  }

  /**
    * Tries loading the precomputed PRT auxiliary data from disk.
    * If loading fails, the data is generated and persistently stored for future use.
    * @param auxDataFile Denotes exactly where to store (or load from) the precomputed data.
    * @return Whether the information has been generated during this method call, and a tuple of the precomputed data
    *           and a boolean, indicating whether the data had to be regenerated.
    * @note The boolean is `true` if data is generated, `false` if it is loaded.
    */
  private def precomputeAuxDataCached(
    parameters: TParams,
    auxDataFile: Path
  ): (TData, Boolean) = optionalAuxDataIO match {

    // Without an auxiliary IO the data is recomputed on every call and reported as not generated,
    // so no info file is written.
    case None => (super.precomputeAuxiliaryData(parameters), false)
    case Some(auxDataIO) => loadOrGenerateAndStore(
      super.precomputeAuxiliaryData(parameters),
      auxDataFile,
      alwaysRecalculateAuxiliaryData,
      "Auxiliary Data")(
      auxDataIO.asInstanceOf[PersistentCaching.AuxiliaryDataIO[TParams, TData]].getAuxDataIO(parameters)
    )
  }

  /**
    * Tries loading the PRT transfer from disk.
    * If loading fails, the transfer is calculated and persistently stored for future use.
    * @param transferFile Denotes exactly where to store (or load from) the PRT transfer.
    * @return Whether the information has been generated during this method call, and precomputed PRT transfer.
    * @note The boolean is `true` if data is generated, `false` if it is loaded.
    */
  private def simulateTransferCached(
    parameters: TParams,
    occlusion: => OcclusionInformation,
    data: => TData,
    transferFile: Path
  ): (GreyOrRGB[Transfer], Boolean) = {
    // The generator is by-name, so the wrapped technique's simulation runs only when the caching
    // helper evaluates it.
    loadOrGenerateAndStore(
      super.simulateTransfer(parameters, occlusion, data),
      transferFile,
      alwaysRecalculateTransfer,
      "Transfer"
    )(GreyOrRGBIO.get(transferIO))
  }

  /**
    * Attempts to load the precomputed data from persistent memory if the file exists.
    * If no file is found, the data is generated and stored in persistent memory.
    * @return Whether the information has been generated during this method call, and the data.
    *           The boolean is `true` if data is generated, `false` if it is loaded.
    */
  private def loadOrGenerateAndStore[A](
    generator: => A,
    file: Path,
    recalculate: Boolean,
    nameCached: String
  )(implicit io: IOImplementation[A]): (A, Boolean) = {

    // This is used only as the log prefix.
    val nameCaching = this.getClass.getSimpleName
    // This is set inside the by-name generator block, so it becomes true only if the caching
    // helper actually runs that block.
    var generated = false

    val data =
      if (recalculate) PersistentIOCaching.generateAndStore(file)({ generated = true; generator })(io) else if (loggingEnabled) {
        PersistentIOCaching.loadOrGenerateAndStore[A](file)(
          {
            println(s"[$nameCaching]: Generating $nameCached and storing result in persistent memory...")
            generated = true
            // The generator is evaluated between the two messages, so the second message appears
            // only if generation did not throw.
            val result = generator
            println(s"[$nameCaching]: Generated and stored $nameCached.")
            result
          },
          println(s"[$nameCaching]: Loading $nameCached from persistent memory..."),
          error => println(s"[$nameCaching]: Could not load $nameCached from persistent memory. Error:\n$error"),
          error => println(s"[$nameCaching]: Could not store $nameCached in persistent memory. Error:\n$error")
        )(io)
      } else {
        PersistentIOCaching.loadOrGenerateAndStore[A](file)(
          {
            generated = true
            generator
          }
        )(io)
      }

    (data, generated)
  }

  /* ====== THE FOLLOWING ARE JUST SMALL HELPERS ====== */

  private def getFilePath(
    fileType: String,
    fileExtension: String,
    mesh: TriangleMesh3D,
    settings: Any*
  ): Path = {

    // fileType comes first in the name. For example, a mesh hashCode of -1 with signature "abc"
    // gives "mesh_4294967295-transfer_abc.transfer" under cachePath.
    val nameSeq = fileType +: settings
    // the mesh hash is printed as an unsigned 32-bit value
    val name = s"mesh_${mesh.hashCode & 0xffffffffL}-${nameSeq.mkString("_")}.$fileExtension"
    cachePath.resolve(name)
  }

  // Writes an info-file that contains all the info from [[ParameterSummary]]
  private def writeInfoFile(params: ParameterSummary, infoFile: Path, dataName: String): Path = {
    val parameterSignature = params.parameterSignature(strict)
    val strictNote1 = if (strict) "(strict)" else ""
    val strictNote2 =
      if (strict)
        "Note: All of the above parameters (including parameters with possibly inconsistent hashes) " +
          s"\n      contribute to the signature ($parameterSignature)."
      else
        "Note: Only the parameters with consistency-guaranteed hashes " +
          s"\n      contribute to the signature ($parameterSignature)."

    val summary =
      s"""Parameter Summary for $dataName Data with Signature $parameterSignature $strictNote1
         |
         |$params
         |
         |$strictNote2
         |
      """.stripMargin

    // Files.write creates the file or truncates an existing one. It throws if the cache directory
    // does not exist. getBytes uses the platform default charset.
    Files.write(infoFile, summary.getBytes)
  }
}

case object PersistentCaching {

  def apply[TParams <: TechniqueParameters, TData](
    technique: ParametricPrtTechnique[TParams, TData]
  ): PersistentCaching[TParams, TData] = {
    // The constructor is private, so this is the only way to build an instance. Remaining fields
    // keep their defaults: strict naming, no logging, auxiliary IO unset.
    new PersistentCaching[TParams, TData](technique, Paths.get("./prtcache/"))
  }

  // Helper type class, in case users want to customize the TData type of their technique and still use the cache decorators
  // The `getAuxDataIO` method receives TechniqueParameters as an input parameter, such that its implementations may
  // adjust and/or adapt to the parameters before returning an appropriate IOImplementation
  abstract class AuxiliaryDataIO[TParams, TData] {
    /**
     * Implementations may inspect the parameters to pick an IO. The result must read and write
     * exactly the TData the technique produces.
     */
    def getAuxDataIO(parameters: TParams): IOImplementation[TData]
  }

  // This provides auxiliary data IO implicitly.
  implicit def universalPrtAuxiliaryDataIO: UniversalPrtAuxiliaryDataIO.type = UniversalPrtAuxiliaryDataIO
}
