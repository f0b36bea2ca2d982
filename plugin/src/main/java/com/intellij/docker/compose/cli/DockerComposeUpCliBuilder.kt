/*
 * Assembles a "docker compose up" command line. The fluent setters only record options on the
 * builder. buildCommandLine then appends them after the prefix from buildCommandLineBeginning in a
 * fixed order: flags first, then --scale pairs, then service names last. Setters can be called in
 * any order; repeated calls overwrite earlier values, except scaling, which accumulates per
 * service.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.configurations.GeneralCommandLine

class DockerComposeUpCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeUpCliBuilder>() {
  private var services: List<String>? = null
  fun withServices(vararg services: String): DockerComposeUpCliBuilder {
    // Replaces any earlier list; calling it with no arguments leaves an empty list, so no service
    // names are appended.
    this.services = services.toList()
    return this
  }

  fun withServiceScaled(service: String, count: Int): DockerComposeUpCliBuilder {
    // Setting the same service again replaces its count, and the LinkedHashMap keeps the --scale
    // arguments in first-insertion order.
    perServiceScaling[service] = count
    return this
  }

  private var perServiceScaling: MutableMap<String, Int> = LinkedHashMap()

  private var forceBuild: Boolean = false
  @JvmOverloads
  fun withForcedBuild(forceBuild: Boolean = true): DockerComposeUpCliBuilder {
    this.forceBuild = forceBuild
    return this
  }

  private var noDeps: Boolean = false

  @JvmOverloads
  fun withNoDeps(noDeps: Boolean = true): DockerComposeUpCliBuilder {
    this.noDeps = noDeps
    return this
  }

  private var detached = false

  fun withDetached(detached: Boolean = true): DockerComposeUpCliBuilder {
    this.detached = detached
    return this
  }

  private var exitCodeFromService: String? = null

  fun withExitCodeFrom(service: String): DockerComposeUpCliBuilder {
    exitCodeFromService = service
    return this
  }

  override fun getThisBuilder(): DockerComposeUpCliBuilder = this

  override fun buildCommandLine(): GeneralCommandLine {
    val commandLineBuilder = buildCommandLineBeginning()
    commandLineBuilder.addParameter("up")
    if (detached) {
      commandLineBuilder.addParameter("-d")
    }
    if (noDeps) {
      commandLineBuilder.addParameter("--no-deps")
    }
    if (forceBuild) {
      commandLineBuilder.addParameter("--build")
    }
    exitCodeFromService?.let { service ->
      commandLineBuilder.addParameters(listOf("--exit-code-from", service))
      commandLineBuilder.addParameter("--abort-on-container-exit")
    }
    perServiceScaling.forEach { service, count ->
      commandLineBuilder.addParameter("--scale")
      // For example, service "web" with count 3 yields "--scale web=3".
      commandLineBuilder.addParameter("$service=$count")
    }
    // Service names go last, after every option; when withServices was never called, none are
    // added.
    services?.forEach { service ->
      commandLineBuilder.addParameter(service)
    }
    return commandLineBuilder
  }
}
