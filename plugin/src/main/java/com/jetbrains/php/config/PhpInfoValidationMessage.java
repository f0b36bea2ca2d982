/*
 * Describes one result of validating PHP information: a severity type, a main text and optional
 * extra details, all fixed at construction. Each type carries the icon used to show it. The static
 * factories build a message of a given type, and isExpandedByDefault tells a display whether to
 * open the details at first.
 */
package com.jetbrains.php.config;

import com.intellij.icons.AllIcons;
import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInfoValidationMessage {
  private final MessageType myType;
  private final String myText;
  private final String myAdditionalInformation;

  public enum MessageType {
    /**
     * FAIL shows the balloon error icon and ERROR the balloon warning icon; INFO shows the
     * inspections-OK icon.
     */
    FAIL (UIUtil.getBalloonErrorIcon()),
    ERROR (UIUtil.getBalloonWarningIcon()),
    INFO(AllIcons.General.InspectionsOK),;

    private final Icon myIcon;

    /**
     * Icons are looked up once, when the enum is first loaded.
     */
    MessageType(Icon icon) {
      myIcon = icon;
    }

    @NotNull
    public Icon getIcon() {
      return myIcon;
    }
  }

  public PhpInfoValidationMessage(@NotNull MessageType type, @NotNull String message, @Nullable String additionalInformation) {
    myType = type;
    myText = message;
    myAdditionalInformation = additionalInformation;
  }

  /**
   * Leaves the additional information null.
   */
  public PhpInfoValidationMessage(@NotNull MessageType type, @NotNull String message) {
    this(type, message, null);
  }

  @NotNull
  public static PhpInfoValidationMessage message(@NotNull MessageType type,
                                                 @NotNull String message,
                                                 @Nullable String additionalInformation) {
    return new PhpInfoValidationMessage(type, message, additionalInformation);
  }

  /**
   * failed, error and info differ only in the type they pass, which sets the icon and the default
   * expansion.
   */
  @NotNull
  public static PhpInfoValidationMessage failed(@NotNull String message, @Nullable String additionalInformation) {
    return new PhpInfoValidationMessage(MessageType.FAIL, message, additionalInformation);
  }

  @NotNull
  public static PhpInfoValidationMessage error(@NotNull String message, @Nullable String additionalInformation) {
    return new PhpInfoValidationMessage(MessageType.ERROR, message, additionalInformation);
  }

  @NotNull
  public static PhpInfoValidationMessage info(@NotNull String message, @Nullable String additionalInformation) {
    return new PhpInfoValidationMessage(MessageType.INFO, message, additionalInformation);
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public MessageType getType() {
    return myType;
  }

  /**
   * Both FAIL and ERROR messages start expanded; only INFO starts collapsed.
   */
  public boolean isExpandedByDefault() {
    return myType != PhpInfoValidationMessage.MessageType.INFO;
  }

  /**
   * Null when built through the two-argument constructor or given null.
   */
  @Nullable
  public String getAdditionalInformation() {
    return myAdditionalInformation;
  }
}
