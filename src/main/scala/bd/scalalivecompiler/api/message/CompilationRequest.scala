package bd.scalalivecompiler.api.message

import akka.actor.ActorRef

import bd.scalalivecompiler.api.SourceFile

/**
 * A request that ScalaCompiler buffers and hands to a compilation worker. A None timeout falls
 * back to the configured default.
 */
trait CompilationRequest extends Serializable {
  def progressListener: Option[ActorRef]
  def timeoutInMilliseconds: Option[Int]
}

/**
 * Compiles the sources found in directoryWithSources and its subdirectories.
 */
case class CompileDirectory(directoryWithSources: String,
                            nameOfClassesToCreate: Seq[String],
                            progressListener: Option[ActorRef] = None,
                            timeoutInMilliseconds: Option[Int] = None,
                            cleanWorkDirectoryAfterCompilation: Option[Boolean] = None) extends CompilationRequest

/**
 * Compiles the sources carried in the message.
 */
case class CompileSources(sources: Seq[SourceFile],
                          nameOfClassesToCreate: Seq[String],
                          progressListener: Option[ActorRef] = None,
                          timeoutInMilliseconds: Option[Int] = None,
                          cleanWorkDirectoryAfterCompilation: Option[Boolean] = None) extends CompilationRequest
