package bd.scalalivecompiler.api.message

import scala.util.Try

import bd.scalalivecompiler.api.CompiledClasses

/**
 * The reply to a CompilationRequest.
 */
trait CompilationResult extends Serializable {
  def classes: Try[CompiledClasses]
  def request: CompilationRequest
}

case class CompileDirectoryResult(classes: Try[CompiledClasses], request: CompileDirectory) extends CompilationResult

case class CompileSourcesResult(classes: Try[CompiledClasses], request: CompileSources) extends CompilationResult

/**
 * Sent to a request's progress listener as the compilation goes on.
 */
case class ProgressNotification(moduleName: String, stateName: String, progressDescription: String) extends Serializable
