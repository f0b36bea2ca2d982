/*
 * Builds a docker-compose "stop" command. An optional --timeout comes first, followed by the named
 * services.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.configurations.GeneralCommandLine

class DockerComposeStopCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeStopCliBuilder>() {

  private var services: List<String>? = null

  override fun getThisBuilder(): DockerComposeStopCliBuilder = this

  fun withServices(vararg services: String): DockerComposeStopCliBuilder {
    this.services = services.toList()
    return this
  }

  /**
   * 10 is treated as the default, so only other values emit the option, e.g. withTimeout(5) gives
   * stop --timeout 5.
   */
  private var timeout = 10

  fun withTimeout(timeout: Int): DockerComposeStopCliBuilder {
    this.timeout = timeout
    return this
  }

  override fun buildCommandLine(): GeneralCommandLine {
    val commandLineBuilder = buildCommandLineBeginning()
    commandLineBuilder.addParameter("stop")

    if (timeout != 10) {
      commandLineBuilder.addParameter("--timeout")
      commandLineBuilder.addParameter(timeout.toString())
    }

    // The service names come after --timeout; without a call to withServices, none are added.
    services?.let {
      for (service in it) {
        commandLineBuilder.addParameter(service)
      }
    }

    return commandLineBuilder
  }
}
