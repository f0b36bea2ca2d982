// Stand-in for the IDE platform's workspace-model EntityInformation: how entity data is written to and read from the model cache.
package com.intellij.platform.workspace.storage

interface EntityInformation {
  interface Serializer

  interface Deserializer
}
