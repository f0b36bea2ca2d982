package com.jetbrains.php.framework.generators;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of command-line tool that can be added to the command-line tools support, known by a
 * stable id and a name shown to the user.
 */
public interface FrameworkDescriptionProvider {
  ExtensionPointName<FrameworkDescriptionProvider> EP = ExtensionPointName.create("com.jetbrains.php.frameworkDescriptionProvider");

  String getFrameworkName();

  String getFrameworkId();

  /**
   * The tool could not be run.
   */
  class FrameworkExecutionException extends Exception {
    public FrameworkExecutionException(@NotNull ExecutionException cause) {
      super(cause.getMessage(), cause);
    }
  }

  /**
   * The tool ran but its output could not be read: the command that ran, what it printed, and
   * what was wrong with it.
   */
  class FrameworkParseException extends Exception {
    private final String myCommand;
    private final String myOutput;
    private final String myParsingProblem;

    public FrameworkParseException(@NotNull String[] command, String output, String parsingProblem) {
      super(parsingProblem);
      myCommand = String.join(" ", command);
      myOutput = output;
      myParsingProblem = parsingProblem;
    }

    public String getCommand() {
      return myCommand;
    }

    public String getOutput() {
      return myOutput;
    }

    public String getParsingProblem() {
      return myParsingProblem;
    }
  }
}
