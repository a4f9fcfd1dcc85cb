/*
 * Runs compilation requests one at a time through an Akka FSM, replying to each requester with
 * exactly the result, timeout failure or shutdown failure that ends it first. Each request is
 * appended to a FIFO buffer with its sender and an optional scheduled timeout, then picked from
 * the head and handed to a child worker actor. Each worker gets its own numbered subdirectory of
 * the work directory. The same mutable ListBuffer is carried between both state data types and
 * changed in place, so buffering needs no new state data. Every reply path ends in the
 * sendCompilationResponse overloads, which cancel the request's timer, stop its worker and message
 * the requester.
 */
package bd.scalalivecompiler

import akka.actor._

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Try}

import bd.scalalivecompiler.api._
import bd.scalalivecompiler.api.message._
import bd.filesystemoperations.api.message.DeleteDirectory
import bd.filesystemoperations.FilesystemOperations

/**
 * Receives the reading actor from outside, but creates its own child actor for writing. The work
 * directory is deleted through that child before any request is accepted.
 */
class ScalaCompiler
(
 config: ScalaCompilerConfig,
 filesystemOperationsForReading: ActorRef
) extends FSM[ScalaCompiler.State, ScalaCompiler.StateData] with ActorLogging {
  import ScalaCompiler._

  ////////////////////////////////////////////////////////////////////////
  // Actor State ////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  // must be created before the work directory is cleared
  protected val filesystemOperationsForWriting = context.actorOf(Props[FilesystemOperations],
    classOf[FilesystemOperations].getSimpleName + "-ForWriting")

  // The delete is sent fire-and-forget with no sender, so nothing waits for it or sees a reply.
  clearWorkDirectory

  // The buffer starts empty and compilation number 0 names the first worker and its subdirectory.
  startWith(WaitingForCompilationRequest,
    WaitingForCompilationRequestStateData(ListBuffer(), 0))

  when (WaitingForCompilationRequest) {
    // This state is only entered with an empty buffer, so the request just buffered is picked up
    // at once and the actor moves to WaitingForCompilationResult.
    case Event(msg: CompilationRequest, d: WaitingForCompilationRequestStateData) =>
      log.debug("received compilation request, putting on the buffer (and picking up " +
        "if it is only one)")
      sendProgressNotification(msg.progressListener, "received compilation request, " +
        "putting on the buffer (and picking up if it is only one)")
      bufferCompilationRequest(msg, sender, d.bufferedCompilationRequests)
      pickUpNextCompilationRequestOrGotoWaiting(d.bufferedCompilationRequests,
        d.compilationNumber)

    // No request is in flight here, so the request this result belongs to was already answered,
    // for example by a timeout; the result is dropped.
    case Event(msg: CompilationResult, d: WaitingForCompilationRequestStateData) =>
      log.warning("received outdated compilation result")
      sendProgressNotification(msg.request.progressListener,
        "received outdated compilation result")
      stay() using (d)

    // The buffer is empty in this state, so a late timeout whose timer fired before it could be
    // cancelled finds nothing to remove and sends no second reply.
    case Event(msg: CompilationRequestTimeout,
    d: WaitingForCompilationRequestStateData) =>
      log.debug(s"compilation timeout (${msg.timeoutInMilliseconds} ms)")
      sendProgressNotification(msg.compilationRequest.progressListener,
        s"compilation timeout (${msg.timeoutInMilliseconds} ms)")
      sendCompilationTimeoutResponse(d.bufferedCompilationRequests, msg.compilationRequest,
        msg.timeoutInMilliseconds)
      stay() using (d)
  }

  when (WaitingForCompilationResult) {
    case Event(msg: CompilationResult, d: WaitingForCompilationResultStateData) =>
      // Requests are matched with ==, so a result counts as current whenever its request equals
      // the running one.
      if (d.currentCompilationRequestWithSender.compilationRequest == msg.request) {
        log.debug("forwarding compilation result to requester, picking up next " +
          "compilation request form the buffer (if there is any)")
        sendProgressNotification(msg.request.progressListener,
          "forwarding compilation result to requester, picking up next " +
            "compilation request form the buffer (if there is any)")
        sendCompilationResponse(msg.classes, d.currentCompilationRequestWithSender)
        pickUpNextCompilationRequestOrGotoWaiting(d.bufferedCompilationRequests,
          d.compilationNumber)
      } else {
        // A result whose request is not running is looked up in the buffer; NotFound means that
        // request was already answered and removed.
        val removedCompilationRequestType =
          sendCompilationResponse(msg.classes, d.bufferedCompilationRequests, msg.request)
        if (removedCompilationRequestType == NotFound) {
          log.debug("received outdated compilation result")
        } else {
          log.error("this situation should not have place!!! only oldest compilation " +
            "request (located at currentCompilationRequestWithSender but first removed " +
            "from the buffer) should be send to compilation")
        }
        stay() using (d)
      }

    // The timeout timer starts here, at buffering, so time spent queued behind other compilations
    // counts toward the request's timeout.
    case Event(request: CompilationRequest, d: WaitingForCompilationResultStateData) =>
      log.debug("buffering incoming compilation request")
      sendProgressNotification(request.progressListener, "buffering incoming compilation request")
      bufferCompilationRequest(request, sender, d.bufferedCompilationRequests)
      stay() using (d)

    case Event(msg: CompilationRequestTimeout,
    d: WaitingForCompilationResultStateData) =>
      log.debug(s"compilation timeout (${msg.timeoutInMilliseconds} ms)")
      sendProgressNotification(msg.compilationRequest.progressListener,
        s"compilation timeout (${msg.timeoutInMilliseconds} ms)")
      // The running request left the buffer at pickup, so it is checked first; answering it stops
      // its worker. A waiting request is found in the buffer, answered and removed.
      if (d.currentCompilationRequestWithSender.compilationRequest == msg.compilationRequest) {
        log.debug(s"currently processed compilation result reached timeout " +
          s"(${msg.timeoutInMilliseconds} ms), failure response was send, " +
          s"picking up next compilation request form the buffer (if there is any)")
        sendCompilationResponse(Failure(new Exception(s"Timeout ${msg.timeoutInMilliseconds} milliseconds.")),
          d.currentCompilationRequestWithSender)
        // The state data already holds the incremented number, so the next worker gets a fresh
        // name and subdirectory even though the timed-out worker was only asked to stop.
        pickUpNextCompilationRequestOrGotoWaiting(d.bufferedCompilationRequests,
          d.compilationNumber)
      } else {
        log.debug("one of compilation requests in the buffer reached timeout, " +
          "response was send and it was removed from the buffer")
        sendCompilationTimeoutResponse(d.bufferedCompilationRequests,
          msg.compilationRequest, msg.timeoutInMilliseconds)
        stay() using (d)
      }
  }

  onTransition {
    case fromState -> toState => log.debug(s"State change from $fromState to $toState")
  }

  whenUnhandled {
    // Timeouts reaching this point are dropped silently; every other unexpected message is logged
    // as a warning and also leaves the state unchanged.
    case Event(CompilationRequestTimeout(_, _), stateData) =>
      // ignore timeouts that are not handled by the current state
      stay() using (stateData)

    case Event(unhandledMessage, stateData) =>
      log.warning(s"Received unknown message '$unhandledMessage' in state $stateName " +
        s"(state data $stateData)")
      stay() using (stateData)
  }

  onTermination {
    // On any stop, every request still owed a reply receives a failure.
    case StopEvent(reason, currentState, stateData) => terminate(reason, currentState, stateData)
  }

  initialize()

  ////////////////////////////////////////////////////////////////////////
  // Actors and actor related functions /////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  protected def sendProgressNotification(progressListener: Option[ActorRef], progressDescription: String): Unit = {
    progressListener map { listener =>
      listener ! ProgressNotification(config.scalaCompilerProgressConfig.moduleName,
        config.scalaCompilerProgressConfig.stateName,
        progressDescription)
    }
  }

  protected def clearWorkDirectory: Unit = {
    val deleteWorkDirectoryMessage = DeleteDirectory(config.workDirectory,
      true,
      true)
    filesystemOperationsForWriting.tell(deleteWorkDirectoryMessage, ActorRef.noSender)
  }

  protected def terminate(reason: FSM.Reason, currentState: ScalaCompiler.State, stateData: StateData): Unit = {
    reason match {
      case FSM.Normal =>
        log.debug(s"Stopping (normal), state $currentState, data $stateData")
      case FSM.Shutdown =>
        log.debug(s"Stopping (shutdown), state $currentState, data $stateData")
      case FSM.Failure(cause) =>
        log.warning(s"Stopping (failure, cause $cause), state $currentState, data $stateData")
    }

    // A single Failure value is built once and sent to each pending requester.
    val result: Try[CompiledClasses] = Failure(new Exception(
      s"Compilation will not be performed due to ${classOf[ScalaCompiler].getSimpleName} actor shutdown."))

    stateData match {
      case WaitingForCompilationRequestStateData(bufferedCompilationRequests,
      compilationNumber) =>
        bufferedCompilationRequests.foreach(sendCompilationResponse(result, _))

      case WaitingForCompilationResultStateData(currentCompilationRequestWithSender,
      bufferedCompilationRequests, compilationNumber) =>
        // Buffered requests are answered first and the running one last; each reply also cancels
        // that request's timer and stops its worker, if it has one.
        bufferedCompilationRequests.foreach(sendCompilationResponse(result, _))
        sendCompilationResponse(result, currentCompilationRequestWithSender)

      case _ =>
    }
  }

  protected def bufferCompilationRequest(
                                          compilationRequest: CompilationRequest,
                                          compilationRequestSender: ActorRef,
                                          bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender]
                                          ): Unit = {
    import context.dispatcher

    // The request's own timeout is used first, then the configured default. If both are None, no
    // timer is scheduled and the request can wait indefinitely. Example: request None and default
    // Some(5000) schedules a CompilationRequestTimeout(request, 5000) to self after 5000 ms.
    val cancellableTimeout =
      compilationRequest.timeoutInMilliseconds orElse config.defaultCompilationTimeoutInMilliseconds match {
        case Some(timeoutInMilliseconds) =>
          Some(context.system.scheduler.scheduleOnce(
            timeoutInMilliseconds milliseconds,
            self,
            CompilationRequestTimeout(compilationRequest, timeoutInMilliseconds)))

        case None => None
      }

    // Appending at the tail keeps the buffer FIFO. The worker stays None until the request is
    // picked up.
    bufferedCompilationRequests += CompilationRequestWithSender(compilationRequest,
      compilationRequestSender,
      cancellableTimeout,
      None)
  }

  /**
   * Returns the next FSM state. With an empty buffer it goes idle and keeps the counter. Otherwise
   * the head is removed before its worker starts, so the running request is never also buffered.
   * Example: number 3 starts worker 3 and stores 4 for the next pickup.
   */
  protected def pickUpNextCompilationRequestOrGotoWaiting(
                                                           bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender],
                                                           compilationNumber: Long) = {
    if (bufferedCompilationRequests.isEmpty) {
      goto(WaitingForCompilationRequest) using (WaitingForCompilationRequestStateData(
        bufferedCompilationRequests, compilationNumber))
    } else {
      val compilationRequestWithSender = bufferedCompilationRequests.head
      bufferedCompilationRequests -= compilationRequestWithSender

      val compilationWorker = startCompilationWorker(
        compilationRequestWithSender.compilationRequest, compilationNumber)
      // Recording the worker on the buffered entry lets any later reply path stop it through the
      // same entry.
      compilationRequestWithSender.compilationWorker = Some(compilationWorker)

      goto(WaitingForCompilationResult) using (WaitingForCompilationResultStateData(
        compilationRequestWithSender, bufferedCompilationRequests, compilationNumber + 1))
    }
  }

  protected def startCompilationWorker(compilationRequest: CompilationRequest,
                                       compilationNumber: Long) = {

    // The subdirectory is named by the compilation number. Example: work directory "work" and
    // number 3 give "work/3", and the worker actor's name ends in "-3".
    val workDir = config.workDirectory + "/" + compilationNumber

    compilationRequest match {
      // Directory compilations receive both filesystem actors, while source compilations receive
      // only the writing one.
      case compileDirectory: CompileDirectory =>
        val workerConfig = config.copy(workDirectory = workDir)
        val props = Props(new DirectoryCompilationWorker(workerConfig,
          filesystemOperationsForReading, filesystemOperationsForWriting,
          compileDirectory, self, compilationNumber))
        context.actorOf(props, classOf[DirectoryCompilationWorker].getSimpleName + "-" + compilationNumber)

      case compileSources: CompileSources =>
        val workerConfig = config.copy(workDirectory = workDir)
        val props = Props(new SourcesCompilationWorker(workerConfig,
          filesystemOperationsForWriting, compileSources, self, compilationNumber))
        context.actorOf(props, classOf[SourcesCompilationWorker].getSimpleName + "-" + compilationNumber)
    }
  }

  /**
   * Builds a failure such as "Timeout 5000 milliseconds." and answers the matching buffered
   * request with it, returning where that request was found.
   */
  protected def sendCompilationTimeoutResponse(
                                                bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender],
                                                compilationRequest: CompilationRequest,
                                                timeoutInMilliseconds: Int
                                                ): RemovedCompilationRequestType = {
    val e = new Exception(s"Timeout $timeoutInMilliseconds milliseconds.")
    sendCompilationResponse(Failure(e), bufferedCompilationRequests, compilationRequest)
  }

  protected def sendCompilationResponse(classes: Try[CompiledClasses],
                                        bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender],
                                        compilationRequest: CompilationRequest
                                         ): RemovedCompilationRequestType = {

    // Checks the head first, which is the oldest request. Otherwise it searches the buffer and
    // removes only the first entry equal to the request. The returned value reports which case
    // applied, and NotFound means no reply was sent.
    if (!bufferedCompilationRequests.isEmpty
      && bufferedCompilationRequests.head.compilationRequest == compilationRequest) {

      val compilationRequestWithSender = bufferedCompilationRequests.head
      bufferedCompilationRequests -= compilationRequestWithSender
      sendCompilationResponse(classes, compilationRequestWithSender)
      Head
    } else {
      bufferedCompilationRequests.find(_.compilationRequest == compilationRequest) match {
        case Some(compilationRequestWithSender) =>
          bufferedCompilationRequests -= compilationRequestWithSender
          sendCompilationResponse(classes, compilationRequestWithSender)
          FoundButNotHead

        case None =>
          NotFound
      }
    }
  }

  protected def sendCompilationResponse(classes: Try[CompiledClasses],
                                        compilationRequestWithSender: CompilationRequestWithSender): Unit = {

    // The timer is cancelled before replying, so a request answered by a result does not later
    // produce a timeout. A timeout already in the mailbox is still ignored, because the entry is
    // gone.
    compilationRequestWithSender.cancellableTimeout.map(_.cancel())
    compilationRequestWithSender.compilationWorker.map(context.stop(_))
    sendCompilationResponse(classes, compilationRequestWithSender.compilationRequest,
      compilationRequestWithSender.sender)
  }

  /**
   * The reply type follows the request's subtype and carries the original request, so a requester
   * can match the result to what it asked for.
   */
  protected def sendCompilationResponse(classes: Try[CompiledClasses],
                                        compilationRequest: CompilationRequest,
                                        responseListener: ActorRef): Unit = {

    val compilationResultMessage: CompilationResult = compilationRequest match {
      case msg: CompileDirectory => CompileDirectoryResult(classes, msg)
      case msg: CompileSources => CompileSourcesResult(classes, msg)
    }

    responseListener ! compilationResultMessage
  }
}

