/*
 * Describes one Zend Framework 1 tool command: its action, provider, optional specialty and
 * parameters, plus a precomputed command-line prefix. Identity rests only on that prefix, so two
 * commands with the same text are equal whatever their parameters or help. Help starts empty and
 * is filled in later. A static helper turns the command into a FrameworkCommand.
 */
package com.jetbrains.php.framework.generators.zendtool.first;

import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public final class Zend1Command {
  private final String myAction;
  private final String myProvider;
  private final String mySpecialty;
  private final List<FrameworkCommand.Parameter> myParameters;
  /**
   * Example: action "create", provider "project", specialty "path" and one parameter give "create
   * project.path ". The trailing space appears only when parameters follow.
   */
  private final String myBasicText;
  /**
   * The only mutable field, so help can be attached after construction.
   */
  private String myHelp;

  Zend1Command(final @NotNull String action, final @NotNull String provider, final String specialty,
               final @NotNull List<FrameworkCommand.Parameter> parameters) {
    myAction = action;
    myParameters = parameters;
    myProvider = provider;
    mySpecialty = specialty;
    myHelp = "";

    final StringBuilder builder = new StringBuilder();
    builder.append(action).append(" ").append(provider);
    if (specialty != null) {
      builder.append(".").append(specialty);
    }
    // The trailing space lets toString append parameter names directly. Help lines are also
    // matched against this prefix.
    if (!parameters.isEmpty()) builder.append(" ");
    myBasicText = builder.toString();
  }

  @NotNull
  List<FrameworkCommand.Parameter> getParameters() {
    return myParameters;
  }

  String getSpecialty() {
    return mySpecialty;
  }

  @NotNull
  String getBasicText() {
    return myBasicText;
  }

  String getProvider() {
    return myProvider;
  }

  String getAction() {
    return myAction;
  }

  String getHelp() {
    return myHelp;
  }

  void setHelp(final String help) {
    myHelp = help;
  }

  @Override
  public boolean equals(final Object o) {
    if (null == o) {
      return false;
    }
    else if (o instanceof Zend1Command other) {

      // Only the basic text is compared, and hashCode uses the same field to stay consistent with
      // equals.
      if (!myBasicText.equals(other.myBasicText)) {
        return false;
      }
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return myBasicText.hashCode();
  }

  static FrameworkCommand getFrameworkCommand(final Zend1Command command, final @NotNull FrameworkDescription zendFramework) {
    // Passes whatever setHelp stored last, or the empty string if it was never called.
    return new FrameworkCommand(command.getBasicText(), command.getParameters(), command.getHelp(), zendFramework);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getBasicText());
    for (FrameworkCommand.Parameter parameter : myParameters) {
      builder.append(parameter.getName());
      if (parameter.hasDefaultValue()) {
        // Example: a parameter "name" with default "x" renders as "name[=x] ".
        builder.append("[=").append(parameter.getDefaultValue()).append("]");
      }
      builder.append(" ");
    }
    return builder.toString();
  }
}
