/*
 * Registers PHP with the IDE's colors-and-fonts settings. It supplies the list of configurable PHP
 * text attributes with display names, a sample PHP snippet, and a fresh PhpFileSyntaxHighlighter
 * that lexes that snippet. The snippet also carries markup tags such as <php_func> that no lexer
 * can recognise. The platform strips these tags and colors the enclosed text with the
 * TextAttributesKey mapped to the tag name in ADDITIONAL_HIGHLIGHT_DESCRIPTORS. So the tag names
 * in DEMO_TEXT and the keys of that map must be changed together. All tables are static and built
 * once, and the getters return those same instances.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.psi.codeStyle.DisplayPrioritySortable;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;

import gnu.trove.THashMap;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every getter here returns data fixed at class load, except getHighlighter and
 * getColorDescriptors, which allocate a new object on each call.
 */
public class PhpColorsAndFontsPage implements ColorSettingsPage, DisplayPrioritySortable {

  /**
   * Sample shown in the preview pane. Each tagged span shows a color that comes from the tag map
   * instead of the lexer, such as function and method names, parameters, fields, constants and the
   * goto label. Most spans are wrapped in an outer php_bg tag around the specific tag.
   */
  private static final String DEMO_TEXT =
    "<?php\n" +
    "$heredoc = <<< HEREDOC_ID\n" +
    "some $contents\n" +
    "HEREDOC_ID;\n" +
    "\n" +
    "function <php_bg><php_func>foo</php_func></php_bg>() {\n" +
    "   $a = [0, 1, 2];\n" +
    "   return <php_bg><php_class>SomeClass</php_class></php_bg>::<php_bg><php_static_field>$shared</php_bg></php_static_field>;\n" +
    "}\n" +
    "\n" +
    "// Sample comment\n" +
    "\n" +
    "class <php_bg><php_class>SomeClass</php_class></php_bg> extends One implements Another {\n" +
    "   private <php_bg><php_instance_field>$my</php_bg></php_instance_field>;\n" +
    "   public static <php_bg><php_static_field>$shared</php_bg></php_static_field>;\n" +
    "   const <php_bg><php_const>CONSTANT</php_const></php_bg> = 0987654321;\n" +
    "   /**\n" +
    "    * Description by <a href=\"mailto:\">user@host.dom</a>\n" +
    "    * @property $magic\n" +
    "    * @return SomeType\n" +
    "    */\n" +
    "   function <php_bg><php_func>doSmth</php_func></php_bg>(<php_bg><php_param>$abc</php_bg></php_param>, <php_bg><php_param>$def</php_bg></php_param>) {\n" +
    "      <php_bg><php_call>foo</php_call></php_bg>();\n" +
    "      <php_bg><php_param>$def</php_bg></php_param> .=  <php_bg><php_keyword>self</php_bg></php_keyword>::<php_bg><php_magic_member>magic</php_bg></php_magic_member>;\n" +
    "      <php_bg><php_param>$def</php_bg></php_param> .=  <php_bg><php_keyword>self</php_bg></php_keyword>::<php_bg><php_const>CONSTANT</php_bg></php_const>;\n" +
    "      $v = <php_bg><php_class>Helper</php_bg></php_class>::<php_bg><php_static_method>convert</php_bg></php_static_method>($abc . \"\\n {$def}\" . <php_var_var>$$def</php_var_var>);\n" +
    "      $q = new Query( $this-><php_bg><php_instance_method>invent</php_bg></php_instance_method>(abs(0x80)) );\n" +
    "      return array($v => $q-><php_bg><php_instance_field>result</php_bg></php_instance_field>);\n" +
    "   }\n" +
    "}\n" +
    "\n" +
    "interface <php_bg><php_interface>Another</php_interface></php_bg> {\n" +
    "}\n" +
    "\n" +
    "include (dirname(__FILE__) . \"inc.php\");\n" +
    "`rm -r`;\n" +
    "\n" +
    "goto Label;\n" +
    "\n" +
    "<php_bg><php_label>Label:</php_bg></php_label>\n" +
    "<php_bg><php_bad>\u2116</php_bg></php_bad>";

