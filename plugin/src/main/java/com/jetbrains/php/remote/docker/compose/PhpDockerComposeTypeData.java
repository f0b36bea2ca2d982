/*
 * Stores the Docker Compose start command for a PHP interpreter and saves it as an attribute on an
 * XML element. load reads the attribute back and hands RUN to parse as the fallback, which is used
 * whenever the element is null or the attribute is absent.
 */
package com.jetbrains.php.remote.docker.compose;

import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerComposeTypeData implements PhpRemoteSdkTypeData {
  private static final String COMMAND_ATTR = "command";
  @NotNull
  private PhpDockerComposeStartCommand myCommand;

  public PhpDockerComposeTypeData(@NotNull PhpDockerComposeStartCommand command) {
    myCommand = command;
  }

  public PhpDockerComposeStartCommand getCommand() {
    return myCommand;
  }

  public void setCommand(PhpDockerComposeStartCommand command) {
    myCommand = command;
  }

  @Override
  public @NotNull Element save(@NotNull Element rootElement) {
    // Writes the enum constant's name, such as "EXEC", which is the text load later passes to
    // parse.
    rootElement.setAttribute(COMMAND_ATTR, myCommand.name());
    return rootElement;
  }

  public static @NotNull PhpDockerComposeTypeData load(@Nullable Element rootElement) {
    // A null element gives a null value here, the same as a missing attribute, so both reach parse
    // with RUN as the fallback.
    String commandValue = rootElement != null ? rootElement.getAttributeValue(COMMAND_ATTR) : null;
    PhpDockerComposeStartCommand command = PhpDockerComposeStartCommand.parse(commandValue, PhpDockerComposeStartCommand.RUN);
    return new PhpDockerComposeTypeData(command);
  }
}
