package bd.scalalivecompiler.api

/**
 * Classes loaded after a compilation, in the order their names were requested, and the version
 * number of the code they were compiled from.
 */
case class CompiledClasses(classes: Seq[Class[_]], codeVersionNumber: Long) extends Serializable

/**
 * A Scala source sent in CompileSources: filePath is relative to the sources folder, source is
 * the text of the file.
 */
case class SourceFile(filePath: String, source: String) extends Serializable
