/*
 * Tests single requests to ScalaCompiler: sources sent in the message or read from a directory are
 * compiled, and the named classes are loaded in the requested order. Type errors, unknown classes,
 * paths outside the sources folder and missing directories come back as failures. It also follows
 * progress notifications, the cleaning of the numbered work subfolders and the answers given when
 * the compiler stops.
 */
package bd.scalalivecompiler

import java.nio.file.{Files, NoSuchFileException, Paths}

import scala.concurrent.duration.DurationInt
import scala.reflect.ClassTag

import akka.testkit.TestProbe
import bd.scalalivecompiler.api.SourceFile
import bd.scalalivecompiler.api.message._
import org.junit.Assert._
import org.junit.Test

class ScalaCompilerTest extends CompilerTest {

  /**
   * Follows the failure down its cause chain until a null cause, and passes if any link in the
   * chain is a T.
   */
  def assertFailureCause[T <: Throwable](result: CompilationResult)(implicit tag: ClassTag[T]): Unit = {
    val failure = result.classes.failed.get
    assertTrue(s"$failure", Iterator.iterate[Throwable](failure)(_.getCause).takeWhile(_ != null).
      exists(tag.runtimeClass.isInstance))
  }

  @Test def compileSourcesLoadsTheNamedClassesInOrder(): Unit = {
    // B calls a.A from another file, so both files compile together; the classes come back in the
    // order of the requested names, B first.
    val b = SourceFile("b/c/B.scala",
      "package b.c\nclass B extends (() => String) { def apply() = new a.A()() + \" and b.c.B\" }")
    requester.send(newCompiler(), CompileSources(Seq(greeter("a.A"), b), Seq("b.c.B", "a.A")))

    val compiled = expectSourcesResult().classes.get
    assertEquals(Seq("b.c.B", "a.A"), compiled.classes.map(_.getName))
    assertEquals(Seq("a.A and b.c.B", "a.A"), greetings(compiled))
  }

  @Test def compileSourcesFailsOnTypeErrorUnknownClassAndPathOutsideTheSources(): Unit = {
    val compiler = newCompiler()
    requester.send(compiler, CompileSources(Seq(greeter("a.A", "val x: Int = \"text\"")), Seq("a.A")))
    assertTrue(expectSourcesResult().classes.isFailure)

    requester.send(compiler, CompileSources(Seq(greeter("a.A")), Seq("a.Missing")))
    // a.A compiles, but loading a.Missing fails with a ClassNotFoundException somewhere in the
    // cause chain.
    assertFailureCause[ClassNotFoundException](expectSourcesResult())

    // workDirectory/2/sources/../X.scala would land at workDirectory/2/X.scala, and that file must
    // not appear; 2 is the folder of this compiler's third request.
    requester.send(compiler, CompileSources(Seq(SourceFile("../X.scala", "class X")), Seq("X")))
    assertFailureCause[IllegalArgumentException](expectSourcesResult())
    assertFalse(Files.exists(Paths.get(workDirectory, "2", "X.scala")))
  }

  @Test def compileDirectoryLoadsTheNamedClassesFromNestedFolders(): Unit = {
    val sources = Files.createTempDirectory(Paths.get("target"), "sources")
    for (source <- Seq(greeter("a.A"), greeter("a.b.B"))) {
      // Parent folders are created first, so nested paths such as a/b/B.scala can be written.
      Files.createDirectories(sources.resolve(source.filePath).getParent)
      Files.write(sources.resolve(source.filePath), source.source.getBytes("UTF-8"))
    }
    val compiler = newCompiler()
    requester.send(compiler, CompileDirectory(sources.toString, Seq("a.b.B", "a.A")))
    assertEquals(Seq("a.b.B", "a.A"), greetings(expectDirectoryResult().classes.get))

    requester.send(compiler, CompileDirectory(sources.resolve("missing").toString, Seq("a.A")))
    // A missing directory fails with a NoSuchFileException in the cause chain.
    assertFailureCause[NoSuchFileException](expectDirectoryResult())
  }

  @Test def progressListenerHearsTheCompilerAndTheWorkerUntilTheResultIsSentBack(): Unit = {
    val listener = TestProbe()
    val config = defaultConfig.copy(sourcesCompilationWorkerProgressConfig =
      SourcesCompilationWorkerProgressConfig("sources worker", "working"))
    requester.send(newCompiler(config), CompileSources(Seq(greeter("a.A")), Seq("a.A"), Some(listener.ref)))

    // Collects notifications until the first forwarding one, which does not match and stays queued
    // for the check below.
    val notifications = listener.receiveWhile(60.seconds) {
      case n: ProgressNotification if !n.progressDescription.startsWith("forwarding compilation result") => n
    }
    assertEquals(ProgressNotification("ScalaCompiler", "compilation", "received compilation request, " +
      "putting on the buffer (and picking up if it is only one)"), notifications.head)
    assertEquals(ProgressNotification("sources worker", "working", "sources compilation success, sending back result"),
      notifications.last)
    // The queued forwarding notification comes from ScalaCompiler and follows the worker's last
    // notification.
    assertEquals("ScalaCompiler", listener.expectMsgType[ProgressNotification].moduleName)
    assertTrue(expectSourcesResult().classes.isSuccess)
  }

  @Test def workDirectoryIsCleanedAfterCompilationUnlessTheRequestKeepsIt(): Unit = {
    val compiler = newCompiler()
    requester.send(compiler, CompileSources(Seq(greeter("a.A")), Seq("a.A")))
    assertTrue(expectSourcesResult().classes.isSuccess)
    // Cleaning may finish after the reply, so the check that folder 0 is gone is retried for up to
    // ten seconds.
    requester.awaitAssert(assertFalse(Files.exists(Paths.get(workDirectory, "0"))), 10.seconds)

    requester.send(compiler, CompileSources(Seq(greeter("a.A")), Seq("a.A"), cleanWorkDirectoryAfterCompilation = Some(false)))
    assertTrue(expectSourcesResult().classes.isSuccess)
    // Keeping folder 1 shows its layout: the sources and the compiled class files, each under
    // their package folders.
    assertTrue(Files.exists(Paths.get(workDirectory, "1", "sources", "a", "A.scala")))
    assertTrue(Files.exists(Paths.get(workDirectory, "1", "compiled", "a", "A.class")))
  }

  @Test def stoppingTheCompilerAnswersTheRunningAndTheWaitingRequest(): Unit = {
    val listener = TestProbe()
    val other = TestProbe()
    val compiler = newCompiler()
    requester.send(compiler, CompileSources(Seq(slowGreeter("a.A")), Seq("a.A"), Some(listener.ref)))
    other.send(compiler, CompileSources(Seq(greeter("b.B")), Seq("b.B")))
    // Stops the compiler only once the slow compilation is running, while b.B still waits behind
    // it.
    listener.fishForMessage(60.seconds) {
      case n: ProgressNotification => n.progressDescription.startsWith("compiling files")
    }
    system.stop(compiler)

    // The running request and the waiting request are both answered with a failure that mentions
    // actor shutdown.
    for (probe <- Seq(requester, other))
      assertTrue(expectSourcesResult(probe).classes.failed.get.getMessage.contains("actor shutdown"))
  }
}
