package bd.scalalivecompiler

import akka.testkit.TestProbe
import bd.scalalivecompiler.api.message._
import org.junit.Assert._
import org.junit.Test

class ScalaCompilerQueueTest extends CompilerTest {

  @Test def queuedRequestsAreAnsweredInOrderWithRisingCodeVersionNumbers(): Unit = {
    val compiler = newCompiler()
    val names = Seq("a.A", "b.B", "c.C")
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
    waiting.send(compiler, CompileSources(Seq(greeter("b.B")), Seq("b.B"), timeoutInMilliseconds = Some(200)))
    requester.send(compiler, CompileSources(Seq(greeter("c.C")), Seq("c.C")))

    assertEquals("Timeout 200 milliseconds.", expectSourcesResult(waiting).classes.failed.get.getMessage)
    assertEquals(Seq("a.A"), greetings(expectSourcesResult().classes.get))
    val next = expectSourcesResult().classes.get
    assertEquals((Seq("c.C"), 1L), (greetings(next), next.codeVersionNumber))
  }

  @Test def runningRequestThatTimesOutFailsAndTheNextIsPickedUp(): Unit = {
    val compiler = newCompiler()
    requester.send(compiler, CompileSources(Seq(slowGreeter("a.A")), Seq("a.A"), timeoutInMilliseconds = Some(300)))
    requester.send(compiler, CompileSources(Seq(greeter("b.B")), Seq("b.B")))

    val timedOut = expectSourcesResult()
    assertEquals(Seq("a.A"), timedOut.request.nameOfClassesToCreate)
    assertTrue(timedOut.classes.failed.get.getCause.getMessage.startsWith("Compilation timeout"))
    assertEquals(Seq("b.B"), greetings(expectSourcesResult().classes.get))
  }
}
