/*
 * Supplies the PHP entry of the editor's color settings: the list of attribute keys a user can
 * recolor, a PHP sample to preview them on, and a highlighter that colors that sample. The sample
 * carries pseudo-XML tags; at class load they are stripped with the same tag map that
 * getAdditionalHighlightingTagToDescriptorMap later hands to the settings page. The tag-free text
 * goes through PhpColorPageHighlighter.buildTypeMap, and the resulting shared TYPE_MAP feeds every
 * highlighter getHighlighter creates. The tag map, the sample and ATTRS must stay in step: every
 * key the tags refer to is also listed in ATTRS.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.application.options.colors.highlighting.HighlightsExtractor;
import com.intellij.codeHighlighting.RainbowHighlighter;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.RainbowColorSettingsPage;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.psi.codeStyle.DisplayPrioritySortable;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also implements DisplayPrioritySortable, so getPriority decides where this page sits among the
 * settings pages, and RainbowColorSettingsPage, so isRainbowType decides which keys may take
 * rainbow colors.
 */
public final class PhpColorsAndFontsPage implements RainbowColorSettingsPage, DisplayPrioritySortable {

  /**
   * Each tag whose name is a key in getHighlightingTagToDescriptorMap marks a span to paint with
   * that key, whatever the lexer does; the tags themselves are not shown. For example, the
   * extractor turns "<var>$a</var> = [0, 1, 2];" into "$a = [0, 1, 2];" and colors only the two
   * characters of "$a" with VAR. Tags nest, as in the doc-comment method line and the embedded
   * query string. The palette lines are joined in with a "\n    * " prefix, so each one stays a
   * line of the doc comment. Because of that call the field is not a compile-time constant, so it
   * must stay declared above TYPE_MAP, which reads it during static initialization.
   */
  private static final @NonNls String DEMO_TEXT = """
    <?php
    $heredoc = <<< HEREDOC_ID
    some $contents
    HEREDOC_ID;
    
    function foo() {
       <var>$a</var> = [0, 1, 2];
       return SomeClass::$shared;
    }
    
    // Sample comment
    
    use AnotherClass as SomeAlias;
    <attr>#[Attribute]</attr> class SomeClass extends One implements Another {
       <attr>#[Attribute</attr>(1, 2)<attr>]</attr> public $my;
       protected $myProtected;
       private $myPrivate;
       public static $shared;
       const CONSTANT = 0987654321;
       /**
        * Description by <a href="mailto:">user@host.dom</a>""" + RainbowHighlighter.generatePaletteExample("\n    * ") + """
    
        * @template <doctemplate>TValue</doctemplate>
        * @param <docparam>$abc</docparam>
        * @param <doctemplate>TValue</doctemplate> <docparam>$def</docparam>
        * @property <docproperty>$magic</docproperty>
        * <doccomment><doctagname>@method</doctagname></doccomment> <docmethod>m</docmethod>()
        * @return <docidentifier>SomeType</docidentifier>
        */
       function doSmth(<param>$abc</param>, <param>$def</param>, int $foo, SomeClass $bar) {
          /** @var <docidentifier>SomeAlias</docidentifier> <docvar>$b</docvar> */
          $b = new SomeAlias();
          foo();
          <param>$def</param> .=  self::magic;
          <param>$def</param> .=  self::CONSTANT;
          <var>$v</var> = Helper::convert(<na>namedArgument:</na> <param>$abc</param> . "\\n {<param>$def</param>}" . $<param>$def</param>);
          <var>$q</var> = new Query( $this->invent(abs(0x80)) );
          <var>$q</var> = new Query( $this->protectedInvent(abs(0x80)) );
          <var>$q</var> = new Query( $this->privateInvent(abs(0x80)) );
          <var>$q</var> = $this->createQueryBuilder()
              ->where(<dql_expr><bg_str>"<identifier>p</identifier>.<instance_field>id</instance_field> <= <dql_placeholder>:id</dql_placeholder>"</bg_str></dql_expr>)
              ->setParameter(<bg_str>"<dql_placeholder>id</dql_placeholder>"</bg_str>, 1);
          return array(<var>$v</var> => <var>$q</var>->result);
       }
    }
    
    interface Another {
    }
    
    include (dirname(__FILE__) . "inc.php");
    `rm -r`;
    
    goto Label;
    
    <p><bg><bg_tag><?php</bg_tag> <bg_pr>echo</bg_pr> <bg_str>"Hello, world!"</bg_str><bg_tag>?></bg_tag></bg></p>
    
    Label:
    №""";
  /**
   * Built once, when the class is initialized, from the tag-free text, so any edit to DEMO_TEXT or
   * the tag map changes it. Every highlighter from getHighlighter shares this one map.
   */
  private static final Map<Integer, IElementType> TYPE_MAP = PhpColorPageHighlighter.buildTypeMap(
    extractHighlights(DEMO_TEXT)
  );

