/*
 * Holds the PHPT element and token types as shared constants and maps composite node types to
 * their PSI implementations. The PhpTElementType constants name composite nodes. Each
 * PhpTTokenType constant except STRING is debug-named after a section marker written as --NAME--.
 * PhpTParserDefinition.createElement passes each composite node to Factory.createElement. That
 * method checks the node's type against the constants by identity and wraps the node in the
 * matching Impl class.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phpt.psi.impl.PhpTExternalSectionNameImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTIniSectionNameImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTInjectedBodyImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTInjectedSectionImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTPhpSectionNameImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTSectionBodyImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTSectionImpl;
import com.jetbrains.php.phpt.psi.impl.PhpTSectionNameImpl;

public interface PhpTTypes {

  /**
   * Composite node types. Each needs a branch in Factory below to be turned into PSI; without one,
   * createElement throws on it.
   */
  IElementType EXTERNAL_SECTION_NAME = new PhpTElementType("EXTERNAL_SECTION_NAME");
  IElementType INI_SECTION_NAME = new PhpTElementType("INI_SECTION_NAME");
  IElementType INJECTED_BODY = new PhpTElementType("INJECTED_BODY");
  IElementType INJECTED_SECTION = new PhpTElementType("INJECTED_SECTION");
  IElementType INJECTED_SECTION_NAME = new PhpTElementType("INJECTED_SECTION_NAME");
  IElementType PHP_SECTION_NAME = new PhpTElementType("PHP_SECTION_NAME");
  IElementType SECTION = new PhpTElementType("SECTION");
  IElementType SECTION_BODY = new PhpTElementType("SECTION_BODY");
  IElementType SECTION_NAME = new PhpTElementType("SECTION_NAME");
  /**
   * Section marker token types. The debug name is the marker as written, which need not match the
   * constant name: POSTRAW, for example, carries --POST_RAW--.
   */
  IElementType ARGS = new PhpTTokenType("--ARGS--");
  IElementType CAPTURE_STDIO = new PhpTTokenType("--CAPTURE_STDIO--");
  IElementType CGI = new PhpTTokenType("--CGI--");
  IElementType CLEAN = new PhpTTokenType("--CLEAN--");
  IElementType CONFLICTS = new PhpTTokenType("--CONFLICTS--");
  IElementType COOKIE = new PhpTTokenType("--COOKIE--");
  IElementType CREDITS = new PhpTTokenType("--CREDITS--");
  IElementType DEFLATE_POST = new PhpTTokenType("--DEFLATE_POST--");
  IElementType DESCRIPTION = new PhpTTokenType("--DESCRIPTION--");
  IElementType ENV = new PhpTTokenType("--ENV--");
  IElementType EXPECT = new PhpTTokenType("--EXPECT--");
  IElementType EXPECTF = new PhpTTokenType("--EXPECTF--");
  IElementType EXPECTF_EXTERNAL = new PhpTTokenType("--EXPECTF_EXTERNAL--");
  IElementType EXPECTHEADERS = new PhpTTokenType("--EXPECTHEADERS--");
  IElementType EXPECTREGEX = new PhpTTokenType("--EXPECTREGEX--");
  IElementType EXPECTREGEX_EXTERNAL = new PhpTTokenType("--EXPECTREGEX_EXTERNAL--");
  IElementType EXPECT_EXTERNAL = new PhpTTokenType("--EXPECT_EXTERNAL--");
  IElementType EXTENSIONS = new PhpTTokenType("--EXTENSIONS--");
  IElementType FILE = new PhpTTokenType("--FILE--");
  IElementType FILEEOF = new PhpTTokenType("--FILEEOF--");
  IElementType FILE_EXTERNAL = new PhpTTokenType("--FILE_EXTERNAL--");
  IElementType GET = new PhpTTokenType("--GET--");
  IElementType GZIP_POST = new PhpTTokenType("--GZIP_POST--");
  IElementType INI = new PhpTTokenType("--INI--");
  IElementType PHPDBG = new PhpTTokenType("--PHPDBG--");
  IElementType POST = new PhpTTokenType("--POST--");
  IElementType POSTRAW = new PhpTTokenType("--POST_RAW--");
  IElementType PUT = new PhpTTokenType("--PUT--");
  IElementType REDIRECTTEST = new PhpTTokenType("--REDIRECTTEST--");
  IElementType SKIPIF = new PhpTTokenType("--SKIPIF--");
  IElementType STDIN = new PhpTTokenType("--STDIN--");
  /**
   * The only token type here whose debug name is not a --NAME-- marker.
   */
  IElementType STRING = new PhpTTokenType("string");
  IElementType TEST = new PhpTTokenType("--TEST--");
  IElementType XFAIL = new PhpTTokenType("--XFAIL--");

  /**
   * Builds one new Impl object per node, choosing the class from the node's element type; the Impl
   * constructor receives the node itself.
   */
  class Factory {
    public static PsiElement createElement(ASTNode node) {
      IElementType type = node.getElementType();
      // Plain == works because every constant is a single shared instance. The constants are
      // distinct objects, so the order of the branches does not change the result.
      if (type == EXTERNAL_SECTION_NAME) {
        return new PhpTExternalSectionNameImpl(node);
      }
      else if (type == INI_SECTION_NAME) {
        return new PhpTIniSectionNameImpl(node);
      }
      else if (type == INJECTED_BODY) {
        return new PhpTInjectedBodyImpl(node);
      }
      else if (type == INJECTED_SECTION) {
        return new PhpTInjectedSectionImpl(node);
      }
      else if (type == PHP_SECTION_NAME) {
        return new PhpTPhpSectionNameImpl(node);
      }
      else if (type == SECTION) {
        return new PhpTSectionImpl(node);
      }
      else if (type == SECTION_BODY) {
        return new PhpTSectionBodyImpl(node);
      }
      else if (type == SECTION_NAME) {
        return new PhpTSectionNameImpl(node);
      }
      // Reached for any type without a branch, such as any token type. Throwing instead of
      // returning null keeps the @NotNull promise of PhpTParserDefinition.createElement.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
