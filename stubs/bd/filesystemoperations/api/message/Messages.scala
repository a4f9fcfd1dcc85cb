// Stand-in for the messages of the FilesystemOperations actor, which lives outside this project
// and can't be had here. Only the messages this project sends and reads are defined.
package bd.filesystemoperations.api.message

import scala.util.Try

/** Deletes what the directory holds (subdirectories only when recursively), then, when self, the
  * directory itself. Nothing is sent back. */
case class DeleteDirectory(absoluteDirectoryPath: String, self: Boolean, recursively: Boolean)

/** Answered with CreateDirectoryResult. */
case class CreateDirectory(absoluteDirectoryPath: String,
                           createWhenParentDoNotExist: Boolean,
                           createOnlyIfNotExists: Boolean)

/** None when the directory exists afterwards, else the error. */
case class CreateDirectoryResult(result: Option[Throwable])

/** Answered with ListResult: the files and the directories under directory, each path beginning
  * with directory exactly as given. */
case class List(directory: String, recursively: Boolean)

case class ListResult(filesAndDirectories: Try[(Seq[String], Seq[String])])

case class ReadFile(filePath: String)

/** Answered with ReadFilesResult, whose items are in the order of files. */
case class ReadFiles(files: Seq[ReadFile], inParallel: Boolean)

case class ReadFileResult(request: ReadFile, content: Try[Array[Byte]])

case class ReadFilesResult(result: Try[Seq[ReadFileResult]])

case class WriteFile(absoluteFilePath: String,
                     content: Array[Byte],
                     append: Boolean,
                     createParentDirectoriesIfNeeded: Boolean,
                     onlyIfFileDoesntExistYet: Boolean)

/** Answered with WriteFilesResult, whose items are in the order of files. */
case class WriteFiles(files: Seq[WriteFile], inParallel: Boolean)

/** None when the file was written, else the error. */
case class WriteFileResult(request: WriteFile, result: Option[Throwable])

case class WriteFilesResult(result: Try[Seq[WriteFileResult]])
