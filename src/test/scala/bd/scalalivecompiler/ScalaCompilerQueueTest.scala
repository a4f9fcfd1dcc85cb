/*
 * Tests how ScalaCompiler queues requests: they are answered one at a time in the order sent, and
 * each compilation gets the next code version number, counted from zero. A request's timeout
 * counts from when it was sent, whether the request is still waiting or already running.
 */
package bd.scalalivecompiler

import akka.actor.Props
import akka.testkit.TestProbe
import bd.scalalivecompiler.api.message._
import org.junit.Assert._
import org.junit.Test

class ScalaCompilerQueueTest extends CompilerTest {

  @Test def queuedRequestsAreAnsweredInOrderWithRisingCodeVersionNumbers(): Unit = {
    val compiler = newCompiler()
    val names = Seq("a.A", "b.B", "c.C")
    // All three are sent before any reply, so two of them wait in the buffer.
    for (name <- names) requester.send(compiler, CompileSources(Seq(greeter(name)), Seq(name)))

    for ((name, version) <- names.zipWithIndex) {
      val result = expectSourcesResult()
      assertEquals(Seq(name), result.request.nameOfClassesToCreate)
      assertEquals(Seq(name), greetings(result.classes.get))
      assertEquals(version.toLong, result.classes.get.codeVersionNumber)
    }
  }

  @Test def waitingRequestThatTimesOutIsAnsweredAndTheRunningOneGoesOn(): Unit = {
    val waiting = TestProbe()
    val compiler = newCompiler()
    requester.send(compiler, CompileSources(Seq(slowGreeter("a.A")), Seq("a.A")))
    // b.B waits behind the slow a.A, so its 200 ms run out before a.A ends and it is answered
    // first.
    waiting.send(compiler, CompileSources(Seq(greeter("b.B")), Seq("b.B"), timeoutInMilliseconds = Some(200)))
    requester.send(compiler, CompileSources(Seq(greeter("c.C")), Seq("c.C")))

    assertEquals("Timeout 200 milliseconds.", expectSourcesResult(waiting).classes.failed.get.getMessage)
    assertEquals(Seq("a.A"), greetings(expectSourcesResult().classes.get))
    val next = expectSourcesResult().classes.get
    // c.C gets version 1, not 2, because the timed-out b.B used up no number.
    assertEquals((Seq("c.C"), 1L), (greetings(next), next.codeVersionNumber))
  }

  @Test def runningRequestTimesOutCountedFromWhenItWasSentAndTheNextIsPickedUp(): Unit = {
    // The reader never answers, so each directory compilation runs until its timeout.
    val compiler = system.actorOf(Props(new ScalaCompiler(defaultConfig, TestProbe().ref)))
    requester.send(compiler, CompileDirectory("a", Seq("a.A"), timeoutInMilliseconds = Some(200)))
    // The reader never answers, so a fails after its 200 ms and b after its own 500 ms, counted
    // from its send.
    requester.send(compiler, CompileDirectory("b", Seq("b.B"), timeoutInMilliseconds = Some(500)))
    requester.send(compiler, CompileSources(Seq(greeter("c.C")), Seq("c.C")))

    assertTrue(expectDirectoryResult().classes.isFailure)
    assertEquals("Timeout 500 milliseconds.", expectDirectoryResult().classes.failed.get.getMessage)
    assertEquals(Seq("c.C"), greetings(expectSourcesResult().classes.get))
  }
}
