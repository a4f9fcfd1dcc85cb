/*
 * Compiles the directory given as the first argument through a ScalaCompiler actor, which reads
 * files through a FilesystemOperations actor. It blocks for the reply, prints each loaded class or
 * the failure, then terminates the actor system.
 */
package bd.scalalivecompiler

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import bd.filesystemoperations.FilesystemOperations
import bd.scalalivecompiler.api.message.{CompileDirectory, CompileDirectoryResult}
import com.typesafe.config.ConfigFactory

/**
 * Compiles the directory given as the first argument and prints an instance of each class named
 * by the other arguments.
 */
object Example extends App {
  val system = ActorSystem("Example")
  val filesystemOperations = system.actorOf(Props[FilesystemOperations])
  val compiler = system.actorOf(Props(new ScalaCompiler(
    ScalaCompilerConfig.fromTopKey(ConfigFactory.load()), filesystemOperations)))

  implicit val timeout: Timeout = Timeout(5.minutes)
  /**
   * The ask and the Await share the same five minutes, and args.head needs at least one argument.
   */
  val reply = Await.result(compiler ? CompileDirectory(args.head, args.tail), timeout.duration)
  reply.asInstanceOf[CompileDirectoryResult].classes match {
    case Success(compiled) =>
      // Each named class needs a public no-argument constructor; greeting.Hello would print its
      // name followed by its fixed greeting.
      compiled.classes.foreach(c => println(s"${c.getName}: ${c.getDeclaredConstructor().newInstance()}"))
    case Failure(e) => println(s"Compilation failed: $e" + Option(e.getCause).fold("")(c => s" ($c)"))
  }
  system.terminate()
}
