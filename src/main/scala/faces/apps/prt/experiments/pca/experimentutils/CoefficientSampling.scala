/*
 * Holds a sample count and a Double offset as one immutable case class value.
 */
package faces.apps.prt.experiments.pca.experimentutils

case class CoefficientSampling(samples: Int, offset: Double)
