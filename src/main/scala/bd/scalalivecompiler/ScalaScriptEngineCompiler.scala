/*
 * An Akka FSM actor that loads named classes compiled from Scala sources in a work directory
 * through ScalaScriptEngine. It leaves directory deletion and creation to a separate filesystem
 * actor. Init clears the work directory and requests the target directory. The
 * CreateDirectoryResult reply builds the engine and answers InitResult. Each Compile requests the
 * target directory again, and its reply triggers refresh, class lookup and a CompileResult to the
 * requester. The engine travels in state data, Init must come before Compile, and any other
 * message is logged and dropped.
 */
package bd.scalalivecompiler

import akka.actor._
import bd.filesystemoperations.api.message.{CreateDirectory, CreateDirectoryResult, DeleteDirectory}
import bd.scalalivecompiler.api.CompiledClasses
import com.googlecode.scalascriptengine.{ScalaScriptEngine, Config, SourcePath}
import java.nio.file.Paths

import scala.util.{Failure, Success, Try}

object ScalaScriptEngineCompiler {

  /** ScalaScriptEngineCompiler actor states. */
  sealed trait State extends Serializable
  case object Uninitialized extends State
  case object Initializing extends State
  case object WaitingForCompilationRequest extends State
  case object Compiling extends State

  /** ScalaScriptEngineCompiler actor state data. */
  sealed trait StateData extends Serializable
  case object UninitializedStateData extends StateData
  /**
   * Holds the Init sender, because the reply is only sent once the CreateDirectoryResult arrives.
   */
  case class InitializingStateData(initMessageSender: ActorRef) extends StateData
  case class WaitingForCompilationRequestStateData(sse: ScalaScriptEngine) extends StateData
  /**
   * Keeps the request and its sender so the later CreateDirectoryResult event can answer the right
   * actor.
   */
  case class CompilingStateData(compile: Compile, compileMessageSender: ActorRef, sse: ScalaScriptEngine) extends StateData

  /** ScalaScriptEngineCompiler actor messages. */
  sealed trait Message extends Serializable
  sealed trait Request extends Message
  sealed trait Response extends Message

  case object Init extends Request
  case class InitResult(result: Option[Throwable]) extends Response

  case class Compile(nameOfClassesToCreate: Seq[String],
                     cleanWorkDirectoryAfterCompilation: Boolean) extends Request
  /**
   * Echoes the request so a requester with several outstanding compilations can match replies.
   */
  case class CompileResult(classes: Try[CompiledClasses], request: Compile) extends Response

}

/**
 * Uses ScalaScriptEngine to compile sources. ScalaScriptEngine monitors source files, so the code can be changed
 * in runtime, it only needs to be placed in sources directory i the working directory.
 * The actors is using blocking/synchronous operations.
 */
