// Stand-in for the IDE platform's GeneratorException: a project template could not be generated.
package com.intellij.platform.templates.github;

public class GeneratorException extends Exception {
  public GeneratorException(String message) {
    super(message);
  }
}
