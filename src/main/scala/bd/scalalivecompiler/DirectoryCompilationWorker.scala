/*
 * Drives the compilation of one source directory as an Akka FSM that walks a fixed chain of
 * states, each started by the reply to the request sent in the state before. After a self-sent
 * trigger it starts a child ScalaScriptEngineCompiler and asks it to initialize, then lists the
 * source directory, reads every listed file, copies the files into the work directory's sources
 * subdirectory and asks the child to compile them. The first five states' handlers run their step
 * through successOrFailureStop, so a thrown Exception stops the actor with FSM.Failure. The
 * termination handler turns every stop reason into a Try of compiled classes and sends it to
 * responseListener. The mutable fields cancellableTimeout and compiledClasses carry the timer and
 * the result from the running states to that handler.
 */
package bd.scalalivecompiler

import akka.actor._
import scala.concurrent.duration._
import bd.scalalivecompiler.DirectoryCompilationWorker._
import bd.scalalivecompiler.api.message._
import scala.util.Try
import scala.util.Failure
import scala.util.Success
import bd.filesystemoperations.api.message._
import akka.actor.FSM.Shutdown
import akka.actor.FSM.Normal

class DirectoryCompilationWorker(config: ScalaCompilerConfig,
                                 filesystemOperationsForReading: ActorRef,
                                 filesystemOperationsForWriting: ActorRef,
                                 compileDirectory: CompileDirectory,
                                 responseListener: ActorRef,
                                 codeVersionNumber: Long) extends FSM[State, StateData] {

  /**
   * Target directory for the copied sources; for example, workDirectory "/tmp/w" and sourcesSubdir
   * "src" give "/tmp/w/src".
   */
  protected val sourcesSubdirectory = config.workDirectory + "/" + config.sourcesSubdir

  /**
   * Set once in init and cancelled in terminate, so a timer cannot fire after the worker has
   * stopped.
   */
  protected var cancellableTimeout: Option[Cancellable] = None

  /**
   * Filled only when the Compiling state receives CompileResult; a Normal stop while this is still
   * None is reported as an unknown failure.
   */
  protected var compiledClasses: Option[Try[api.CompiledClasses]] = None

  startWith(Initializing, InitializingStateData)

  // Only the Boolean true, which the constructor sends to self, starts the work.
  when(Initializing) {
    case Event(true, InitializingStateData) => {
      successOrFailureStop(
        init)
    }
  }

  protected def init: State = {
    val str = "initializing"
    sendProgressNotification(str)
    log.debug(str)
    // The timer starts before the child is created, so the timeout covers initialization, file
    // transfer and compilation together.
    cancellableTimeout = startTimeoutTimerIfDefined
    val scalaScriptEngineCompiler = initializeScalaScriptEngineCompiler
    goto(WaitingForScalaScriptEngineInitialization) using WaitingForScalaScriptEngineInitializationStateData(
      scalaScriptEngineCompiler)
  }

  /**
   * The parameter is by-name, so the state's step runs inside the try; only Exception is caught,
   * and other Throwables are not turned into a stop here.
   */
  protected def successOrFailureStop(f: => State) = {
    try {
      f
    } catch {
      case e: Exception => {
        stop(FSM.Failure(e))
      }
    }
  }

  protected def sendProgressNotification(progressDescription: String) {
    // With no progress listener in the request, nothing is sent.
    compileDirectory.progressListener.map { progressListener =>
      progressListener ! ProgressNotification(
        config.directoryCompilationWorkerProgressConfig.moduleName,
        config.directoryCompilationWorkerProgressConfig.stateName,
        progressDescription)
    }
  }

  protected def startTimeoutTimerIfDefined: Option[Cancellable] = {
    // The per-request timeout wins over the configured default; when both are None no timer is
    // scheduled and the worker can wait indefinitely.
    compileDirectory.timeoutInMilliseconds.orElse(config.defaultCompilationTimeoutInMilliseconds) match {
      case Some(timeoutInMilliseconds) => {
        Some(context.system.scheduler.scheduleOnce(timeoutInMilliseconds milliseconds,
          self,
          CompilationTimeout(timeoutInMilliseconds))(context.dispatcher))
      }
      case None => {
        None
      }
    }
  }

  protected def initializeScalaScriptEngineCompiler = {
    val props = Props(new ScalaScriptEngineCompiler(config.workDirectory,
      config.sourcesSubdir,
      config.targetSubdir,
      filesystemOperationsForWriting,
      codeVersionNumber))
    // The child is named after its class, so this must run at most once per worker.
    val scalaScriptEngineCompiler = context.actorOf(props, classOf[ScalaScriptEngineCompiler].getSimpleName)
    scalaScriptEngineCompiler ! ScalaScriptEngineCompiler.Init
    scalaScriptEngineCompiler
  }

  when(WaitingForScalaScriptEngineInitialization) {
    case Event(ScalaScriptEngineCompiler.InitResult(result), stateData: WaitingForScalaScriptEngineInitializationStateData) => {
      successOrFailureStop(
        examineInitializationResultOfScalaScriptEngineCompiler(result, stateData.scalaScriptEngineCompiler))
    }
  }

  /**
   * A Some result is wrapped and thrown so that successOrFailureStop stops the actor; None
   * continues by requesting the directory listing.
   */
  protected def examineInitializationResultOfScalaScriptEngineCompiler(result: Option[Throwable],
                                                                       scalaScriptEngineCompiler: ActorRef):
  State = {
    result match {
      case Some(e) => {
        val e1 = new Exception("Problem during " +
          classOf[ScalaScriptEngineCompiler].getSimpleName +
          " initialization.",
          e)
        sendProgressNotification(e1.getMessage)
        log.error(e1, e1.getMessage)
        throw e1
      }
      case None => {
        val str = "reading file list at " + compileDirectory.directoryWithSources
        sendProgressNotification(str)
        log.debug(str)
        filesystemOperationsForReading ! bd.filesystemoperations.api.message.List(
          compileDirectory.directoryWithSources,
          true)
        goto(ReadingFileList) using ReadingFileListStateData(scalaScriptEngineCompiler)
      }

    }
  }

  when(ReadingFileList) {
    case Event(ListResult(filesAndDirectories), stateData: ReadingFileListStateData) => {
      successOrFailureStop(
        examineFileListResult(filesAndDirectories, stateData.scalaScriptEngineCompiler))
    }
  }

  /**
   * Calling get on a failed listing throws, which stops the actor; only the first sequence (file
   * paths) is used, the directory paths are ignored.
   */
  protected def examineFileListResult(filesAndDirectories: Try[(Seq[String], Seq[String])],
                                      scalaScriptEngineCompiler: ActorRef):
  State = {
    val str = "reading files from " + compileDirectory.directoryWithSources
    log.debug(str)
    sendProgressNotification(str)
    val readFiles = for (filePath <- filesAndDirectories.get._1) yield ReadFile(filePath)
    filesystemOperationsForReading ! ReadFiles(readFiles, false)
    goto(DirectoryCompilationWorker.WriteFiles) using WriteFilesStateData(scalaScriptEngineCompiler)
  }

  when(DirectoryCompilationWorker.WriteFiles) {
    case Event(ReadFilesResult(result), stateData: WriteFilesStateData) => {
      successOrFailureStop(
        examineReadFilesResult(result, stateData.scalaScriptEngineCompiler))
    }
  }

  /**
   * Each file keeps its path relative to directoryWithSources; for example, with
   * directoryWithSources "/src/app" and sourcesSubdirectory "/tmp/w/src", "/src/app/a/B.scala"
   * becomes "/tmp/w/src/a/B.scala".
   */
  protected def examineReadFilesResult(result: Try[Seq[ReadFileResult]],
                                       scalaScriptEngineCompiler: ActorRef):
  State = {
    val str = "writing files to " + sourcesSubdirectory
    log.debug(str)
    sendProgressNotification(str)
    val writeFiles =
      for (readFileResult <- result.get) yield {
        val fileWritePath =
          // The prefix is dropped by length alone, which assumes every listed path starts with
          // directoryWithSources; a shorter path makes substring throw.
          sourcesSubdirectory +
            readFileResult.request.filePath.toString.substring(compileDirectory.directoryWithSources.length)
        // content.get throws if that single file could not be read, stopping the whole
        // compilation.
        WriteFile(fileWritePath, readFileResult.content.get, true, true, false)
      }
    filesystemOperationsForWriting ! bd.filesystemoperations.api.message.WriteFiles(writeFiles, false)
    goto(PrepareToCompilation) using PrepareToCompilationStateData(scalaScriptEngineCompiler)
  }

  when(PrepareToCompilation) {
    case Event(WriteFilesResult(result), stateData: PrepareToCompilationStateData) => {
      successOrFailureStop(
        examineWriteFilesResult(result, stateData.scalaScriptEngineCompiler))
    }
  }

  protected def examineWriteFilesResult(result: Try[Seq[WriteFileResult]],
                                        scalaScriptEngineCompiler: ActorRef):
  State = {
    // The first per-file write error found is thrown, so compilation starts only when every write
    // succeeded.
    result.get.foreach { r =>
      if (r.result.isDefined) {
        throw r.result.get
      }
    }
    val str = "compiling files in " + sourcesSubdirectory
    log.debug(str)
    sendProgressNotification(str)
    // The request's flag takes precedence over the configured default.
    val cleanWorkDir = compileDirectory.cleanWorkDirectoryAfterCompilation.getOrElse(
      config.defaultCleanWorkDirectoryAfterCompilation)
    scalaScriptEngineCompiler ! ScalaScriptEngineCompiler.Compile(compileDirectory.nameOfClassesToCreate, cleanWorkDir)
    goto(Compiling) using CompilingStateData
  }

  when(Compiling) {
    // Unlike the earlier states this handler is not wrapped in successOrFailureStop; the second
    // field of CompileResult is ignored and a failed compilation still ends with a Normal stop
    // carrying the Failure.
    case Event(ScalaScriptEngineCompiler.CompileResult(classes, _), CompilingStateData) => {
      val str = "received compilation result"
      log.debug(str)
      sendProgressNotification(str)
      compiledClasses = Some(classes)
      stop(akka.actor.FSM.Normal)
    }
  }

  onTransition {
    case fromState -> toState => {
      log.debug("State change from " + fromState + " to " + toState)
    }
  }

  // A CompilationTimeout is handled in any state; any other unexpected message is logged and the
  // state is kept unchanged.
  whenUnhandled {
    case Event(CompilationTimeout(timeoutInMilliseconds), stateData) => {
      val e = new Exception("Compilation timeout in state " +
        "(" + timeoutInMilliseconds + " milliseconds).")
      sendProgressNotification(e.getMessage)
      log.error(e, e.getMessage)
      stop(FSM.Failure(e))
    }
    case Event(unknownMessage, stateData) => {
      log.warning("Received unknown message '" + unknownMessage + "' in state " + stateName +
        " (state data " + stateData + ")")
      stay() using (stateData)
    }
  }

  onTermination {
    case StopEvent(reason, currentState, stateData) => {
      terminate(reason, currentState, stateData)
    }
  }

  /**
   * Converts the stop reason into the Try that is sent back: Normal yields the stored compile
   * result, Shutdown and FSM.Failure yield a Failure explaining the stop.
   */
  protected def terminate(reason: akka.actor.FSM.Reason, currentState: DirectoryCompilationWorker.State, stateData: StateData) {
    val classes = try {
      cancellableTimeout.map(_.cancel())
      reason match {
        case Normal => {
          log.debug("Stopping (normal), state " + currentState +
            ", data " + stateData)
          compiledClasses match {
            case Some(result) => {
              result
            }
            case None => {
              Failure(new Exception("Could not compile (unknown reason)."))
            }
          }
        }
        case Shutdown => {
          log.debug("Stopping (shutdown), state " + currentState +
            ", data " + stateData)
          Failure(new Exception("Compilation actor " + getClass.getSimpleName + " was shut down."))
        }
        case FSM.Failure(cause) => {
          log.warning("Stopping (failure, cause " + cause + "), state " + currentState +
            ", data " + stateData)
          // FSM.Failure carries an Any; a Throwable cause is kept as the inner exception, any
          // other value only appears in the message text.
          cause match {
            case throwable: Throwable => {
              Failure(new Exception("Failure shutting down compilation actor " + getClass.getSimpleName + " .",
                throwable))
            }
            case x => {
              Failure(new Exception("Could not compile (cause '" + x + "')."))
            }
          }
        }
      }
    } catch {
      // An exception while building the result, such as from cancelling the timer, still becomes a
      // Failure so a response is sent.
      case e: Exception => {
        Failure(e)
      }
    }
    compileDirectory.progressListener.map { progressListener =>
      val status = classes match {
        case Success(compilationResult) => {
          "success"
        }
        case Failure(t) => {
          "failure (" + t.getMessage + ")"
        }
      }
      sendProgressNotification("directory compilation %s, sending back result".format(status))
    }
    // Sent on every stop path, together with the original request so the receiver can match the
    // result to it.
    responseListener ! CompileDirectoryResult(classes, compileDirectory)
  }

  // initialize must follow all when, onTransition and onTermination declarations; the true message
  // then reaches the Initializing handler.
  initialize
  self ! true
}

