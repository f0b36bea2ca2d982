package com.intellij.docker;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Map;

/**
 * The IDE's log levels that the Docker agent should follow, so its debug output appears when the
 * Docker support's does.
 */
final class IntelliJLogSettings {
  private IntelliJLogSettings() {
  }

  static Map<String, String> collect() {
    boolean debug = Logger.getInstance(DockerServerRuntimeInstance.class).isDebugEnabled();
    return Map.of("com.intellij.docker", debug ? "DEBUG" : "INFO");
  }
}
