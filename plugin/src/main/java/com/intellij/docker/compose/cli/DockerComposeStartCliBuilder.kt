/*
 * Builds a docker-compose "start" command and appends the services given to withServices in order;
 * when that method is never called, no names are added.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.configurations.GeneralCommandLine

class DockerComposeStartCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeStartCliBuilder>() {

  private var services: List<String>? = null

  override fun getThisBuilder(): DockerComposeStartCliBuilder = this

  /**
   * Replaces any earlier list; a call with no arguments stores an empty list, which also adds no
   * names.
   */
  fun withServices(vararg services: String): DockerComposeStartCliBuilder {
    this.services = services.toList()
    return this
  }

  override fun buildCommandLine(): GeneralCommandLine {
    val commandLineBuilder = buildCommandLineBeginning()
    commandLineBuilder.addParameter("start")

    services?.let {
      for (service in it) {
        commandLineBuilder.addParameter(service)
      }
    }

    return commandLineBuilder
  }
}
