/*
 * Checks that fromTopKey takes the keys set inside the ScalaCompilerConfig section and falls back
 * to the loaded reference values for the rest.
 */
package bd.scalalivecompiler

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class ScalaCompilerConfigTest {

  @Test def fromTopKeyTakesTheKeysThatAreSetAndTheDefaultsForTheRest(): Unit = {
    val config = ScalaCompilerConfig.fromTopKey(ConfigFactory.parseString(
      """ScalaCompilerConfig {
        |  workDirectory = "elsewhere"
        |  defaultCompilationTimeoutInMilliseconds = 1500
        |  defaultCleanWorkDirectoryAfterCompilation = false
        |  ScalaCompilerProgressConfig.moduleName = "compiler"
        |}""".stripMargin).withFallback(ConfigFactory.load()))

    // The timeout of 1500 comes back wrapped in Some. Setting only moduleName keeps the default
    // stateName, so the progress section is merged key by key, while both worker progress configs
    // keep their defaults.
    assertEquals(ScalaCompilerConfig(
      workDirectory = "elsewhere",
      defaultCleanWorkDirectoryAfterCompilation = false,
      defaultCompilationTimeoutInMilliseconds = Some(1500),
      scalaCompilerProgressConfig = ScalaCompilerProgressConfig("compiler", "compilation"),
      directoryCompilationWorkerProgressConfig =
        DirectoryCompilationWorkerProgressConfig("DirectoryCompilationWorker", "compilation"),
      sourcesCompilationWorkerProgressConfig =
        SourcesCompilationWorkerProgressConfig("SourcesCompilationWorker", "compilation")), config)
  }
}
