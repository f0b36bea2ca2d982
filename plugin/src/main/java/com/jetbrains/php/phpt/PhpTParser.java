/*
 * Parses a PHPT file as a flat sequence of sections, each a section-name token followed by a run
 * of STRING tokens. parse and parseLight enter the root rule, which repeats file_0. Each pass
 * tries a plain section first and falls back to an injected section, whose name is a PHP, INI/ENV
 * or external-section token. Every rule takes the builder and a depth l that it passes on as l +
 * 1. Each wraps what it consumes in a marker that becomes the named element on success or is
 * rolled back on failure.
 */
package com.jetbrains.php.phpt;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.lang.parser.GeneratedParserUtilBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import static com.jetbrains.php.phpt.PhpTParserGeneratedUtil.*;
import static com.jetbrains.php.phpt.psi.PhpTTypes.*;

public class PhpTParser implements PsiParser, LightPsiParser {

  /**
   * Builds the tree in place through parseLight, then returns the finished root held by the
   * builder.
   */
  public ASTNode parse(IElementType t, PsiBuilder b) {
    parseLight(t, b);
    return b.getTreeBuilt();
  }

  public void parseLight(IElementType t, PsiBuilder b) {
    boolean r;
    // Wraps the builder so marker and collapse handling know the element-type sets in
    // EXTENDS_SETS_; the rules below must use the returned builder.
    b = adapt_builder_(t, b, this, EXTENDS_SETS_);
    Marker m = enter_section_(b, 0, _COLLAPSE_, null);
    r = parse_root_(t, b);
    // TRUE_CONDITION as the recovery predicate lets the root take in any tokens the file rule left
    // unmatched, so all input ends up under node t.
    exit_section_(b, 0, m, t, r, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(IElementType t, PsiBuilder b) {
    return parse_root_(t, b, 0);
  }

  /**
   * The depth starts at 1 here, and recursion_guard_ in every rule uses it to stop runaway
   * nesting.
   */
  static boolean parse_root_(IElementType t, PsiBuilder b, int l) {
    return file(b, l + 1);
  }

  /* ********************************************************** */
  // FILE_EXTERNAL | EXPECTF_EXTERNAL | EXPECT_EXTERNAL | EXPECTREGEX_EXTERNAL
  public static boolean external_section_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "external_section_name")) return false;
    boolean r;
    // When none of the four tokens matches, the marker is dropped, so no empty node is left
    // behind.
    Marker m = enter_section_(b, l, _NONE_, EXTERNAL_SECTION_NAME, "<external section name>");
    r = consumeToken(b, FILE_EXTERNAL);
    if (!r) r = consumeToken(b, EXPECTF_EXTERNAL);
    if (!r) r = consumeToken(b, EXPECT_EXTERNAL);
    if (!r) r = consumeToken(b, EXPECTREGEX_EXTERNAL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // (section | injected_section)*
  static boolean file(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "file")) return false;
    while (true) {
      int c = current_position_(b);
      // Stops at the first token that begins neither kind of section; the root collects whatever
      // is left.
      if (!file_0(b, l + 1)) break;
      // Breaks out if a pass consumed nothing, since that pass would otherwise repeat forever.
      if (!empty_element_parsed_guard_(b, "file", c)) break;
    }
    // Zero sections still counts as success, so an empty file gives an empty root.
    return true;
  }

  // section | injected_section
  private static boolean file_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "file_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = section(b, l + 1);
    // The injected alternative runs only when the current token does not start a plain section
    // name.
    if (!r) r = injected_section(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ENV | INI
  public static boolean ini_section_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "ini_section_name")) return false;
    // Quick lookahead: returns before opening a marker unless the current token is ENV or INI.
    if (!nextTokenIs(b, "<ini section name>", ENV, INI)) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, INI_SECTION_NAME, "<ini section name>");
    r = consumeToken(b, ENV);
    if (!r) r = consumeToken(b, INI);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // text
  public static boolean injected_body(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "injected_body")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, INJECTED_BODY, "<injected body>");
    r = text(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // injected_section_name injected_body
  public static boolean injected_section(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "injected_section")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, INJECTED_SECTION, "<injected section>");
    r = injected_section_name(b, l + 1);
    // There is no pin, so a missing name rolls the whole marker back. Once the name matches, the
    // body always succeeds, because text accepts zero strings.
    r = r && injected_body(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // php_section_name | ini_section_name | external_section_name
  public static boolean injected_section_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "injected_section_name")) return false;
    boolean r;
    // Together with EXTENDS_SETS_, _COLLAPSE_ keeps just the specific name element, such as
    // PHP_SECTION_NAME, instead of nesting it under INJECTED_SECTION_NAME.
    Marker m = enter_section_(b, l, _COLLAPSE_, INJECTED_SECTION_NAME, "<injected section name>");
    r = php_section_name(b, l + 1);
    if (!r) r = ini_section_name(b, l + 1);
    if (!r) r = external_section_name(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // FILE | SKIPIF | FILEEOF | CLEAN
  public static boolean php_section_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "php_section_name")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, PHP_SECTION_NAME, "<php section name>");
    r = consumeToken(b, FILE);
    if (!r) r = consumeToken(b, SKIPIF);
    if (!r) r = consumeToken(b, FILEEOF);
    if (!r) r = consumeToken(b, CLEAN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // section_name section_body, recovering with section_recover
  public static boolean section(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "section")) return false;
    boolean r;
    boolean p;
    Marker m = enter_section_(b, l, _NONE_, SECTION, "<section>");
    r = section_name(b, l + 1);
    // Pinned on the name: once a section name is consumed, the section reports success even if
    // what follows does not parse.
    p = r; // pin = 1
    r = r && section_body(b, l + 1);
    // section_recover_parser_ lets the section absorb following tokens up to one that starts a
    // section name. For example, TEST followed by two STRING tokens gives a SECTION holding a
    // SECTION_NAME and a SECTION_BODY with both strings.
    exit_section_(b, l, m, r, p, section_recover_parser_);
    return r || p;
  }

  /* ********************************************************** */
  // text
  public static boolean section_body(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "section_body")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, SECTION_BODY, "<section body>");
    // text never fails, so section_body succeeds even when no STRING follows the name.
    r = text(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // TEST | DESCRIPTION | CREDITS | CONFLICTS | CAPTURE_STDIO | EXTENSIONS | POST | PUT |
  //             POSTRAW | GZIP_POST | DEFLATE_POST | GET | COOKIE | STDIN | ARGS | PHPDBG | REDIRECTTEST | CGI | XFAIL | EXPECTHEADERS |
  //             EXPECT | EXPECTF | EXPECTREGEX
  public static boolean section_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "section_name")) return false;
    boolean r;
    Marker m = enter_section_(b, l, _NONE_, SECTION_NAME, "<section name>");
    r = consumeToken(b, TEST);
    if (!r) r = consumeToken(b, DESCRIPTION);
    if (!r) r = consumeToken(b, CREDITS);
    if (!r) r = consumeToken(b, CONFLICTS);
    if (!r) r = consumeToken(b, CAPTURE_STDIO);
    if (!r) r = consumeToken(b, EXTENSIONS);
    if (!r) r = consumeToken(b, POST);
    if (!r) r = consumeToken(b, PUT);
    if (!r) r = consumeToken(b, POSTRAW);
    if (!r) r = consumeToken(b, GZIP_POST);
    if (!r) r = consumeToken(b, DEFLATE_POST);
    if (!r) r = consumeToken(b, GET);
    if (!r) r = consumeToken(b, COOKIE);
    if (!r) r = consumeToken(b, STDIN);
    if (!r) r = consumeToken(b, ARGS);
    if (!r) r = consumeToken(b, PHPDBG);
    if (!r) r = consumeToken(b, REDIRECTTEST);
    if (!r) r = consumeToken(b, CGI);
    if (!r) r = consumeToken(b, XFAIL);
    if (!r) r = consumeToken(b, EXPECTHEADERS);
    if (!r) r = consumeToken(b, EXPECT);
    if (!r) r = consumeToken(b, EXPECTF);
    if (!r) r = consumeToken(b, EXPECTREGEX);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // !(section_name | injected_section_name | external_section_name)
  static boolean section_recover(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "section_recover")) return false;
    boolean r;
    // _NOT_ means the alternatives are only looked ahead at and rolled back. The result is
    // inverted, so recovery continues while the current token starts no section name.
    Marker m = enter_section_(b, l, _NOT_);
    r = !section_recover_0(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // section_name | injected_section_name | external_section_name
  private static boolean section_recover_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "section_recover_0")) return false;
    boolean r;
    r = section_name(b, l + 1);
    if (!r) r = injected_section_name(b, l + 1);
    if (!r) r = external_section_name(b, l + 1);
    return r;
  }

  /* ********************************************************** */
  // STRING*
  static boolean text(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "text")) return false;
    while (true) {
      int c = current_position_(b);
      // Consumes consecutive STRING tokens; the first token of any other type ends the body.
      if (!consumeToken(b, STRING)) break;
      if (!empty_element_parsed_guard_(b, "text", c)) break;
    }
    return true;
  }

  /**
   * Adapts section_recover to the Parser interface that exit_section_ takes as its recovery
   * predicate.
   */
  final static GeneratedParserUtilBase.Parser section_recover_parser_ = new GeneratedParserUtilBase.Parser() {
    public boolean parse(PsiBuilder b, int l) {
      return section_recover(b, l + 1);
    }
  };

  /**
   * Groups the generic injected-section name with its three concrete kinds, which the collapse in
   * injected_section_name relies on.
   */
  public static final TokenSet[] EXTENDS_SETS_ = new TokenSet[]{
    create_token_set_(INJECTED_SECTION_NAME, EXTERNAL_SECTION_NAME, INI_SECTION_NAME, PHP_SECTION_NAME),
  };

}
