/*
 * An Akka FSM actor that takes one compile request through four states. It creates a child
 * compiler actor and waits for its init result, then clears and rewrites the sources directory
 * through the file-system writer actor. It then asks the child to compile and stops when the
 * result arrives. Work begins when the actor handles the `true` message it sends itself at the end
 * of construction. Each state handler runs its work inside successOrFailureStop, so an exception
 * ends in a failure stop. The timeout timer and the compiled result sit in mutable fields that
 * terminate reads to cancel the timer and send the one CompileSourcesResult.
 */
package bd.scalalivecompiler

import java.nio.charset.StandardCharsets
import java.nio.file.Paths

import scala.concurrent.duration.DurationInt
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import akka.actor.ActorRef
import akka.actor.Cancellable
import akka.actor.FSM
import akka.actor.Props
import bd.filesystemoperations.api.message.DeleteDirectory
import bd.filesystemoperations.api.message.WriteFile
import bd.filesystemoperations.api.message.WriteFileResult
import bd.filesystemoperations.api.message.WriteFiles
import bd.filesystemoperations.api.message.WriteFilesResult
import bd.scalalivecompiler.SourcesCompilationWorker.CompilationTimeout
import bd.scalalivecompiler.SourcesCompilationWorker.Compiling
import bd.scalalivecompiler.SourcesCompilationWorker.CompilingStateData
import bd.scalalivecompiler.SourcesCompilationWorker.Initializing
import bd.scalalivecompiler.SourcesCompilationWorker.InitializingStateData
import bd.scalalivecompiler.SourcesCompilationWorker.WaitingForScalaScriptEngineInitialization
import bd.scalalivecompiler.SourcesCompilationWorker.WaitingForScalaScriptEngineInitializationStateData
import bd.scalalivecompiler.SourcesCompilationWorker.WritingSources
import bd.scalalivecompiler.SourcesCompilationWorker.WritingSourcesStateData
import bd.scalalivecompiler.api.CompiledClasses
import bd.scalalivecompiler.api.message.CompileSources
import bd.scalalivecompiler.api.message.CompileSourcesResult
import bd.scalalivecompiler.api.message.ProgressNotification

/**
 * Sources compilation actor. Finite state machine.
 *
 * @param config Server configuration.
 * @param filesystemOperationsForWriting File system operations writing actor to use.
 * @param compileSources Compilation request.
 * @param responseListener Actor that should receive compilation results.
 * @param codeVersionNumber Compiled code version number.
 */
