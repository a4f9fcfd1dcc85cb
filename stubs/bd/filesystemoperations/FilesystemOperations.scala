// Stand-in for the FilesystemOperations actor, which lives outside this project and can't be had
// here. It does the work on the local disk, blocking, and answers the sender.
package bd.filesystemoperations

import java.io.File
import java.nio.file.{FileAlreadyExistsException, Files, NoSuchFileException, Paths, StandardOpenOption}

import scala.util.Try

import akka.actor.{Actor, ActorLogging}
import bd.filesystemoperations.api.message._

class FilesystemOperations extends Actor with ActorLogging {

  def receive: Receive = {
    case DeleteDirectory(path, deleteItself, recursively) =>
      Try(deleteDirectory(new File(path), deleteItself, recursively)).failed.foreach(e =>
        log.warning(s"Could not delete $path: $e"))

    case CreateDirectory(path, createWhenParentDoNotExist, createOnlyIfNotExists) =>
      sender() ! CreateDirectoryResult(Try {
        val directory = Paths.get(path)
        if (Files.exists(directory)) {
          if (!createOnlyIfNotExists) throw new FileAlreadyExistsException(path)
        } else if (createWhenParentDoNotExist) Files.createDirectories(directory)
        else Files.createDirectory(directory)
      }.failed.toOption)

    case List(directory, recursively) =>
      sender() ! ListResult(Try(list(directory, recursively)))

    case ReadFiles(files, inParallel) =>
      sender() ! ReadFilesResult(Try(each(files, inParallel) { request =>
        ReadFileResult(request, Try(Files.readAllBytes(Paths.get(request.filePath))))
      }))

    case WriteFiles(files, inParallel) =>
      sender() ! WriteFilesResult(Try(each(files, inParallel) { request =>
        WriteFileResult(request, Try(write(request)).failed.toOption)
      }))
  }

  protected def each[A, B](items: Seq[A], inParallel: Boolean)(f: A => B): Seq[B] =
    if (inParallel) items.par.map(f).seq else items.map(f)

  protected def deleteDirectory(directory: File, self: Boolean, recursively: Boolean): Unit =
    if (directory.isDirectory) {
      directory.listFiles.foreach { child =>
        if (!child.isDirectory) Files.delete(child.toPath)
        else if (recursively) deleteDirectory(child, self = true, recursively = true)
      }
      if (self) Files.delete(directory.toPath)
    }

  protected def list(directory: String, recursively: Boolean): (Seq[String], Seq[String]) = {
    if (!new File(directory).isDirectory) throw new NoSuchFileException(directory)
    val (directories, files) = new File(directory).list.toSeq.sorted.map(directory + "/" + _).
      partition(new File(_).isDirectory)
    if (!recursively) (files, directories)
    else directories.map(list(_, recursively = true)).foldLeft((files, directories)) {
      case ((allFiles, allDirectories), (moreFiles, moreDirectories)) =>
        (allFiles ++ moreFiles, allDirectories ++ moreDirectories)
    }
  }

  protected def write(request: WriteFile): Unit = {
    val path = Paths.get(request.absoluteFilePath)
    if (request.createParentDirectoriesIfNeeded && path.getParent != null) Files.createDirectories(path.getParent)
    Files.write(path, request.content,
      if (request.onlyIfFileDoesntExistYet) StandardOpenOption.CREATE_NEW else StandardOpenOption.CREATE,
      if (request.append) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING)
  }
}
