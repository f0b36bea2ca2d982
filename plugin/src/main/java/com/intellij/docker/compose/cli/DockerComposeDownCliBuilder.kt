/*
 * Builds a docker-compose "down" command after the shared prefix. Flags are added only for
 * settings changed from their defaults.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.configurations.GeneralCommandLine

class DockerComposeDownCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeDownCliBuilder>() {

  override fun getThisBuilder(): DockerComposeDownCliBuilder = this

  /**
   * 10 is treated as the default, so withTimeout(10) adds nothing, while withTimeout(30) adds
   * --timeout 30.
   */
  private var timeout = 10
  private var volumes = false
  private var orphans = false
  private var imagesOfKind: ImageKind = ImageKind.none

  @JvmOverloads
  fun withRemoveVolumes(volumes: Boolean = true):DockerComposeDownCliBuilder {
    this.volumes = volumes
    return this
  }

  @JvmOverloads
  fun withRemoveOrphans(orphans: Boolean = true):DockerComposeDownCliBuilder {
    this.orphans = orphans
    return this
  }

  fun withRemoveImages(kind: ImageKind):DockerComposeDownCliBuilder {
    this.imagesOfKind = kind
    return this
  }

  fun withTimeout(timeout: Int):DockerComposeDownCliBuilder {
    this.timeout = timeout
    return this
  }

  override fun buildCommandLine(): GeneralCommandLine {
    val commandLineBuilder = buildCommandLineBeginning()
    commandLineBuilder.addParameter("down")

    // The enum constant's name is the --rmi value, e.g. ImageKind.local gives --rmi local; none
    // adds no option.
    if (imagesOfKind != ImageKind.none) {
      commandLineBuilder.addParameter("--rmi")
      commandLineBuilder.addParameter(imagesOfKind.name)
    }

    if (orphans) {
      commandLineBuilder.addParameter("--remove-orphans")
    }

    if (volumes) {
      commandLineBuilder.addParameter("--volumes")
    }

    if (timeout != 10) {
      commandLineBuilder.addParameter("--timeout")
      commandLineBuilder.addParameter(timeout.toString())
    }
    return commandLineBuilder
  }

  /**
   * The constants are lowercase because their names are passed directly as the --rmi argument;
   * renaming one changes what is sent.
   */
  enum class ImageKind {
    none, // -- default
    local,
    all
  }
}
