/*
 * Declares the node types of the Composer log tree, all tied to the Composer log language, and
 * maps each node back to its PSI class. The factory compares types with ==, so it must test the
 * very constants declared here. A node type created elsewhere, even with the same debug name,
 * falls through to the plain wrapper.
 */
package com.jetbrains.php.composer.actions.log.lang.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.composer.actions.log.lang.ComposerLogLanguage;
import com.jetbrains.php.composer.actions.log.lang.psi.*;

/**
 * The node types the Composer log parser builds: a command with its text, a message with its id,
 * the output, a settings id, a summary and plain text.
 */
public interface ComposerLogElementTypes {
  IElementType COMPOSER_LOG_COMMAND = new IElementType("COMPOSER_LOG_COMMAND", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_COMMAND_TEXT = new IElementType("COMPOSER_LOG_COMMAND_TEXT", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_MESSAGE = new IElementType("COMPOSER_LOG_MESSAGE", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_MESSAGE_ID = new IElementType("COMPOSER_LOG_MESSAGE_ID", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_OUTPUT = new IElementType("COMPOSER_LOG_OUTPUT", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_SETTINGS_ID = new IElementType("COMPOSER_LOG_SETTINGS_ID", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_SUMMARY = new IElementType("COMPOSER_LOG_SUMMARY", ComposerLogLanguage.INSTANCE);
  IElementType COMPOSER_LOG_TEXT = new IElementType("COMPOSER_LOG_TEXT", ComposerLogLanguage.INSTANCE);

  /** The PSI of a node: the element class of its type (com.jetbrains.php.composer.actions.log.lang.psi). */
  class Factory {
    /**
     * Tests the node's type against each constant in turn and wraps the node in the matching
     * class. A new node type needs its own branch here. Without one, its nodes become plain
     * ASTWrapperPsiElement, and typed lookups such as ComposerLogMessage.getComposerLogCommand no
     * longer find them.
     */
    public static PsiElement createElement(ASTNode node) {
      IElementType type = node.getElementType();
      if (type == COMPOSER_LOG_COMMAND) return new ComposerLogCommand(node);
      if (type == COMPOSER_LOG_COMMAND_TEXT) return new ComposerLogCommandText(node);
      if (type == COMPOSER_LOG_MESSAGE) return new ComposerLogMessage(node);
      if (type == COMPOSER_LOG_MESSAGE_ID) return new ComposerLogMessageId(node);
      if (type == COMPOSER_LOG_OUTPUT) return new ComposerLogOutput(node);
      if (type == COMPOSER_LOG_SETTINGS_ID) return new ComposerLogSettingsId(node);
      if (type == COMPOSER_LOG_SUMMARY) return new ComposerLogSummary(node);
      if (type == COMPOSER_LOG_TEXT) return new ComposerLogText(node);
      return new ASTWrapperPsiElement(node);
    }
  }
}
