/*
 * Builds the shared front part of a docker-compose command line and starts the finished command as
 * a process. Subclasses store their own options through fluent with* setters, which return the
 * concrete builder via getThisBuilder. Their buildCommandLine calls buildCommandLineBeginning and
 * then appends the sub-command and its flags. run builds the command line and wraps it in a
 * CapturingProcessHandler. The executable must be set before building.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.util.SystemInfo

import java.nio.file.Path

/**
 * Base builder for docker-compose command lines: holds the executable, the compose files
 * and the docker environment settings shared by every sub-command.
 */
abstract class AbstractDockerComposeCmdCliBuilder<T : AbstractDockerComposeCmdCliBuilder<T>> {

  companion object {
    private const val DOCKER_HOST_ENV_VAR = "DOCKER_HOST"
    private const val DOCKER_TLS_VERIFY_ENV_VAR = "DOCKER_TLS_VERIFY"
    private const val DOCKER_CERT_PATH_ENV_VAR = "DOCKER_CERT_PATH"

    private const val COMPOSE_CONVERT_WINDOWS_PATHS_ENV_VAR = "COMPOSE_CONVERT_WINDOWS_PATHS"
  }

  /**
   * buildCommandLineBeginning reads this without a check, so building before
   * withDockerComposeExecutable throws UninitializedPropertyAccessException.
   */
  private lateinit var dockerComposeExecutable: String

  /**
   * Each of these three becomes an environment variable only when non-null; while null, this
   * builder sets no such variable.
   */
  private var dockerHost: String? = null
  private var dockerTlsVerify: String? = null
  private var dockerCertPath: String? = null

  private var composeConvertWindowsPaths: Boolean = false

  /**
   * A null or empty list adds no -f options and leaves the working directory unset.
   */
  private var paths: List<Path>? = null

  /**
   * Returns the concrete subclass instance, so a call to a base setter can be chained with the
   * subclass's own setters.
   */
  protected abstract fun getThisBuilder(): T

  fun withDockerComposeExecutable(executable: String): T = getThisBuilder().also {
    it.dockerComposeExecutable = executable
  }

  fun withDockerHost(dockerHost: String): T = getThisBuilder().also {
    it.dockerHost = dockerHost
  }

  fun withDockerTlsVerify(dockerTlsVerify: String): T = getThisBuilder().also {
    it.dockerTlsVerify = dockerTlsVerify
  }

  fun withDockerCertPath(dockerCertPath: String): T = getThisBuilder().also {
    it.dockerCertPath = dockerCertPath
  }

  fun withComposeConvertWindowsPaths(composeConvertWindowsPaths: Boolean): T = getThisBuilder().also {
    it.composeConvertWindowsPaths = composeConvertWindowsPaths
  }

  fun withFiles(paths: List<Path>): T = getThisBuilder().also {
    // Copies the list, so later changes to the caller's list do not alter the files used.
    it.paths = paths.toList()
  }

  // the directory of the first compose file
  protected val workDirPath: Path? get() = paths?.firstOrNull()?.parent

  /**
   * Creates a new command line on each call and fills in the executable, working directory, -f
   * options and environment; callers append the sub-command after it.
   */
  protected fun buildCommandLineBeginning(): GeneralCommandLine {

    // Windows gets a plain command line; other systems get a PtyCommandLine, which runs the
    // process in a pseudo-terminal.
    val commandLineBuilder: GeneralCommandLine = if (SystemInfo.isWindows) GeneralCommandLine() else PtyCommandLine()

    commandLineBuilder
      .withExePath(dockerComposeExecutable)
      .withWorkDirectory(workDirPath?.toString())

    // Each file becomes its own -f option in list order, e.g. [a.yml, b.yml] gives -f a.yml -f
    // b.yml, all placed before the sub-command.
    paths?.let {
      for (path in it) {
        commandLineBuilder.addParameters(listOf("-f", path.toString()))
      }
    }

    dockerHost?.let {
      commandLineBuilder.withEnvironment(DOCKER_HOST_ENV_VAR, it)
    }

    dockerTlsVerify?.let {
      commandLineBuilder.withEnvironment(DOCKER_TLS_VERIFY_ENV_VAR, it)
    }

    dockerCertPath?.let {
      commandLineBuilder.withEnvironment(DOCKER_CERT_PATH_ENV_VAR, it)
    }

    // Only true sets the variable, to "1"; false leaves it unset rather than writing "0".
    if (composeConvertWindowsPaths) {
      commandLineBuilder.withEnvironment(COMPOSE_CONVERT_WINDOWS_PATHS_ENV_VAR, "1")
    }

    return commandLineBuilder
  }

  abstract fun buildCommandLine(): GeneralCommandLine

  /**
   * Building the handler from the command line starts the process, which can fail with
   * ExecutionException.
   */
  @Throws(ExecutionException::class)
  fun run(): CapturingProcessHandler {
    val generalCommandLine = buildCommandLine()
    return CapturingProcessHandler(generalCommandLine)
  }
}
