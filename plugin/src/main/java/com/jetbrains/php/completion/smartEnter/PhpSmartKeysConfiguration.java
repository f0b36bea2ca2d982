package com.jetbrains.php.completion.smartEnter;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Persisted in php.xml under this name. Both flags stay false when nothing has been stored.
 */
@State(name = "PhpSmartKeysConfiguration", storages = @Storage("php.xml"))
public class PhpSmartKeysConfiguration implements PersistentStateComponent<PhpSmartKeysConfiguration> {
  private boolean mySmartFunctionParametersCompletion = false;
  private boolean mySelectVariableNameWithoutDollar = false;
  private boolean myRemovePhpTagsWhilePastingByDefault = false;
  private boolean myAutoInsertSemicolonAfterFunctionCall = true;
  private boolean myAutoInsertArrow = true;
  private boolean myAutoInsertFullPhpOpenTag = true;
  private boolean myInsertClosingHtmlTagInPhpDoc = true;

  public static PhpSmartKeysConfiguration getInstance() {
    return ServiceManager.getService(PhpSmartKeysConfiguration.class);
  }

  @Override
  public PhpSmartKeysConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpSmartKeysConfiguration state) {
    // Copies loaded values onto this instance instead of replacing it, so holders of getInstance
    // see the update.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean isSmartFunctionParametersCompletion() {
    return mySmartFunctionParametersCompletion;
  }

  public void setSmartFunctionParametersCompletion(boolean smartFunctionParametersCompletion) {
    mySmartFunctionParametersCompletion = smartFunctionParametersCompletion;
  }

  public boolean isSelectVariableNameWithoutDollar() {
    return mySelectVariableNameWithoutDollar;
  }

  public void setSelectVariableNameWithoutDollar(boolean selectVariableNameWithoutDollar) {
    mySelectVariableNameWithoutDollar = selectVariableNameWithoutDollar;
  }

  /** Whether pasting PHP code into PHP code drops its own open and close tags. */
  public boolean isRemovePhpTagsWhilePastingByDefault() {
    return myRemovePhpTagsWhilePastingByDefault;
  }

  public void setRemovePhpTagsWhilePastingByDefault(boolean removePhpTagsWhilePastingByDefault) {
    myRemovePhpTagsWhilePastingByDefault = removePhpTagsWhilePastingByDefault;
  }


  /** Typing ';' inside a call's parentheses moves it after the closing one. */
  public boolean isAutoInsertSemicolonAfterFunctionCall() {
    return myAutoInsertSemicolonAfterFunctionCall;
  }

  /** Typing '-' after a variable of an object type adds the '>' of "->". */
  public boolean isAutoInsertArrow() {
    return myAutoInsertArrow;
  }

  /** Typing "<?" completes the tag to "<?php". */
  public boolean isAutoInsertFullPhpOpenTag() {
    return myAutoInsertFullPhpOpenTag;
  }

  /** Typing an HTML start tag in a PHPDoc comment adds its end tag. */
  public boolean isInsertClosingHtmlTagInPhpDoc() {
    return myInsertClosingHtmlTagInPhpDoc;
  }
}
