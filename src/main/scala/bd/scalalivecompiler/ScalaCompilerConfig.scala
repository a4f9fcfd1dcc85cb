package bd.scalalivecompiler

import ScalaCompilerConfig._
import com.typesafe.config.{Config, ConfigUtils}

/**
  * A configuration for ScalaCompiler class and its workers.
  */
case class ScalaCompilerConfig(workDirectory: String = workDirectory,
                               sourcesSubdir: String = sourcesSubdir,
                               targetSubdir: String = targetSubdir,
                               defaultCleanWorkDirectoryAfterCompilation: Boolean = defaultCleanWorkDirectoryAfterCompilation,
                               defaultCompilationTimeoutInMilliseconds: Option[Int] =
                               defaultCompilationTimeoutInMilliseconds,
                               scalaCompilerProgressConfig: ScalaCompilerProgressConfig,
                               directoryCompilationWorkerProgressConfig: DirectoryCompilationWorkerProgressConfig,
                               sourcesCompilationWorkerProgressConfig: SourcesCompilationWorkerProgressConfig)

/**
 * The constants here serve both as the case class defaults and as fallbacks for absent keys in
 * apply, so changing one changes both paths. The timeout keeps None when unset, meaning no time
 * limit.
 */
object ScalaCompilerConfig {

  /**
    * A main directory for the ScalaCompiler. This directory should be
    * rebuildable, so it should not contain any important data.
    */
  final val workDirectory = "workspace/ScalaCompiler"

  /**
    * A subdirectory (of the work directory) where the Scala sources are stored
    */
  final val sourcesSubdir = "sources"

  /**
    * A subdirectory (of the work directory) where the compiled classes are stored
    */
  final val targetSubdir = "compiled"

  /**
    * Default value for a configuration setting specifying whether the work
    * directory should be cleaned after the compilation is complete.
    */
  final val defaultCleanWorkDirectoryAfterCompilation = true

  /**
    * Default value for a compilation timeout. If not None the compilation
    * process will be stopped after the specified number of milliseconds.
    */
  final val defaultCompilationTimeoutInMilliseconds = None

  /**
   * The section name is the simple class name, so renaming the class renames the section it is
   * read from, and existing configuration files stop matching.
   */
  final val topConfigKey = classOf[ScalaCompilerConfig].getSimpleName
  /**
   * These keys are relative to the section passed to apply, not to the configuration root.
   */
  final val workDirectoryConfigKey = "workDirectory"
  final val sourcesSubdirConfigKey = "sourcesSubdir"
  final val targetSubdirConfigKey = "targetSubdir"
  final val defaultCleanWorkDirectoryAfterCompilationConfigKey = "defaultCleanWorkDirectoryAfterCompilation"
  final val defaultCompilationTimeoutInMillisecondsConfigKey = "defaultCompilationTimeoutInMilliseconds"

  /**
   * Typesafe Config's getConfig throws when the section is missing or is not an object, so this
   * never falls back to defaults for an absent section.
   */
  def fromTopKey(c: Config): ScalaCompilerConfig = ScalaCompilerConfig(c.getConfig(topConfigKey))

  /**
    * Creates a compiler config from the given Typesafe Config object
    */
  def apply(c: Config): ScalaCompilerConfig = ScalaCompilerConfig(
    workDirectory = ConfigUtils.eventuallyGet[String](c, workDirectoryConfigKey).
      getOrElse(ScalaCompilerConfig.workDirectory),
    sourcesSubdir = ConfigUtils.eventuallyGet[String](c, sourcesSubdirConfigKey).
      getOrElse(ScalaCompilerConfig.sourcesSubdir),
    targetSubdir = ConfigUtils.eventuallyGet[String](c, targetSubdirConfigKey).
      getOrElse(ScalaCompilerConfig.targetSubdir),
    defaultCleanWorkDirectoryAfterCompilation =
      ConfigUtils.eventuallyGet[Boolean](c, defaultCleanWorkDirectoryAfterCompilationConfigKey).
        getOrElse(ScalaCompilerConfig.defaultCleanWorkDirectoryAfterCompilation),
    defaultCompilationTimeoutInMilliseconds =
      ConfigUtils.eventuallyGet[Int](c, defaultCompilationTimeoutInMillisecondsConfigKey).
        orElse(ScalaCompilerConfig.defaultCompilationTimeoutInMilliseconds),
    scalaCompilerProgressConfig = ScalaCompilerProgressConfig.fromTopKey(c),
    directoryCompilationWorkerProgressConfig = DirectoryCompilationWorkerProgressConfig.fromTopKey(c),
    sourcesCompilationWorkerProgressConfig = SourcesCompilationWorkerProgressConfig.fromTopKey(c)
  )
}
