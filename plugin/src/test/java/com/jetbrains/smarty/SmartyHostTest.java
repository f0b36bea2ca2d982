package com.jetbrains.smarty;

import com.intellij.ide.plugins.ExampleHost;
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
  void formatIndentsNestedTagsButNotElse(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.tpl"), """
      {* list *}
      {if $items}
      {foreach $items as $item}
      {include file="row.tpl"}
      {/foreach}
      {else}
      {include 'empty.tpl'}
      {/if}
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
      """, ExampleHost.format(file.toString()));
  }

  @Test
  void completionAfterBarOffersModifiers(@TempDir Path dir) throws Exception {
    String text = "{$title|up}";
    Path file = Files.writeString(dir.resolve("b.tpl"), text);
    List<String> variants = ExampleHost.complete(file.toString(), text.indexOf("}"), ExampleHost.class.getClassLoader());
    assertTrue(variants.contains("upper"), variants.toString());
    assertFalse(variants.contains("lower"), variants.toString());
  }
}