class SourcesCompilationWorker(
  config: ScalaCompilerConfig,
  filesystemOperationsForWriting: ActorRef,
  compileSources: CompileSources,
  responseListener: ActorRef,
  codeVersionNumber: Long) extends FSM[SourcesCompilationWorker.State, SourcesCompilationWorker.StateData] {

  import context.dispatcher

  /**
   * Built by joining strings with "/", so workDirectory "/w" and sourcesSubdir "src" give
   * "/w/src". It is the directory that gets deleted and the base that every source path must stay
   * inside.
   */
  protected val sourcesSubdirectory: String = config.workDirectory + "/" + config.sourcesSubdir

  /**
   * Set in init and cancelled in terminate. It is None when neither the request nor the config
   * gives a timeout.
   */
  protected var cancellableTimeout: Option[Cancellable] = None

  /**
   * Set only when CompileResult arrives in Compiling. On a Normal stop, terminate turns None here
   * into an "unknown reason" failure.
   */
  protected var compiledClasses: Option[Try[CompiledClasses]] = None

  // Nothing runs in this state until the `true` message sent at the end of the constructor is
  // handled.
  startWith(Initializing, InitializingStateData)

  /**
   * Calls action `f`.
   * If there's any exception thrown, catches it and stops the actor.
   *
   * @param f Action to call.
   * @return State got from `f` call or `stop` state.
   */
  protected def successOrFailureStop(f: => State): State =
    {
      // Only Exception is caught. Turning it into stop(FSM.Failure) sends it through terminate, so
      // the response listener still gets a failure result.
      try {
        f
      } catch {
        case e: Exception =>
          stop(FSM.Failure(e))
      }
    }

  /**
   * The timer starts before the child actor is created, so the timeout also covers the child's
   * initialization.
   */
  protected def init: State = {
    val str = "initializing"
    sendProgressNotification(str)
    log.debug(str)

    cancellableTimeout = startTimeoutTimerIfDefined

    val scalaScriptEngineCompiler = initializeScalaScriptEngineCompiler

    goto(WaitingForScalaScriptEngineInitialization) using (WaitingForScalaScriptEngineInitializationStateData(scalaScriptEngineCompiler))
  }

  /**
   * Rejects paths that leave the base directory once normalized. With base "/w/src", "../x.scala"
   * becomes "/w/x.scala" and throws, while "a/../b.scala" becomes "/w/src/b.scala" and passes.
   * Path.startsWith compares whole name elements, so "/w/src2" is not inside "/w/src". The path
   * returned is the joined string, not the normalized one.
   */
  private def sourceFilePathInSourcesSubdirectory(relativeFilePath: String): String = {
    val filePath = sourcesSubdirectory + "/" + relativeFilePath
    val baseDirectory = Paths.get(sourcesSubdirectory).normalize
    if (!Paths.get(filePath).normalize.startsWith(baseDirectory))
      throw new IllegalArgumentException(s"Source file path '$relativeFilePath' points outside of $sourcesSubdirectory.")
    filePath
  }

  protected def sendProgressNotification(progressDescription: String): Unit = {
    // Nothing is sent when the request has no progress listener.
    compileSources.progressListener.map { progressListener =>
      progressListener ! ProgressNotification(
        config.sourcesCompilationWorkerProgressConfig.moduleName,
        config.sourcesCompilationWorkerProgressConfig.stateName,
        progressDescription)
    }
  }

  when(Initializing) {
    // Pattern-matches the literal Boolean `true` that the actor sends itself at the end of
    // construction.
    case Event(true, InitializingStateData) => // message sent to self in constructor
      successOrFailureStop {
        init
      }
  }

  protected def startTimeoutTimerIfDefined: Option[Cancellable] = {
    // The request's timeout takes precedence, and the config default is used only when the request
    // has none.
    compileSources.timeoutInMilliseconds.orElse(config.defaultCompilationTimeoutInMilliseconds) match {
      case Some(timeoutInMilliseconds) =>
        Some(context.system.scheduler.scheduleOnce(timeoutInMilliseconds milliseconds, self, CompilationTimeout(timeoutInMilliseconds)))
      case None => None
    }
  }

  protected def initializeScalaScriptEngineCompiler: ActorRef = {
    val props = Props(new ScalaScriptEngineCompiler(
      config.workDirectory,
      config.sourcesSubdir,
      config.targetSubdir,
      filesystemOperationsForWriting,
      codeVersionNumber))

    // The name is fixed and names must be unique among siblings, so each worker can own only one
    // such child.
    val scalaScriptEngineCompiler = context.actorOf(props, classOf[ScalaScriptEngineCompiler].getSimpleName)

    // The child's reply, InitResult, is handled in the WaitingForScalaScriptEngineInitialization
    // state.
    scalaScriptEngineCompiler ! ScalaScriptEngineCompiler.Init

    scalaScriptEngineCompiler
  }

  when(WaitingForScalaScriptEngineInitialization) {
    case Event(ScalaScriptEngineCompiler.InitResult(result), WaitingForScalaScriptEngineInitializationStateData(scalaScriptEngineCompiler)) =>
      successOrFailureStop {
        examineInitializationResultOfScalaScriptEngineCompiler(result, scalaScriptEngineCompiler)
      }
  }

  /**
   * A failure is wrapped and rethrown, so the caller's successOrFailureStop turns it into a
   * failure stop. On success, the old sources directory is deleted without a reply sender, and the
   * new sources are queued as one sequential WriteFiles.
   */
  protected def examineInitializationResultOfScalaScriptEngineCompiler(result: Option[Throwable], scalaScriptEngineCompiler: ActorRef): State = {
    result match {
      case Some(e) =>
        // failure - stop
        val e1 = new Exception(s"Problem during ${classOf[ScalaScriptEngineCompiler].getSimpleName} initialization.", e)

        sendProgressNotification(e1.getMessage)

        log.error(e1, e1.getMessage)
        throw e1
      case None =>
        // success, go further
        val str1 = s"deleting $sourcesSubdirectory"
        sendProgressNotification(str1)
        log.debug(str1)

        val deleteSourcesSubdirectoryMessage = DeleteDirectory(absoluteDirectoryPath = sourcesSubdirectory, self = true, recursively = true)
        // The delete is sent to the same writer actor before WriteFiles, so the old sources are
        // cleared before the new ones are written.
        filesystemOperationsForWriting.tell(deleteSourcesSubdirectoryMessage, ActorRef.noSender)

        val writeFiles =
          compileSources.sources map { source =>
            // A path that escapes the base throws here, inside the map, after the delete has
            // already been sent. The worker then stops with a failure.
            val filePath = sourceFilePathInSourcesSubdirectory(source.filePath)
            val content = source.source.getBytes(StandardCharsets.UTF_8)
            log.debug(s"Preparing ${content.size} bytes to write to $filePath")
            // Writes use append = true, so two sources with the same filePath are joined into one
            // file instead of replacing each other.
            WriteFile(absoluteFilePath = filePath, content, append = true, createParentDirectoriesIfNeeded = true, onlyIfFileDoesntExistYet = false)
          }

        val str2 = s"writing ${compileSources.sources.size} files"
        sendProgressNotification(str2)
        log.debug(str2)
        filesystemOperationsForWriting ! WriteFiles(writeFiles, inParallel = false)

        goto(WritingSources) using (WritingSourcesStateData(scalaScriptEngineCompiler))
    }
  }

  when(WritingSources) {
    case Event(WriteFilesResult(result), WritingSourcesStateData(scalaScriptEngineCompiler)) =>
      successOrFailureStop {
        examineWriteFilesResult(result, scalaScriptEngineCompiler)
      }
  }

  /**
   * A result whose `result` is defined counts as a failed write, and only the first one found is
   * reported. If the whole write fails, the actor stops with that cause directly and sends no
   * progress notification.
   */
  protected def examineWriteFilesResult(result: Try[Seq[WriteFileResult]], scalaScriptEngineCompiler: ActorRef): State = {
    result match {
      case Success(writeFileResults) =>
        writeFileResults.find(p => p.result.isDefined) match {
          case Some(failedWriteFileResult) =>
            val e = new Exception("Failed to write one of files.", failedWriteFileResult.result.get)

            sendProgressNotification(e.getMessage)

            log.error(e, e.getMessage)
            stop(FSM.Failure(e))
          case None =>
            val str = s"compiling files in $sourcesSubdirectory"
            log.debug(str)
            sendProgressNotification(str)

            // The request's flag wins, and the config default is used only when the request leaves
            // it unset.
            val cleanWorkDir = compileSources.cleanWorkDirectoryAfterCompilation.getOrElse(config.defaultCleanWorkDirectoryAfterCompilation)

            scalaScriptEngineCompiler ! ScalaScriptEngineCompiler.Compile(compileSources.nameOfClassesToCreate, cleanWorkDir)
            goto(Compiling) using (CompilingStateData)
        }
      case Failure(e) =>
        stop(FSM.Failure(e))
    }
  }

  when(Compiling) {
    // Stops Normal even when classes is a Failure, and terminate forwards that Failure unchanged.
    // The second field of CompileResult is ignored.
    case Event(ScalaScriptEngineCompiler.CompileResult(classes, _), CompilingStateData) =>
      val str = "received compilation result"
      log.debug(str)
      sendProgressNotification(str)
      compiledClasses = Some(classes)
      stop(FSM.Normal)
  }

  onTransition {
    case fromState -> toState =>
      log.debug(s"State change from $fromState to $toState")
  }

  // Handled in every state, so the timeout stops the worker at any stage. Unrecognised messages,
  // such as a second `true`, are logged and leave the state and data unchanged.
  whenUnhandled {
    case Event(CompilationTimeout(timeoutInMilliseconds), _) =>
      val e = new Exception(s"Compilation timeout in state ($timeoutInMilliseconds milliseconds).")

      sendProgressNotification(e.getMessage)

      log.error(e, e.getMessage)
      stop(FSM.Failure(e))
    case Event(unknownMessage, stateData) =>
      log.warning(s"Received unknown message '$unknownMessage' in state $stateName (state data $stateData)")
      stay using (stateData)
  }

  onTermination {
    case StopEvent(reason, currentState, stateData) =>
      terminate(reason, currentState, stateData)
  }

  /**
   * Maps the stop reason to the Try that is sent back. Normal sends the stored result, Shutdown
   * sends a fixed failure, and a Failure wraps its cause when it is a Throwable or quotes it
   * otherwise.
   */
  protected def terminate(
    reason: FSM.Reason,
    currentState: SourcesCompilationWorker.State,
    stateData: SourcesCompilationWorker.StateData): Unit =
    {
      cancellableTimeout.map(_.cancel)

      val classes =
        try {
          reason match {
            case FSM.Normal =>
              log.debug(s"Stopping (normal), state $currentState, data $stateData")
              compiledClasses match {
                case Some(compiled) => compiled
                case None => Failure(new Exception("Could not compile (unknown reason)."))
              }
            case FSM.Shutdown =>
              log.debug(s"Stopping (shutdown), state $currentState, data $stateData")
              Failure(new Exception(s"Compilation actor ${getClass.getSimpleName} was shutted down."))
            case FSM.Failure(cause) =>
              log.warning(s"Stopping (failure, cause $cause), state $currentState, data $stateData")
              cause match {
                case t: Throwable =>
                  Failure(new Exception(s"Failure shutting down compilation actor ${getClass.getSimpleName} .", t))
                case m =>
                  Failure(new Exception(s"Could not compile (cause '$m')."))
              }
          }
        } catch {
          // Makes sure a result is still sent even if building it throws.
          case e: Exception => Failure(e)
        }

      compileSources.progressListener.map { progressListener =>
        val pattern = "sources compilation %s, sending back result"
        val str = classes match {
          case Success(_) => pattern.format("success")
          case Failure(t) => pattern.format("failure (" + t.getMessage + ")")
        }

        sendProgressNotification(str)
      }

      // Sent on every stop, including timeout and shutdown, so the listener always gets a reply
      // that includes the original request.
      responseListener ! CompileSourcesResult(classes, compileSources)
    }

  // initialize() must come after all the when/onTransition/onTermination registrations so the
  // start state and its handlers are set up.
  initialize()

  // This self-message is what drives the Initializing handler and starts all the work.
  self ! true
}

/**
 * Sources compilation actor. Finite state machine.
 */
object SourcesCompilationWorker {

  /** FSM states. */
  sealed trait State extends Serializable

  /** FSM states. */
  case object Initializing extends State

  /** FSM states. */
  case object WaitingForScalaScriptEngineInitialization extends State

  /** FSM states. */
  case object WritingSources extends State

  /** FSM states. */
  case object Compiling extends State

  /** FSM state data. */
  sealed trait StateData extends Serializable

  /** FSM state data. */
  case class WaitingForScalaScriptEngineInitializationStateData(scalaScriptEngineCompiler: ActorRef) extends StateData

  /** FSM state data. */
  case class WritingSourcesStateData(scalaScriptEngineCompiler: ActorRef) extends StateData

  /** FSM state data. */
  case object InitializingStateData extends StateData

  /** FSM state data. */
  case object CompilingStateData extends StateData

  /**
   * Compilation timeout indicator.
   * Sent by compilation timeout timer.
   *
   * @param timeoutInMilliseconds Timeout that was exceeded.
   */
  case class CompilationTimeout(timeoutInMilliseconds: Int) extends Serializable
}
