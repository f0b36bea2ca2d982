/*
 * Drives the Smarty support end to end through ExampleHost, using formatting, completion and go-to
 * on template files written into a temporary directory. It also runs SmartyCustomDelimiterLexer
 * directly and compares the token stream it produces. The format tests expect four spaces per
 * level of nested block tag. They expect else and foreachelse at the level of their opening tag,
 * and top-level tags left unindented. Go-to targets are expected as paths with '/' separators,
 * with ":line:column" appended for a position inside a file.
 */
package com.jetbrains.smarty;

import com.intellij.ide.plugins.ExampleHost;
import com.jetbrains.smarty.lang.lexer.SmartyCustomDelimiterLexer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartyHostTest {
  @Test
  void formatIndentsNestedTagsButNotElseNorTheFilesOwnTags(@TempDir Path dir) throws Exception {
    // Every line starts at column 0, so all indentation in the expected text comes from the
    // formatter.
    Path file = Files.writeString(dir.resolve("a.tpl"), """
      {* list *}
      {if $items}
      {foreach $items as $item}
      {include file="row.tpl"}
      {/foreach}
      {else}
      {include 'empty.tpl'}
      {/if}
      {include 'foot.tpl'}
      """);
    assertEquals("""
      {* list *}
      {if $items}
          {foreach $items as $item}
              {include file="row.tpl"}
          {/foreach}
      {else}
          {include 'empty.tpl'}
      {/if}
      {include 'foot.tpl'}
      """, ExampleHost.format(file.toString()));
  }

  @Test
  void formatIndentsEachLineOfMarkupInATag(@TempDir Path dir) throws Exception {
    // The plain <li> lines inside foreach and foreachelse get the indent of their depth, just as
    // tags do.
    Path file = Files.writeString(dir.resolve("m.tpl"), "{if $a}\n{foreach $l as $it}\n<li>{$it}</li>\n{foreachelse}\n<li>-</li>\n{/foreach}\n{/if}\n");
    assertEquals("{if $a}\n    {foreach $l as $it}\n        <li>{$it}</li>\n    {foreachelse}\n        <li>-</li>\n    {/foreach}\n{/if}\n", ExampleHost.format(file.toString()));
  }

  @Test
  void completionAfterBarOffersModifiers(@TempDir Path dir) throws Exception {
    String text = "{$title|up}";
    Path file = Files.writeString(dir.resolve("b.tpl"), text);
    // The offset is 10, right after "up" in "{$title|up}", so only modifiers starting with "up"
    // are expected.
    List<String> variants = ExampleHost.complete(file.toString(), text.indexOf("}"), ExampleHost.class.getClassLoader());
    assertTrue(variants.contains("upper"), variants.toString());
    assertFalse(variants.contains("lower"), variants.toString());
  }

  @Test
  void gotoLeadsToTheIncludedFileTheLoopVariableAndTheLoadedConfigVariable(@TempDir Path dir) throws Exception {
    Path row = Files.writeString(dir.resolve("row.tpl"), "{$x}");
    Path conf = Files.writeString(dir.resolve("a.conf"), "# texts\ntitle = Hello\n");
    // The "+ 1" offsets below put the caret one character inside each name.
    String text = "{config_load 'a.conf'}{include file=\"row.tpl\"}{foreach $items as $item}{$item.name}{/foreach}{#title#}{#other#}";
    Path file = Files.writeString(dir.resolve("a.tpl"), text);
    String path = file.toString().replace('\\', '/');
    assertEquals(List.of(row.toString().replace('\\', '/')), ExampleHost.gotoTargets(file.toString(), text.indexOf("row.tpl") + 1));
    assertEquals(List.of(path + ":1:" + (text.indexOf("as $item") + 5)), ExampleHost.gotoTargets(file.toString(), text.indexOf("item.name") + 1));
    assertEquals(List.of(conf.toString().replace('\\', '/') + ":2:1"), ExampleHost.gotoTargets(file.toString(), text.indexOf("title#") + 1));
    // a.conf defines no other key, so this variable has no target.
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), text.indexOf("other#") + 1));
  }

  @Test
  void lexerTakesCustomDelimitersAndLeavesABraceBeforeWhitespaceAsText() {
    SmartyCustomDelimiterLexer lexer = new SmartyCustomDelimiterLexer("<!--{", "}-->");
    // "a{ b }" stays text. "is not odd" is one token. The comment runs from "<!--{*" to "*}-->",
    // so the "}-->" inside it does not end it.
    lexer.start("a{ b }<!--{$x is not odd}--><!--{* c }--> *}-->");
    StringBuilder out = new StringBuilder();
    for (; lexer.getTokenType() != null; lexer.advance()) out.append(lexer.getTokenType()).append('[').append(lexer.getTokenText()).append("] ");
    assertEquals("SMARTY_TEMPLATE_HTML_TEXT[a{ b }] START_TAG_START[<!--{] DOLLAR[$] IDENTIFIER[x] WHITE_SPACE[ ] IS_NOT_ODD[is not odd] " +
                 "TAG_END[}-->] COMMENT[<!--{* c }--> *}-->] ", out.toString());
  }

  @Test
  void backQuotedExpressionInAStringEndsAfterASingleQuotedKey() {
    SmartyCustomDelimiterLexer lexer = new SmartyCustomDelimiterLexer("{", "}");
    // The quote that closes 'k' must not end the back-quoted expression. The second back quote
    // then returns to the string, with "b" as its literal.
    lexer.start("{$t=\"a`$m['k']`b\"}");
    StringBuilder out = new StringBuilder();
    for (; lexer.getTokenType() != null; lexer.advance()) out.append(lexer.getTokenType()).append('[').append(lexer.getTokenText()).append("] ");
    assertTrue(out.toString().endsWith("SINGLE_QUOTE['] R_BRACKET[]] BACK_QUOTE[`] STRING_LITERAL[b] DOUBLE_QUOTE[\"] TAG_END[}] "), out.toString());
  }
}
