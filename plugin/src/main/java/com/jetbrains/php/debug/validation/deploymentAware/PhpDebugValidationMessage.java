/*
 * One validation result: a severity from MessageType paired with the localized text to show.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

public class PhpDebugValidationMessage {
  private MessageType myType;
  private String myText;

  public enum MessageType {FAIL, ERROR, INFO}

  public PhpDebugValidationMessage(MessageType type, String text) {
    myType = type;
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public MessageType getType() {
    return myType;
  }
}
