/*
 * Builds a docker-compose "run" command for a single service. Options must come between "run" and
 * the service name, and the container command follows the service, so the order of steps in
 * buildCommandLine matters.
 */
package com.intellij.docker.compose.cli

import com.intellij.docker.compose.configuration.beans.common.DockerComposePort
import com.intellij.execution.configurations.GeneralCommandLine

class DockerComposeRunCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeRunCliBuilder>() {

  /**
   * Required: buildCommandLine reads it without a check, so withService must be called before
   * building.
   */
  private lateinit var service: String
  private var noDeps = false
  private var detached = false
  private var remove = false
  private var containerName: String? = null
  private var publishPorts: List<DockerComposePort>? = null
  private var entrypoint: String? = null
  private var cmd: List<String>? = null

  override fun getThisBuilder(): DockerComposeRunCliBuilder = this

  @JvmOverloads
  fun withDetached(detached: Boolean = true): DockerComposeRunCliBuilder {
    this.detached = detached
    return this
  }

  fun withContainerName(containerName: String?): DockerComposeRunCliBuilder {
    this.containerName = containerName
    return this
  }

  fun withEntrypoint(entrypoint: String?): DockerComposeRunCliBuilder {
    this.entrypoint = entrypoint
    return this
  }

  fun withService(service: String): DockerComposeRunCliBuilder {
    this.service = service
    return this
  }

  fun withPublishPorts(publishPorts: List<DockerComposePort>?): DockerComposeRunCliBuilder {
    this.publishPorts = publishPorts
    return this
  }

  @JvmOverloads
  fun withRemove(remove: Boolean = true): DockerComposeRunCliBuilder {
    this.remove = remove
    return this
  }

  @JvmOverloads
  fun withNoDeps (noDeps: Boolean = true): DockerComposeRunCliBuilder {
    this.noDeps = noDeps
    return this
  }

  fun withCmd(cmd: Array<String>?): DockerComposeRunCliBuilder {
    // Copies the array, so later changes by the caller do not affect the command; null means no
    // arguments follow the service.
    this.cmd = cmd?.toList()
    return this
  }

  override fun buildCommandLine(): GeneralCommandLine {
    val commandLineBuilder = buildCommandLineBeginning()

    commandLineBuilder.addParameter("run")

    if (detached) {
      commandLineBuilder.addParameter("-d")
    }

    if (remove) {
      commandLineBuilder.addParameter("--rm")
    }

    if (noDeps) {
      commandLineBuilder.addParameter("--no-deps")
    }

    containerName?.let {
      commandLineBuilder.addParameters(listOf("--name", it))
    }

    // Each port adds its own -p option built from DockerComposePort.stringValue, e.g. two ports
    // give two -p pairs.
    publishPorts?.let {
      for (port in it) {
        commandLineBuilder.addParameters(listOf("-p", port.stringValue))
      }
    }

    // The service name must follow every option, because anything after it is passed to the
    // container as its command rather than read as a compose option.
    commandLineBuilder.addParameter(service)

    // Each element becomes a separate argument, e.g. ["echo", "hi"] yields run … service echo hi.
    cmd?.let {
      commandLineBuilder.addParameters(it)
    }

    return commandLineBuilder
  }

}
