package bd.scalalivecompiler

import com.typesafe.config.Config

/**
 * Module and state names that an actor puts in its progress notifications. Each is read from
 * the section named after its class, inside the ScalaCompilerConfig section; the defaults are in
 * reference.conf.
 */
object ProgressConfig {
  final val moduleNameConfigKey = "moduleName"
  final val stateNameConfigKey = "stateName"

  def fromTopKey[T](c: Config, topConfigKey: String)(create: (String, String) => T): T = {
    val section = c.getConfig(topConfigKey)
    create(section.getString(moduleNameConfigKey), section.getString(stateNameConfigKey))
  }
}

case class ScalaCompilerProgressConfig(moduleName: String, stateName: String)

object ScalaCompilerProgressConfig {
  def fromTopKey(c: Config): ScalaCompilerProgressConfig =
    ProgressConfig.fromTopKey(c, classOf[ScalaCompilerProgressConfig].getSimpleName)(new ScalaCompilerProgressConfig(_, _))
}

case class DirectoryCompilationWorkerProgressConfig(moduleName: String, stateName: String)

object DirectoryCompilationWorkerProgressConfig {
  def fromTopKey(c: Config): DirectoryCompilationWorkerProgressConfig =
    ProgressConfig.fromTopKey(c, classOf[DirectoryCompilationWorkerProgressConfig].getSimpleName)(
      new DirectoryCompilationWorkerProgressConfig(_, _))
}

case class SourcesCompilationWorkerProgressConfig(moduleName: String, stateName: String)

object SourcesCompilationWorkerProgressConfig {
  def fromTopKey(c: Config): SourcesCompilationWorkerProgressConfig =
    ProgressConfig.fromTopKey(c, classOf[SourcesCompilationWorkerProgressConfig].getSimpleName)(
      new SourcesCompilationWorkerProgressConfig(_, _))
}