object DirectoryCompilationWorker {

  // states

  /**
   * States of compilation process.
   */
  sealed trait State extends Serializable

  /**
   * Initializing.
   */
  case object Initializing extends State

  /**
   * Waiting for initialization of ``ScalaScriptEngine`` compiler.
   */
  case object WaitingForScalaScriptEngineInitialization extends State

  /**
   * Reading the file list of the directory where source code is located.
   */
  case object ReadingFileList extends State

  /**
   * Reading files and then writing them to configured work directory.
   */
  case object WriteFiles extends State

  /**
   * Waiting for all files to be written to configured work directory, so that compilation
   * can be started.
   */
  case object PrepareToCompilation extends State

  /**
   * Waiting for compilation to be finished.
   */
  case object Compiling extends State

  // state data

  /**
   * Data that actor holds during its states.
   */
  sealed trait StateData extends Serializable

  /**
   * Every state between initialization and compilation carries the child compiler's ActorRef so
   * the next step can message it; Initializing and Compiling need no data.
   */
  case object InitializingStateData extends StateData

  case class WaitingForScalaScriptEngineInitializationStateData(
                                                                 scalaScriptEngineCompiler: ActorRef) extends StateData

  case class ReadingFileListStateData(
                                       scalaScriptEngineCompiler: ActorRef) extends StateData

  case class WriteFilesStateData(
                                  scalaScriptEngineCompiler: ActorRef) extends StateData

  case class PrepareToCompilationStateData(
                                            scalaScriptEngineCompiler: ActorRef) extends StateData

  case object CompilingStateData extends StateData

  // messages

  case class CompilationTimeout(timeoutInMilliseconds: Int) extends Serializable

}