object ScalaCompiler {

  /**
   * Idle with an empty buffer, or one request in flight with others possibly buffered.
   */
  sealed trait State extends Serializable
  case object WaitingForCompilationRequest extends State
  case object WaitingForCompilationResult extends State

  /**
   * Pairs a request with the actor to reply to, its optional timer and its worker. The worker is a
   * var because it is set only when the request leaves the buffer.
   */
  case class CompilationRequestWithSender(
                                           compilationRequest: CompilationRequest,
                                           sender: ActorRef,
                                           cancellableTimeout: Option[Cancellable],
                                           var compilationWorker: Option[ActorRef]
                                           ) extends Serializable

  sealed trait StateData extends Serializable
  /**
   * The buffer here is the same ListBuffer instance passed on at every transition, and
   * compilationNumber is the number the next started worker will use.
   */
  case class WaitingForCompilationRequestStateData(
                                                    bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender],
                                                    compilationNumber: Long
                                                    ) extends StateData

  case class WaitingForCompilationResultStateData(
                                                   currentCompilationRequestWithSender: CompilationRequestWithSender,
                                                   bufferedCompilationRequests: ListBuffer[CompilationRequestWithSender],
                                                   compilationNumber: Long
                                                   ) extends StateData

  /**
   * Carries the request itself so the handler can tell the running request from a buffered one,
   * and the timeout value for the failure message.
   */
  case class CompilationRequestTimeout(compilationRequest: CompilationRequest,
                                       timeoutInMilliseconds: Int) extends Serializable

  /**
   * Tells the caller whether the answered request was at the head of the buffer, elsewhere in it,
   * or absent.
   */
  sealed trait RemovedCompilationRequestType extends Serializable
  case object Head extends RemovedCompilationRequestType
  case object FoundButNotHead extends RemovedCompilationRequestType
  case object NotFound extends RemovedCompilationRequestType
}
