package com.intellij.database.scripting

/**
 * What a scripting task produces: definitions to create objects, a drop script, an alter script
 * between two models, or the server's own definitions.
 */
enum class ScriptCategory {
  CREATE_DEFINITION,
  DROP_COMPLETE,
  ALTER,
  NATIVE_DEFINITION
}
