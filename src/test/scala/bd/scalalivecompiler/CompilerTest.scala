package bd.scalalivecompiler

import java.nio.file.{Files, Paths}

import scala.concurrent.duration.DurationInt

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import bd.filesystemoperations.FilesystemOperations
import bd.scalalivecompiler.api.{CompiledClasses, SourceFile}
import bd.scalalivecompiler.api.message.{CompileDirectoryResult, CompileSourcesResult}
import com.typesafe.config.ConfigFactory
import org.junit.After

/**
 * An actor system, a reading FilesystemOperations, a requester and a fresh work directory for
 * each test.
 */
abstract class CompilerTest {
  implicit val system: ActorSystem = ActorSystem(getClass.getSimpleName)
  val requester = TestProbe()
  val filesystemOperations: ActorRef = system.actorOf(Props[FilesystemOperations])
  Files.createDirectories(Paths.get("target"))
  val workDirectory: String = Files.createTempDirectory(Paths.get("target"), "work").toString

  def defaultConfig: ScalaCompilerConfig =
    ScalaCompilerConfig.fromTopKey(ConfigFactory.load()).copy(workDirectory = workDirectory)

  def newCompiler(config: ScalaCompilerConfig = defaultConfig): ActorRef =
    system.actorOf(Props(new ScalaCompiler(config, filesystemOperations)))

  /** A source of class `fullName`, in the folder of its package, whose instances return `fullName`. */
  def greeter(fullName: String, body: String = ""): SourceFile = {
    val (packageName, name) = fullName.splitAt(fullName.lastIndexOf('.'))
    SourceFile(packageName.replace('.', '/') + "/" + name.tail + ".scala",
      s"""package $packageName
         |class ${name.tail} extends (() => String) { def apply() = "$fullName"
         |$body }""".stripMargin)
  }

  /** A greeter that takes about a second to compile. */
  def slowGreeter(fullName: String): SourceFile = greeter(fullName,
    (1 to 1000).map(i => s"def m$i(x: Option[Int]) = x.map(_ + $i).filter(_ > 2).toList.sum").mkString("\n"))

  /** What the instances of the compiled classes return. */
  def greetings(compiled: CompiledClasses): Seq[String] =
    compiled.classes.map(_.getDeclaredConstructor().newInstance().asInstanceOf[() => String]())

  def expectSourcesResult(probe: TestProbe = requester): CompileSourcesResult =
    probe.expectMsgType[CompileSourcesResult](60.seconds)

  def expectDirectoryResult(): CompileDirectoryResult = requester.expectMsgType[CompileDirectoryResult](60.seconds)

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)
}