  /**
   * The extractor removes the tags named in the map and records their ranges in the list passed
   * in. That list is a throwaway here, so only the stripped text is kept. The page gets the ranges
   * separately from the same tag map, so both sides strip the same tags.
   */
  private static @NotNull String extractHighlights(@NotNull String text) {
    return new HighlightsExtractor(getHighlightingTagToDescriptorMap()).extractHighlights(text, new ArrayList<>());
  }

  @Override
  public @NotNull String getDisplayName() {
    return PhpFrontBackBundle.message("color.settings.name");
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpFileType.INSTANCE.getIcon();
  }

  /**
   * Each entry pairs a localized name from PhpFrontBackBundle with the key it controls. Keys used
   * only through demo-text tags, such as DQL_EXPR or DOC_VAR, must still appear here, or the user
   * could not change their colors.
   */
  private static final AttributesDescriptor[] ATTRS = new AttributesDescriptor[]{
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.php.scripting"), PhpHighlightingData.PHP_SCRIPTING),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.php.tags"), PhpHighlightingData.PHP_TAG),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.keyword"), PhpHighlightingData.KEYWORD),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.comment"), PhpHighlightingData.COMMENT),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.number"), PhpHighlightingData.NUMBER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.string"), PhpHighlightingData.STRING),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.exec_command"), PhpHighlightingData.EXEC_COMMAND),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.concatenation"), PhpHighlightingData.PHP_CONCATENATION),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.escape_sequence"), PhpHighlightingData.ESCAPE_SEQUENCE),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.operation"), PhpHighlightingData.OPERATION_SIGN),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.brackets"), PhpHighlightingData.BRACKETS),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.braces"), PhpHighlightingData.BRACES),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.parentheses"), PhpHighlightingData.PARENTHESES),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.predefined.symbols"), PhpHighlightingData.PREDEFINED_SYMBOL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.bad_character"), PhpHighlightingData.BAD_CHARACTER),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.comma"), PhpHighlightingData.COMMA),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.semicolon"), PhpHighlightingData.SEMICOLON),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.heredoc_id"), PhpHighlightingData.HEREDOC_ID),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.heredoc_content"), PhpHighlightingData.HEREDOC_CONTENT),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.identifier"), PhpHighlightingData.IDENTIFIER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.var"), PhpHighlightingData.VAR),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.var_var"), PhpHighlightingData.VAR_VAR),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.this.var"), PhpHighlightingData.THIS_VAR),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.constant"), PhpHighlightingData.CONSTANT),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.function"), PhpHighlightingData.FUNCTION),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.parameter"), PhpHighlightingData.PARAMETER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.function.call"), PhpHighlightingData.FUNCTION_CALL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.method"), PhpHighlightingData.INSTANCE_METHOD_CALL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.protected.method"), PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.private.method"), PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.static.method"), PhpHighlightingData.STATIC_METHOD_CALL),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.magic.member"), PhpHighlightingData.MAGIC_MEMBER_ACCESS),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.class"), PhpHighlightingData.CLASS),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.interface"), PhpHighlightingData.INTERFACE),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.field"), PhpHighlightingData.INSTANCE_FIELD),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.protected.field"), PhpHighlightingData.PROTECTED_INSTANCE_FIELD),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.instance.private.field"), PhpHighlightingData.PRIVATE_INSTANCE_FIELD),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.static.field"), PhpHighlightingData.STATIC_FIELD),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doccomment"), PhpHighlightingData.DOC_COMMENT),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doctag"), PhpHighlightingData.DOC_TAG),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.docmarkup"), PhpHighlightingData.DOC_MARKUP),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.identifier"), PhpHighlightingData.DOC_IDENTIFIER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.parameter"), PhpHighlightingData.DOC_PARAMETER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.var"), PhpHighlightingData.DOC_VAR),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.property.identifier"), PhpHighlightingData.DOC_PROPERTY_IDENTIFIER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.template.type"), PhpHighlightingData.DOC_TEMPLATE_PARAMETER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.doc.method.identifier"), PhpHighlightingData.DOC_METHOD_IDENTIFIER),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.alias.reference"), PhpHighlightingData.ALIAS_REFERENCE),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.alias.primitive.type.hint"), PhpHighlightingData.PRIMITIVE_TYPE_HINT),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.named.arguments"), PhpHighlightingData.NAMED_ARGUMENT),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.attributes"), PhpHighlightingData.ATTRIBUTE),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.goto.label"), PhpHighlightingData.GOTO_LABEL),

    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.dql.builder.expr"), PhpHighlightingData.DQL_EXPR),
    new AttributesDescriptor(PhpFrontBackBundle.message("color.settings.dql.builder.placeholder"), PhpHighlightingData.DQL_PLACEHOLDER)
  };

  /**
   * Returns the shared static array itself, not a copy, so every caller sees the same instance.
   */
  @Override
  public AttributesDescriptor @NotNull [] getAttributeDescriptors() {
    return ATTRS;
  }

  /**
   * The page offers no plain color entries; everything it shows is an attribute key from ATTRS.
   */
  @Override
  public ColorDescriptor @NotNull [] getColorDescriptors() {
    return ColorDescriptor.EMPTY_ARRAY;
  }

  /**
   * A new highlighter on each call, all built over the same static TYPE_MAP.
   */
  @Override
  public @NotNull SyntaxHighlighter getHighlighter() {
    return new PhpColorPageHighlighter(TYPE_MAP);
  }

  /**
   * Still contains the markup tags. The page strips them with the map from
   * getAdditionalHighlightingTagToDescriptorMap, the same way extractHighlights did.
   */
  @Override
  public @NonNls @NotNull String getDemoText() {
    return DEMO_TEXT;
  }

  /**
   * Delegates to the same builder that extractHighlights uses. The settings page and TYPE_MAP
   * therefore strip the same tags, and their text offsets agree.
   */
  @Override
  public @Nullable Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    return getHighlightingTagToDescriptorMap();
  }

  /**
   * Builds a new map on every call. Tag names are the element names used in DEMO_TEXT; each one
   * maps to the key its span is painted with.
   */
  private static @NotNull Map<String, TextAttributesKey> getHighlightingTagToDescriptorMap() {
    // Starts from the platform's rainbow tag map, which comes from the same class that produced
    // the palette lines in DEMO_TEXT, so those tags are recognized too. A later put with the same
    // name replaces the earlier entry.
    Map<String, TextAttributesKey> result = RainbowHighlighter.createRainbowHLM();
    // The "param" and "var" tags let the preview show parameters and locals in the keys that
    // isRainbowType accepts, alongside "docparam".
    result.put("param", PhpHighlightingData.PARAMETER);
    result.put("var", PhpHighlightingData.VAR);
    result.put("bg_str", PhpHighlightingData.STRING);
    result.put("bg_pr", PhpHighlightingData.KEYWORD);
    result.put("bg_tag", PhpHighlightingData.PHP_TAG);
    result.put("docparam", PhpHighlightingData.DOC_PARAMETER);
    result.put("docproperty", PhpHighlightingData.DOC_PROPERTY_IDENTIFIER);
    result.put("docmethod", PhpHighlightingData.DOC_METHOD_IDENTIFIER);
    result.put("doctemplate", PhpHighlightingData.DOC_TEMPLATE_PARAMETER);
    // The "bg" tag wraps the whole inline PHP block in the demo markup, while "bg_tag", "bg_pr"
    // and "bg_str" color its parts inside that background.
    result.put("bg", PhpHighlightingData.PHP_SCRIPTING);
    result.put("na", PhpHighlightingData.NAMED_ARGUMENT);
    result.put("docidentifier", PhpHighlightingData.DOC_IDENTIFIER);
    result.put("doccomment", PhpHighlightingData.DOC_COMMENT);
    result.put("doctagname", PhpHighlightingData.DOC_TAG);
    result.put("docvar", PhpHighlightingData.DOC_VAR);
    result.put("attr", PhpHighlightingData.ATTRIBUTE);

    // These four tags are used only inside the query-builder string in the demo. There they nest:
    // "dql_expr" wraps "bg_str", which wraps the identifier, field and placeholder spans.
    result.put("identifier", PhpHighlightingData.IDENTIFIER);
    result.put("instance_field", PhpHighlightingData.INSTANCE_FIELD);
    result.put("dql_expr", PhpHighlightingData.DQL_EXPR);
    result.put("dql_placeholder", PhpHighlightingData.DQL_PLACEHOLDER);
    return result;
  }

  /**
   * In PhpStorm, PHP is the main language, so the page gets the higher KEY_LANGUAGE_SETTINGS
   * priority. Elsewhere it gets the ordinary LANGUAGE_SETTINGS priority.
   */
  @Override
  public DisplayPriority getPriority() {
    return PlatformUtils.isPhpStorm() ? DisplayPriority.KEY_LANGUAGE_SETTINGS : DisplayPriority.LANGUAGE_SETTINGS;
  }

  @Override
  public boolean isRainbowType(TextAttributesKey type) {
    // Rainbow colouring can be turned on only for parameters, local variables and doc-comment parameters. A
    // key added here also needs a matching tag in the demo text if the preview is to show it.
    return PhpHighlightingData.PARAMETER.equals(type) || PhpHighlightingData.VAR.equals(type) || PhpHighlightingData.DOC_PARAMETER.equals(type);
  }

  /**
   * Ties the page to the PHP language, as opposed to the file-type icon used by getIcon.
   */
  @Override
  public @Nullable Language getLanguage() {
    return PhpLanguage.INSTANCE;
  }
}
