/*
 * Supplies the PHP entry of the IDE color settings: a fixed list of named attribute keys the user
 * can recolor, and a sample PHP script shown as the preview. The preview is colored by a
 * PhpColorPageHighlighter built from TYPE_MAP, which is computed once from DEMO_TEXT when the
 * class initializes, so the sample text and the patterns in PhpColorPageHighlighter must keep
 * matching. Only attribute descriptors are offered; color descriptors and extra highlighting tags
 * are both empty, so every preview color comes from token types.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.psi.codeStyle.DisplayPrioritySortable;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;

import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DisplayPrioritySortable as well as ColorSettingsPage so that getPriority can choose
 * where this page sorts among the settings pages.
 */
public class PhpColorsAndFontsPage implements ColorSettingsPage, DisplayPrioritySortable {

  /**
   * The page title comes from the bundle key color.settings.name, so renaming it means editing the
   * bundle rather than this code.
   */
  @NotNull
  public String getDisplayName() {
    return PhpBundle.message("color.settings.name");
  }

  /**
   * Reuses the PHP file type icon, so the page and PHP files show the same image.
   */
  @Nullable
  public Icon getIcon() {
    return PhpFileType.INSTANCE.getIcon();
  }

  /**
   * Returns the shared ATTRS array itself; each entry pairs a bundle label with a key from
   * PhpHighlightingData, and that pairing decides which key a label edits.
   */
  @NotNull
  public AttributesDescriptor[] getAttributeDescriptors() {
    return ATTRS;
  }

  /**
   * No plain color entries are offered, only the text attribute keys from getAttributeDescriptors.
   */
  @NotNull
  public ColorDescriptor[] getColorDescriptors() {
    return ColorDescriptor.EMPTY_ARRAY;
  }

  /**
   * A new highlighter is made on each call, but all of them share the single TYPE_MAP, whose
   * offsets refer to DEMO_TEXT; lexing any other text with it would retype tokens at the wrong
   * positions.
   */
  @NotNull
  public SyntaxHighlighter getHighlighter() {
    return new PhpColorPageHighlighter(TYPE_MAP);
  }

  /**
   * Any edit here shifts offsets, but TYPE_MAP is recomputed from this same string, so positions
   * stay right; what can break is a token that no longer matches a pattern in
   * PhpColorPageHighlighter, which then loses its special color.
   */
  @NonNls
  @NotNull
  public String getDemoText() {
    return DEMO_TEXT;
  }

  /**
   * Empty because the demo text uses no markup tags; all coloring goes through token types.
   */
  @Nullable
  public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    return Collections.emptyMap();
  }

  /**
   * When running as PhpStorm the page takes KEY_LANGUAGE_SETTINGS priority, in other IDEs the
   * ordinary LANGUAGE_SETTINGS one.
   */
  public DisplayPriority getPriority() {
    return PlatformUtils.isPhpStorm() ? DisplayPriority.KEY_LANGUAGE_SETTINGS : DisplayPriority.LANGUAGE_SETTINGS;
  }

  /**
   * The script holds a sample for the attributes in ATTRS: the heredoc, the doc comment with tag
   * and markup, the backtick command, the goto label, $$def for a variable variable, and the final
   * character for the bad character key. Its substrings must stay in step with the patterns in
   * PhpColorPageHighlighter; for example "function foo" gives the foo name the function color,
   * while "foo();" gives the call the function call color.
   */
  private static final String DEMO_TEXT = "<?php\n" +
                                          "$heredoc = <<< HEREDOC_ID\n" +
                                          "some $contents\n" +
                                          "HEREDOC_ID;\n" +
                                          "\n" +
                                          "function foo() {\n" +
                                          "   $a = [0, 1, 2];\n" +
                                          "   return SomeClass::$shared;\n" +
                                          "}\n" +
                                          "\n" +
                                          "// Sample comment\n" +
                                          "\n" +
                                          "class SomeClass extends One implements Another {\n" +
                                          "   private $my;\n" +
                                          "   public static $shared;\n" +
                                          "   const CONSTANT = 0987654321;\n" +
                                          "   /**\n" +
                                          "    * Description by <a href=\"mailto:\">user@host.dom</a>\n" +
                                          "    * @property $magic\n" +
                                          "    * @return SomeType\n" +
                                          "    */\n" +
                                          "   function doSmth($abc, $def) {\n" +
                                          "      foo();\n" +
                                          "      $def .=  self::magic;\n" +
                                          "      $def .=  self::CONSTANT;\n" +
                                          "      $v = Helper::convert($abc . \"\\n {$def}\" . $$def);\n" +
                                          "      $q = new Query( $this->invent(abs(0x80)) );\n" +
                                          "      return array($v => $q->result);\n" +
                                          "   }\n" +
                                          "}\n" +
                                          "\n" +
                                          "interface Another {\n" +
                                          "}\n" +
                                          "\n" +
                                          "include (dirname(__FILE__) . \"inc.php\");\n" +
                                          "`rm -r`;\n" +
                                          "\n" +
                                          "goto Label;\n" +
                                          "\n" +
                                          "Label:\n" +
                                          "№";

  /**
   * Computed once here from DEMO_TEXT; the offsets it holds are only valid for that exact string,
   * and calling buildTypeMap first initializes PhpColorPageHighlighter, which fills its pattern
   * list.
   */
  private static final Map<Integer, IElementType> TYPE_MAP = PhpColorPageHighlighter.buildTypeMap(DEMO_TEXT);

  /**
   * Each bundle label is paired with the PhpHighlightingData key it edits; keys that
   * PhpColorPageHighlighter assigns only to its own token types, such as INTERFACE or VAR_VAR,
   * show in the preview only because a pattern there maps a token to them.
   */
  private static final AttributesDescriptor[] ATTRS =
    {
      new AttributesDescriptor(PhpBundle.message("color.settings.php.scripting"), PhpHighlightingData.PHP_SCRIPTING),
      new AttributesDescriptor(PhpBundle.message("color.settings.php.tags"), PhpHighlightingData.PHP_TAG),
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

}