  /**
   * Maps a demo-text tag name to the attribute key applied to the enclosed text. It is filled once
   * in the static block below, and getAdditionalHighlightingTagToDescriptorMap hands out this same
   * instance, so any change a caller makes to it affects every later caller.
   */
  @NonNls private static final Map<String, TextAttributesKey> ADDITIONAL_HIGHLIGHT_DESCRIPTORS = new THashMap<String, TextAttributesKey>();

  static {
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_const", PhpHighlightingData.CONSTANT);
    // php_bg is the outer tag around most tagged spans, so the PHP code attributes cover the same
    // text as the inner key. For example, foo in <php_bg><php_func>foo</php_func></php_bg> gets
    // both PHP_SCRIPTING and FUNCTION.
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_bg", PhpHighlightingData.PHP_SCRIPTING);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_func", PhpHighlightingData.FUNCTION);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_call", PhpHighlightingData.FUNCTION_CALL);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_class", PhpHighlightingData.CLASS);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_interface", PhpHighlightingData.INTERFACE);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_static_method", PhpHighlightingData.STATIC_METHOD_CALL);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_instance_method", PhpHighlightingData.INSTANCE_METHOD_CALL);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_magic_member", PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_keyword", PhpHighlightingData.KEYWORD);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_instance_field", PhpHighlightingData.INSTANCE_FIELD);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_static_field", PhpHighlightingData.STATIC_FIELD);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_param", PhpHighlightingData.PARAMETER);
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_label", PhpHighlightingData.GOTO_LABEL);
    // Used without a php_bg wrapper on $$def, so that span carries only the VAR_VAR key.
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_var_var", PhpHighlightingData.VAR_VAR);
    // Tags the last character of DEMO_TEXT so the bad-character color has a sample in the preview.
    ADDITIONAL_HIGHLIGHT_DESCRIPTORS.put("php_bad", PhpHighlightingData.BAD_CHARACTER);
  }

  /**
   * Entries the settings page lets the user edit, one per PHP attribute key. A key missing from
   * this array cannot be changed on the page, even if the demo text or the lexer uses it. The
   * first two names are literal strings, and the rest are looked up in PhpBundle.
   */
  private static final AttributesDescriptor[] ATTRS = new AttributesDescriptor[]{
    new AttributesDescriptor("PHP code", PhpHighlightingData.PHP_SCRIPTING),
    new AttributesDescriptor("PHP tags", PhpHighlightingData.PHP_TAG),
    new AttributesDescriptor(PhpBundle.message("color.settings.keyword"), PhpHighlightingData.KEYWORD),
    new AttributesDescriptor(PhpBundle.message("color.settings.comment"), PhpHighlightingData.COMMENT),
    new AttributesDescriptor(PhpBundle.message("color.settings.number"), PhpHighlightingData.NUMBER),
    new AttributesDescriptor(PhpBundle.message("color.settings.string"), PhpHighlightingData.STRING),
    new AttributesDescriptor(PhpBundle.message("color.settings.exec_command"), PhpHighlightingData.EXEC_COMMAND),
    new AttributesDescriptor(PhpBundle.message("color.settings.escape_sequence"), PhpHighlightingData.ESCAPE_SEQUENCE),
    new AttributesDescriptor(PhpBundle.message("color.settings.operation"), PhpHighlightingData.OPERATION_SIGN),
    new AttributesDescriptor(PhpBundle.message("color.settings.brackets"), PhpHighlightingData.BRACKETS),
    new AttributesDescriptor(PhpBundle.message("color.settings.braces"), PhpHighlightingData.BRACES),
    new AttributesDescriptor(PhpBundle.message("color.settings.parentheses"), PhpHighlightingData.PARENTHESES),
    new AttributesDescriptor(PhpBundle.message("color.settings.predefined.symbols"), PhpHighlightingData.PREDEFINED_SYMBOL),
    new AttributesDescriptor(PhpBundle.message("color.settings.bad_character"), PhpHighlightingData.BAD_CHARACTER),
    new AttributesDescriptor(PhpBundle.message("color.settings.comma"), PhpHighlightingData.COMMA),
    new AttributesDescriptor(PhpBundle.message("color.settings.semicolon"), PhpHighlightingData.SEMICOLON),
    new AttributesDescriptor(PhpBundle.message("color.settings.heredoc_id"), PhpHighlightingData.HEREDOC_ID),
    new AttributesDescriptor(PhpBundle.message("color.settings.heredoc_content"), PhpHighlightingData.HEREDOC_CONTENT),
    new AttributesDescriptor(PhpBundle.message("color.settings.identifier"), PhpHighlightingData.IDENTIFIER),
    new AttributesDescriptor(PhpBundle.message("color.settings.var"), PhpHighlightingData.VAR),
    new AttributesDescriptor(PhpBundle.message("color.settings.var_var"), PhpHighlightingData.VAR_VAR),
    new AttributesDescriptor(PhpBundle.message("color.settings.constant"), PhpHighlightingData.CONSTANT),
    new AttributesDescriptor(PhpBundle.message("color.settings.function"), PhpHighlightingData.FUNCTION),
    new AttributesDescriptor(PhpBundle.message("color.settings.parameter"), PhpHighlightingData.PARAMETER),
    new AttributesDescriptor(PhpBundle.message("color.settings.function.call"), PhpHighlightingData.FUNCTION_CALL),
    new AttributesDescriptor(PhpBundle.message("color.settings.instance.method"), PhpHighlightingData.INSTANCE_METHOD_CALL),
    new AttributesDescriptor(PhpBundle.message("color.settings.static.method"), PhpHighlightingData.STATIC_METHOD_CALL),
    new AttributesDescriptor(PhpBundle.message("color.settings.magic.member"), PhpHighlightingData.MAGIC_MEMBER_ACCESS),
    new AttributesDescriptor(PhpBundle.message("color.settings.class"), PhpHighlightingData.CLASS),
    new AttributesDescriptor(PhpBundle.message("color.settings.interface"), PhpHighlightingData.INTERFACE),
    new AttributesDescriptor(PhpBundle.message("color.settings.instance.field"), PhpHighlightingData.INSTANCE_FIELD),
    new AttributesDescriptor(PhpBundle.message("color.settings.static.field"), PhpHighlightingData.STATIC_FIELD),
    new AttributesDescriptor(PhpBundle.message("color.settings.doccomment"), PhpHighlightingData.DOC_COMMENT),
    new AttributesDescriptor(PhpBundle.message("color.settings.doctag"), PhpHighlightingData.DOC_TAG),
    new AttributesDescriptor(PhpBundle.message("color.settings.docmarkup"), PhpHighlightingData.DOC_MARKUP),
    new AttributesDescriptor(PhpBundle.message("color.settings.goto.label"), PhpHighlightingData.GOTO_LABEL),
  };

  @NotNull
  public String getDisplayName() {
    return PhpBundle.message("color.settings.name");
  }

  @Nullable
  public Icon getIcon() {
    // Reuses the PHP file type's icon for this settings page.
    return PhpFileType.INSTANCE.getIcon();
  }

  @NotNull
  public AttributesDescriptor[] getAttributeDescriptors() {
    return ATTRS;
  }

  @NotNull
  public ColorDescriptor[] getColorDescriptors() {
    // The page offers no plain color settings, only the text attributes in ATTRS.
    return new ColorDescriptor[0];
  }

  @NotNull
  public SyntaxHighlighter getHighlighter() {
    // Lexer-based coloring of DEMO_TEXT comes from this highlighter. The tag map adds its keys on
    // top for the tagged spans.
    return new PhpFileSyntaxHighlighter();
  }

  @NonNls
  @NotNull
  public String getDemoText() {
    return DEMO_TEXT;
  }

  @Nullable
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    // Although the return type is declared nullable, this always returns the static map.
    return ADDITIONAL_HIGHLIGHT_DESCRIPTORS;
  }

  /**
   * Sorting rank among settings pages. It uses KEY_LANGUAGE_SETTINGS when the IDE running this
   * code is PhpStorm, and LANGUAGE_SETTINGS in any other IDE.
   */
  public DisplayPriority getPriority() {
    return PlatformUtils.isPhpStorm() ? DisplayPriority.KEY_LANGUAGE_SETTINGS : DisplayPriority.LANGUAGE_SETTINGS;
  }
}