class ScalaScriptEngineCompiler(workDirectory: String,
                                /**
                                 * The subdirectory of working directory where scala source code is placed.
                                 */
                                sourcesSubdir: String,
                                /**
                                 * The subdirectory of working directory where compiled classes should be placed.
                                 * Must be different than [[sourcesSubdir]]
                                 */
                                targetSubdir: String,
                                filesystemOperationsForWriting: ActorRef,
                                codeVersionNumber: Long)
  extends FSM[ScalaScriptEngineCompiler.State, ScalaScriptEngineCompiler.StateData] {

  import ScalaScriptEngineCompiler._

  /**
   * Paths are joined with "/", so workDirectory "w" and sourcesSubdir "src" give "w/src".
   */
  protected val sourcesSubdirectory = workDirectory + "/" + sourcesSubdir
  protected val targetSubdirectory = workDirectory + "/" + targetSubdir

  /**
   * Both directories are made absolute and normalized, then wrapped as one SourcePath that maps
   * the sources directory to the target directory. That SourcePath forms the only source entry of
   * the engine config.
   */
  protected def createScalaScriptEngine: ScalaScriptEngine = {
    val sourcesSubdirectoryAbsolutePath = Paths.get(sourcesSubdirectory).toAbsolutePath.normalize
    val targetSubdirectoryAbsolutePath = Paths.get(targetSubdirectory).toAbsolutePath.normalize
    val sourceClassesFilesSet = Set(sourcesSubdirectoryAbsolutePath.toFile)
    val compiledClassesFile = targetSubdirectoryAbsolutePath.toFile
    val sourcePath = new SourcePath(sourceClassesFilesSet, compiledClassesFile)
    val config = new Config(List(sourcePath))
    new ScalaScriptEngine(config)
  }

  startWith(Uninitialized, UninitializedStateData)

  when(Uninitialized) {
    case Event(Init, UninitializedStateData) =>
      try {
        val deleteWorkDirectoryMessage = DeleteDirectory(absoluteDirectoryPath = workDirectory,
          self = true, recursively = true)
        // Sent with no sender, so no reply to the deletion reaches this actor. Only the
        // CreateDirectory sent next answers back.
        filesystemOperationsForWriting.tell(deleteWorkDirectoryMessage, ActorRef.noSender)
        filesystemOperationsForWriting ! CreateDirectory(targetSubdirectory, createWhenParentDoNotExist = true, createOnlyIfNotExists = true)
        goto(Initializing) using InitializingStateData(initMessageSender = sender)
      }
      catch {
        case e: Exception =>
          sender ! InitResult(Some(e))
          stop(FSM.Failure(e))
      }
  }

  when(Initializing) {
    case Event(createDirectoryResult: CreateDirectoryResult, data: InitializingStateData) =>
      try {
        // The result carries an optional error. Some is rethrown here so the catch below reports
        // it through InitResult and stops the actor.
        createDirectoryResult.result.map({
          e => throw new Exception(s"Could not create directory for compiled classes $targetSubdirectory.", e)
        })
        // A failure while building the engine also lands in the catch, so the Init sender always
        // gets exactly one InitResult.
        val sse = createScalaScriptEngine
        data.initMessageSender ! InitResult(None)
        goto (WaitingForCompilationRequest) using WaitingForCompilationRequestStateData(sse)
      }
      catch {
        case e: Exception =>
          data.initMessageSender ! InitResult(Some(e))
          stop(FSM.Failure(e))
      }
  }

  when(WaitingForCompilationRequest) {
    case Event(compile: Compile, data: WaitingForCompilationRequestStateData) =>
      // The directory is requested again because a previous compilation may have deleted the whole
      // work directory. Compilation waits for the reply.
      filesystemOperationsForWriting ! CreateDirectory(targetSubdirectory, createWhenParentDoNotExist = true, createOnlyIfNotExists = true)
      goto(Compiling) using CompilingStateData(compile, sender, data.sse)
  }

  // A Compile arriving while in this state falls to whenUnhandled and is dropped, so callers
  // should wait for each CompileResult.
  when(Compiling) {
    // Compilation proceeds on any CreateDirectoryResult; its content is not inspected here.
    case Event(result: CreateDirectoryResult, data: CompilingStateData) =>

      try {
        // refresh lets the engine pick up changed sources before lookup. Then each name is
        // resolved in request order. For example, Seq("a.B", "c.D") yields two entries in that
        // order. Any exception turns the whole result into a Failure.
        data.sse.refresh
        val classes = data.compile.nameOfClassesToCreate.map {
          name => data.sse.get[Any](name)
        }
        data.compileMessageSender ! CompileResult(Success(CompiledClasses(classes, codeVersionNumber)), data.compile)
      }
      catch {
        case e: Exception =>
          data.compileMessageSender ! CompileResult(Failure(e), data.compile)
      }

      // Deletion runs after the reply and regardless of success. It removes the sources as well,
      // so the next Compile needs the sources placed again.
      if(data.compile.cleanWorkDirectoryAfterCompilation) {
        val deleteWorkDirectoryMessage = DeleteDirectory(absoluteDirectoryPath = workDirectory,
          self = true, recursively = true)
        filesystemOperationsForWriting.tell(deleteWorkDirectoryMessage, ActorRef.noSender)
      }

      // The same engine instance is reused for every later request.
      goto(WaitingForCompilationRequest) using WaitingForCompilationRequestStateData(data.sse)
  }

  onTransition {
    case fromState -> toState =>
      log.debug(s"State change from $fromState to $toState")
  }

  whenUnhandled {
    case Event(unknownMessage, stateData) =>
      log.warning(s"Received unknown message '$unknownMessage' in state $stateName (state data $stateData)")
      // Unknown messages leave state and data unchanged.
      stay() using stateData
  }

  onTermination {
    case StopEvent(FSM.Normal, currentState, stateData) =>
      log.debug(s"Stopping (normal), state $currentState, data $stateData")
    case StopEvent(FSM.Shutdown, currentState, stateData) =>
      log.debug(s"Stopping (shutdown), state $currentState, data $stateData")
    // Only failure stops are logged at warning level. Both stop(FSM.Failure(e)) calls above end up
    // here.
    case StopEvent(FSM.Failure(cause), currentState, stateData) =>
      log.warning(s"Stopping (failure, cause $cause), state $currentState, data $stateData")
  }

  // Applies startWith and starts the FSM. It must come after all state definitions.
  initialize()

}
