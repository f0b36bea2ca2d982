/*
 * Parses Composer log tokens into a PSI tree in which a file is zero or more messages. Each
 * message is a MESSAGE_ID token followed, in this fixed order, by an optional settings id, an
 * optional command, optional output lines and optional summary lines. parseLight picks the rule
 * method for the requested element type, or the file rule for any other type. Every rule checks
 * recursion_guard_ first, then opens a marker with enter_section_. exit_section_ then either
 * labels the consumed tokens with the rule's element type or rolls them back when the rule fails.
 */
package com.jetbrains.php.composer.actions.log.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import static com.intellij.lang.parser.GeneratedParserUtilBase.*;
import static com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes.*;
import static com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes.*;

@SuppressWarnings({"SimplifiableIfStatement", "UnusedAssignment"})
public class ComposerLogGeneratedParser implements PsiParser, LightPsiParser {

  @Override
  public ASTNode parse(IElementType t, PsiBuilder b) {
    // parseLight only marks up the builder; getTreeBuilt then turns those markers into the AST and
    // returns its root.
    parseLight(t, b);
    return b.getTreeBuilt();
  }

  public void parseLight(IElementType t, PsiBuilder b) {
    boolean r;
    // The adapted builder carries the error state the static helpers rely on, so it replaces b for
    // every call below.
    b = adapt_builder_(t, b, this, null);
    Marker m = enter_section_(b, 0, _COLLAPSE_, null);
    if (t == COMPOSER_LOG_COMMAND) {
      r = composer_log_command(b, 0);
    }
    else if (t == COMPOSER_LOG_COMMAND_TEXT) {
      r = composer_log_command_text(b, 0);
    }
    else if (t == COMPOSER_LOG_MESSAGE) {
      r = composer_log_message(b, 0);
    }
    else if (t == COMPOSER_LOG_MESSAGE_ID) {
      r = composer_log_message_id(b, 0);
    }
    else if (t == COMPOSER_LOG_OUTPUT) {
      r = composer_log_output(b, 0);
    }
    else if (t == COMPOSER_LOG_SETTINGS_ID) {
      r = composer_log_settings_id(b, 0);
    }
    else if (t == COMPOSER_LOG_SUMMARY) {
      r = composer_log_summary(b, 0);
    }
    else if (t == COMPOSER_LOG_TEXT) {
      r = composer_log_text(b, 0);
    }
    else {
      // Any type not listed above falls through to the root rule, which parses a whole file of
      // messages.
      r = parse_root_(t, b, 0);
    }
    // The section is closed as pinned with TRUE_CONDITION, so it is kept even when r is false.
    // Tokens the rules left over are taken into it as errors, and the tree still covers the whole
    // input.
    exit_section_(b, 0, m, t, r, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(IElementType t, PsiBuilder b, int l) {
    return file(b, l + 1);
  }

  /* ********************************************************** */
  // COMMAND_TAG_START composer_log_command_text
  public static boolean composer_log_command(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_command")) return false;
    // This cheap look-ahead rejects the rule before any marker is opened, so an optional caller
    // that finds no tag start costs nothing.
    if (!nextTokenIs(b, COMMAND_TAG_START)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, COMMAND_TAG_START);
    // Because of the short-circuit, a tag start without COMMAND_TEXT after it makes r false, and
    // exit_section_ then rolls back the consumed tag as well.
    r = r && composer_log_command_text(b, l + 1);
    exit_section_(b, m, COMPOSER_LOG_COMMAND, r);
    return r;
  }

  /* ********************************************************** */
  // COMMAND_TEXT
  public static boolean composer_log_command_text(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_command_text")) return false;
    if (!nextTokenIs(b, COMMAND_TEXT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, COMMAND_TEXT);
    exit_section_(b, m, COMPOSER_LOG_COMMAND_TEXT, r);
    return r;
  }

  /* ********************************************************** */
  // composer_log_message_id composer_log_message_1 composer_log_message_2 composer_log_message_3 composer_log_message_4
  public static boolean composer_log_message(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message")) return false;
    // Only a MESSAGE_ID can start a message, so in the file loop any other token ends the list of
    // messages.
    if (!nextTokenIs(b, MESSAGE_ID)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = composer_log_message_id(b, l + 1);
    // Parts 1 to 4 return true unless the recursion guard trips, so a message needs only its id.
    // For example, MESSAGE_ID OUTPUT_TEXT SUMMARY_TEXT yields id, output and summary nodes with no
    // settings or command node.
    r = r && composer_log_message_1(b, l + 1);
    r = r && composer_log_message_2(b, l + 1);
    r = r && composer_log_message_3(b, l + 1);
    r = r && composer_log_message_4(b, l + 1);
    exit_section_(b, m, COMPOSER_LOG_MESSAGE, r);
    return r;
  }

  // composer_log_settings_id?
  private static boolean composer_log_message_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message_1")) return false;
    // The result is ignored on purpose. When the settings id is absent, the callee has already
    // rolled back, so the builder is where it was.
    composer_log_settings_id(b, l + 1);
    return true;
  }

  // composer_log_command?
  private static boolean composer_log_message_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message_2")) return false;
    composer_log_command(b, l + 1);
    return true;
  }

  // composer_log_output?
  private static boolean composer_log_message_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message_3")) return false;
    composer_log_output(b, l + 1);
    return true;
  }

  // composer_log_summary?
  private static boolean composer_log_message_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message_4")) return false;
    composer_log_summary(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // MESSAGE_ID
  public static boolean composer_log_message_id(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_message_id")) return false;
    if (!nextTokenIs(b, MESSAGE_ID)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, MESSAGE_ID);
    exit_section_(b, m, COMPOSER_LOG_MESSAGE_ID, r);
    return r;
  }

  /* ********************************************************** */
  // OUTPUT_TEXT+
  public static boolean composer_log_output(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_output")) return false;
    if (!nextTokenIs(b, OUTPUT_TEXT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, OUTPUT_TEXT);
    // c marks the position after the first token, so the guard in the loop can tell whether each
    // pass advanced.
    int c = current_position_(b);
    while (r) {
      // The loop ends at the first non-OUTPUT_TEXT token. Three OUTPUT_TEXT tokens then
      // SUMMARY_TEXT give one output node over three tokens, and the summary is left for the next
      // rule.
      if (!consumeToken(b, OUTPUT_TEXT)) break;
      // The guard breaks out if the position did not move since the last pass, which prevents an
      // endless loop.
      if (!empty_element_parsed_guard_(b, "composer_log_output", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, COMPOSER_LOG_OUTPUT, r);
    return r;
  }

  /* ********************************************************** */
  // SETTINGS_ID_TAG_START composer_log_text
  public static boolean composer_log_settings_id(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_settings_id")) return false;
    if (!nextTokenIs(b, SETTINGS_ID_TAG_START)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, SETTINGS_ID_TAG_START);
    r = r && composer_log_text(b, l + 1);
    exit_section_(b, m, COMPOSER_LOG_SETTINGS_ID, r);
    return r;
  }

  /* ********************************************************** */
  // SUMMARY_TEXT+
  public static boolean composer_log_summary(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_summary")) return false;
    if (!nextTokenIs(b, SUMMARY_TEXT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, SUMMARY_TEXT);
    int c = current_position_(b);
    while (r) {
      // As with output, consecutive SUMMARY_TEXT tokens are gathered into a single summary node,
      // stopping at the first other token.
      if (!consumeToken(b, SUMMARY_TEXT)) break;
      if (!empty_element_parsed_guard_(b, "composer_log_summary", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, m, COMPOSER_LOG_SUMMARY, r);
    return r;
  }

  /* ********************************************************** */
  // TEXT
  public static boolean composer_log_text(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "composer_log_text")) return false;
    if (!nextTokenIs(b, TEXT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, TEXT);
    exit_section_(b, m, COMPOSER_LOG_TEXT, r);
    return r;
  }

  /* ********************************************************** */
  // composer_log_message*
  static boolean file(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "file")) return false;
    // file always returns true, so empty input gives an empty file. The loop stops at the first
    // token that cannot start a message.
    int c = current_position_(b);
    while (true) {
      if (!file_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "file", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // composer_log_message
  private static boolean file_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "file_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = composer_log_message(b, l + 1);
    // With a null type, a successful marker is dropped and each message node sits directly under
    // the file. A failed one is rolled back.
    exit_section_(b, m, null, r);
    return r;
  }

}
