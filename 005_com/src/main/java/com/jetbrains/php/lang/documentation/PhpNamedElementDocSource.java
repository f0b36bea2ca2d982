package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationSettings;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureIsNotCompleteInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation source for any PhpNamedElement. Subclasses can call getReturnType(element) to
 * format the type of a different element with the same rules.
 */
public class PhpNamedElementDocSource extends PhpDefaultDocSource {

  /**
   * Element whose documentation is produced. It is set once in the constructor and read by
   * getTitle, getDescription, getReturnType and getContainerInfo.
   */
  protected PhpNamedElement myElement;

  public PhpNamedElementDocSource(PhpNamedElement element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myElement = element;
    // Caches the element's own doc comment in the inherited field. It is null when the element has
    // none, and then the tag-based getters return null or leave the output unchanged.
    myDocComment = myElement.getDocComment();
  }

  @Override
  @NotNull
  public @NlsSafe String getTitle() {
    // Escaped source text of the element. It is printed as-is for variables, template parameters
    // and any element kind without its own branch.
    String title = XmlStringUtil.escapeString(myElement.getText(), false);
    StringBuilder buffer = new StringBuilder();
    // Read once per call from the user's settings, and passed to every appendStyledSpan call so
    // the whole title follows the same highlighting choice.
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

    if (myElement instanceof Field field) {
      // Class constants are shown without a dollar sign and ordinary fields with one, so a
      // constant FOO = 1 gives "FOO = 1" and a field x = 2 gives "$x = 2".
      String name = field.isConstant() ? field.getName() : "$" + field.getName();
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, name, PhpAnnotatorVisitor.getInstanceFieldHighlightingData((Field)myElement));
      appendDefaultValue(buffer, field.getDefaultValue());
    }
    else if (myElement instanceof PhpEnumCase enumCase) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, enumCase.getName(), PhpHighlightingData.INSTANCE_FIELD);
      appendDefaultValue(buffer, enumCase.getExpression());
    }
    else if (myElement instanceof Variable) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, title, PhpHighlightingData.VAR);
    }
    else if (myElement instanceof Constant constant) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, constant.getName(), PhpHighlightingData.CONSTANT);
      appendDefaultValue(buffer, constant.getValue());
    }
    else if (myElement instanceof Parameter) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, "$" + myElement.getName(), PhpHighlightingData.PARAMETER);
      appendDefaultValue(buffer, ((Parameter)myElement).getDefaultValue());
    }
    else if (myElement instanceof PhpDocTemplateParameter parameter) {
      // Only a parameter that sits directly under a template tag gets a title. For a covariant tag
      // with super type Foo and parameter T, the output is "template covariant parameter T of
      // Foo"; without a super type the " of ..." part is left out.
      var parent = parameter.getParent();
      if (parent instanceof PhpDocTemplateTag templateTag) {
        var superType = templateTag.getSuperType();
        var variantString = templateTag.isCovariant() ? "covariant " : templateTag.isContravariant() ? "contravariant " : "";
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, "template " + variantString + "parameter", PhpHighlightingData.KEYWORD);
        buffer.append(" ");
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, title, PhpHighlightingData.CLASS);
        if (superType != null) {
          buffer.append(" ");
          PhpDocUtil.appendStyledSpan(doHighlighting, buffer, "of", PhpHighlightingData.KEYWORD);
          buffer.append(" ");
          PhpDocUtil.appendStyledSpan(doHighlighting, buffer, superType.getText(), PhpHighlightingData.CLASS);
        }
      }
    }
    else {
      buffer.append(title);
    }
    // A null escaped text gives an empty title whichever branch ran.
    return title == null ? "" : buffer.toString();
  }

  /**
   * Appends " = value" only when PhpDocUtil yields a non-empty default for the given element. A
   * null element is handed to getDefaultValue unchanged.
   */
  private static void appendDefaultValue(StringBuilder buffer, @Nullable PsiElement value) {
    String defaultValue = PhpDocUtil.getDefaultValue(value);
    if (StringUtil.isNotEmpty(defaultValue)) {
      buffer.append(" = ").append(defaultValue);
    }
  }

  @Override
  @NotNull
  public String getDescription() {
    // One-slot array so that the lambda passed to processDocs can replace the accumulated
    // description.
    final String[] description = new String[1];
    description[0] = "";

    // While indexes are being built (dumb mode), parent docs are not walked and only the element's
    // own comment is used.
    if (!DumbService.isDumb(myElement.getProject())) {
      // keep walking up to parent docs only while the found description inherits from them
      myElement.processDocs(doc -> {
        // Returning true continues to the next doc in the chain. An empty description always
        // continues. A non-empty one continues only if it still contains @inheritDoc (ignoring
        // case), so its placeholder can be filled by the next parent.
        PhpDocComment comment = (PhpDocComment)doc;
        String superDesc = PhpDocUtil.getDescription(comment, myIsGenerationForRenderedDoc);
        if (!superDesc.isEmpty()) {
          // Example: the child text "<p>Extra @inheritDoc</p>" and the parent text "<p>Base</p>"
          // merge into "<p>Extra <p>Base</p></p>". The walk then stops because the parent text has
          // no @inheritDoc.
          description[0] = updateDescription(description[0], superDesc);
          return StringUtil.containsIgnoreCase(superDesc, "@inheritDoc");
        }
        return true;
      });
    }
    else if (myDocComment != null) {
      description[0] = PhpDocUtil.getDescription(myDocComment, myIsGenerationForRenderedDoc);
    }
    StringBuilder descBuilder = new StringBuilder();
    if (!myIsGenerationForRenderedDoc) {
      // @var tag text is added only to quick documentation, while @xglobal text is added in both
      // modes. Tag text is placed before the main description with no separator.
      appendTagDescriptions(myDocComment, "@var", descBuilder, false);
    }
    appendTagDescriptions(myDocComment, "@xglobal", descBuilder, myIsGenerationForRenderedDoc);
    descBuilder.append(description[0]);
    return descBuilder.toString();
  }

  private static String updateDescription(String description, String superDescription) {
    if (description.isEmpty()){
      return superDescription;
    }
    String wrappedInheritDoc = "<p>" + "@inheritDoc" + "</p>";
    String updatedDescription;
    if (StringUtil.containsIgnoreCase(description, wrappedInheritDoc)) {
      updatedDescription = StringUtil.replaceIgnoreCase(description, wrappedInheritDoc, superDescription);
    }
    else {
      updatedDescription = StringUtil.replaceIgnoreCase(description, "@inheritDoc", superDescription);
    }
    return updatedDescription.replaceAll("^(<p>)+", "<p>").replaceAll("(</p>)+$", "</p>");
  }

  /**
   * Does nothing for a null comment. Values of the matching tags are appended in order, separated
   * by newlines with none after the last. The last tag is recognised by identity with the final
   * array element.
   */
  public static void appendTagDescriptions(PhpDocComment comment, String tagName, StringBuilder descBuilder, boolean generationForRenderedDoc) {
    if (comment == null) return;
    PhpDocTag[] tags = comment.getTagElementsByName(tagName);
    for (PhpDocTag tag : tags) {
      String tagDesc = PhpDocUtil.getTagValue(tag, generationForRenderedDoc);
      descBuilder.append(tagDesc);
      if (tags[tags.length - 1] != tag) {
        descBuilder.append('\n');
      }
    }
  }

  @Override
  public String getProperties() {
    // Collects tags for each name in PROPERTY_TAGS in that list's order and renders each through
    // getProperty. The pieces are joined with <br>.
    if (myDocComment == null) return null;
    return StreamEx
      .of(PhpDocumentationProvider.PROPERTY_TAGS)
      .flatMap(n -> StreamEx.of(myDocComment.getTagElementsByName(n)))
      .map(propertyTag -> getProperty(propertyTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  /**
   * Renders a property tag as: the tag name without its first character, the " $property" name,
   * the type in code style, and then the tag's description. Tags of any other class give an empty
   * string.
   */
  private static String getProperty(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    if (tag instanceof PhpDocPropertyTag propertyTag) {
      StringBuilder buffer = new StringBuilder();
      boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

      String name = propertyTag.getName();
      if (!name.isEmpty()) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, PhpDocUtil.wrapWithCode(name.substring(1)), PhpHighlightingData.DOC_IDENTIFIER);
      }

      PhpDocProperty property = propertyTag.getProperty();
      if (property != null) {
        buffer.append(" ");
        String propertyName = property.getName();
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, PhpDocUtil.wrapWithCode("$" + propertyName), PhpHighlightingData.PARAMETER);
      }

      buffer.append(" ");
      appendTypeFromDocTag(buffer, propertyTag, isGenerationForRenderedDoc);
      PhpFunctionDocSource.appendDescription(buffer, propertyTag);
      return buffer.toString();
    }
    return "";
  }

  @Override
  public String getReturnType() {
    return getReturnType(myElement);
  }

  /**
   * Functions use the getType(false) overload and other elements use getType(). The element's
   * context is the PSI element against which type names are resolved into links.
   */
  protected String getReturnType(PhpNamedElement element) {
    StringBuilder buffer = new StringBuilder();
    PhpType type = element instanceof FunctionImpl
                                   ? ((FunctionImpl)element).getType(false)
                                   : element.getType();
    appendType(buffer, type, element.getContext(), myIsGenerationForRenderedDoc);
    return buffer.toString();
  }

  public static void appendTypeFromDocTag(StringBuilder buffer, PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    // For a variadic @param the tag type is unpluralized, so a plural form such as int[] is shown
    // as its single form.
    PhpType tagType = tag instanceof PhpDocParamTag paramTag && paramTag.isVariadic()
                      ? tag.getType().unpluralize()
                      : tag.getType();
    StringBuilder builder = new StringBuilder();
    Collection<PhpDocType> types = PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance);
    // For tags whose types are extended by special syntax, each PhpDocType child is rendered
    // separately. Plain single types are resolved but shown with their source text; special or
    // compound ones are rendered token by token through appendDocType. In this branch tagType is
    // not used.
    if (PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(null, tag)) {
      for (PhpDocType type : types) {
        if (isSingleType(type) && !isSpecialTypeShouldNotResolve(type)) {
          appendType(builder, type.getType(), type.getContext(), isGenerationForRenderedDoc, type.getText());
        }
        else {
          appendDocType(builder, type, isGenerationForRenderedDoc);
        }

        builder.append("|");
      }
      if (!builder.isEmpty()) {
        // Each child type was followed by "|", so the last one is removed: types A and B give
        // "A|B|", which becomes "A|B".
        builder.setLength(builder.length() - 1);
      }
    }
    else {
      appendType(builder, tagType, tag.getContext(), isGenerationForRenderedDoc);
    }
    PhpDocUtil.wrapWithCode(buffer, builder.toString());
  }

  /**
   * Marks types whose text must be shown as written rather than resolved: negations, advanced
   * callable signatures, generic doc types, and any text exactly equal (case-sensitive) to one of
   * the listed pseudo-types.
   */
  private static boolean isSpecialTypeShouldNotResolve(PhpDocType type) {
    Collection<String> EXTENDED_STRINGS = List.of("class-string", "callable-string", "numeric-string", "lowercase-string",
                                                  "non-empty-lowercase-string", "non-empty-string", "non-falsy-string", "truthy-string",
                                                  "trait-string", "literal-string", "never-return", "never-returns", "no-return",
                                                  "positive-int", "non-positive-int", "negative-int", "non-negative-int", "scalar",
                                                  "numeric", "array-key", "empty", "closed-resource", "int-mask-of", "int-mask");
    return PhpDocTypeImpl.isNegationType(type.getText()) ||
           PhpDocTypeImpl.isAdvancedCallable(type) ||
           PhpWorkaroundUtil.getGenericDocTypeName(type) != null ||
           EXTENDED_STRINGS.contains(type.getText());
  }

  /**
   * Walks the children of a doc type in order and appends HTML for each. Leading asterisks and
   * namespace reference nodes produce no output. Any other leaf is escaped by prepareTypeText and
   * styled as a doc identifier.
   */
  private static void appendDocType(StringBuilder buffer, PhpDocType type, boolean isGenerationForRenderedDoc) {
    PsiElement child = type.getFirstChild();
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    while (child != null) {
      // An identifier that is not a primitive and is directly followed by an attribute list, such
      // as Collection in Collection<int>, is linked to the first global type of the whole doc type
      // that resolves. The link is null when none resolves.
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) &&
          !PhpType.isPrimitiveType(child.getText()) &&
          PhpPsiUtil.isOfType(child.getNextSibling(), PhpDocElementTypes.phpDocAttributeList)) {

        String link = type
          .getGlobalType()
          .getTypes()
          .stream()
          .dropWhile(l -> PhpDocUtil.unresolvedLink(l, type))
          .findFirst()
          .orElse(null);
        tryToAppendLink(buffer, link, child.getText(), doHighlighting, type, true);
      }
      else if (child instanceof PhpDocType phpDocType && !isSingleType(phpDocType)) {
        appendDocType(buffer, phpDocType, isGenerationForRenderedDoc);
      }
      else if (child instanceof PhpDocType nonSpecialType && !isSpecialTypeShouldNotResolve(nonSpecialType)) {
        appendType(buffer, nonSpecialType.getType(), type.getContext(), isGenerationForRenderedDoc, nonSpecialType.getText());
      }
      else if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocAttributeList)) {
        // Descends into the attribute list. The continue skips the sibling step, so the list's
        // first child is handled on the next pass.
        child = child.getFirstChild();
        continue;
      }
      else if (child instanceof PhpDocVariable) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, child.getText(), PhpHighlightingData.DOC_VAR);
      }
      else if (!PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && !(child instanceof PhpNamespaceReference)) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, prepareTypeText(child.getText()), PhpHighlightingData.DOC_IDENTIFIER);
      }
      child = child.getNextSibling();
    }
  }

  /**
   * A type counts as single when it has no attribute list and at most one PSI child. For example,
   * Foo is single and Foo<int> is not.
   */
  private static boolean isSingleType(PhpDocType type) {
    final PsiElement attributeList = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    return attributeList == null && type.getChildren().length <= 1;
  }

  private static String prepareTypeText(String text) {
    // Escaping runs before the <br> and &nbsp; replacements, so the inserted markup is not
    // escaped. Newlines must become <br> before spaces become &nbsp;, or the "\n *" pattern would
    // no longer match. Example: "array<int,\n   string>" becomes "array&lt;int,<br>string&gt;".
    return text.replace("<", "&lt;").replace(">", "&gt;").replaceAll("\n *", "<br>").replace(" ", "&nbsp;");
  }

  @Override
  public String getMethods() {
    // Null without a doc comment. Otherwise each @method becomes one line: the return type if it
    // is non-empty, "static " if declared static, the extracted definition, and the description.
    // Each line ends with <br>, and the whole result is wrapped in code style.
    if (myDocComment == null) {
      return null;
    }
    @Nls final StringBuilder builder = new StringBuilder();
    final boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    for (PhpDocMethod method : myDocComment.getMethods()) {
      final PhpType type = method.getType();
      if (!type.isEmpty()) {
        appendType(builder, method.getType(), method.getContext(), myIsGenerationForRenderedDoc);
        builder.append(" ");
      }
      if (method.isStatic()) {
        PhpDocUtil.appendStyledSpan(doHighlighting, builder, "static", PhpHighlightingData.KEYWORD);
        builder.append(" ");
      }
      builder.append(PhpDocUtil.extractDefinition(method, myIsGenerationForRenderedDoc));
      // The description token is searched among the children of the method's parent tag, not among
      // the children of the method node.
      PsiElement description = PhpPsiUtil.getChildByCondition(method.getParent(),
                                                   c -> PhpPsiUtil.isOfType(c, PhpDocTokenTypes.DOC_METHOD_DESCRIPTION));
      if (description != null) {
        builder.append(" ");
        builder.append(description.getText());
      }
      builder.append("<br>");
    }
    return PhpDocUtil.wrapWithCode(builder.toString());
  }

  /**
   * Passes no source text, so a generic type produces no output through this overload.
   */
  public static void appendType(StringBuilder buffer, PhpType type, PsiElement context, boolean isGenerationForRenderedDoc) {
    appendType(buffer, type, context, isGenerationForRenderedDoc, null);
  }

  private static void appendType(StringBuilder buffer, PhpType type, PsiElement context, boolean isGenerationForRenderedDoc,
                                 String text) {
    // An empty type appends nothing. A type signed by the generics provider cannot be shown
    // resolved, so its source text is printed when available and it is skipped otherwise. Other
    // types are made global unless indexing is in progress, then sorted and joined with "|".
    if (!type.isEmpty()) {
      boolean isGenericType = ContainerUtil.exists(type.getTypes(), t -> PhpGenericsExtendedTypeProvider.KEY.signed(t));
      if (isGenericType) {
        if (text == null) {
          return;
        }
        PhpDocUtil.appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(), buffer, prepareTypeText(text),
                                    PhpHighlightingData.DOC_IDENTIFIER);
      }
      else {
        type = DumbService.getInstance(context.getProject()).isDumb() ? type : type.global(context.getProject());
        appendTypes(buffer, type.getTypesSorted(), "|", isGenerationForRenderedDoc, context, text);
      }
    }
  }

  private static void appendTypes(StringBuilder buffer, Collection<@NlsSafe String> types, String delimiter,
                                  boolean isGenerationForRenderedDoc, PsiElement context, String text) {
    for (String s : types) {
      // An intersection member is split on "&" and rendered with "&" between parts, and the method
      // returns at once. Members after it in the collection are not appended.
      if (s.contains("&")) {
        appendTypes(buffer, StringUtil.split(s, "&"), "&", isGenerationForRenderedDoc, context, text);
        return;
      }
      final boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
      // Members starting with "?" produce no output.
      if (StringUtil.startsWithChar(s, '?')) continue;

      // Primitive, resource, number and plural primitive names are printed through
      // PhpType.toString, using the primitive hint style in quick documentation and the doc
      // identifier style in rendered documentation. Any other name becomes a link, whose label is
      // the given source text when present and the type string otherwise.
      if (PhpType.isPrimitiveType(s) || PhpType.isResourceOrNumberType(s) || PhpType.isPluralPrimitiveType(s)) {
        final TextAttributesKey attributesKey = isGenerationForRenderedDoc
                                          ? PhpHighlightingData.DOC_IDENTIFIER
                                          : PhpHighlightingData.PRIMITIVE_TYPE_HINT;
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, PhpType.toString(s), attributesKey);
        buffer.append(delimiter);
      }
      else {
        if (text != null) {
          tryToAppendLink(buffer, s, text, doHighlighting, context, true);
        }
        else {
          tryToAppendLink(buffer, s, doHighlighting, context, true);
        }
        buffer.append(delimiter);
      }
    }
    // Trims one trailing delimiter. Example: ["int", "\Foo"] builds "int|Foo|" (with Foo as a
    // link) and ends as "int|Foo". Only the first character of the delimiter is compared, which
    // matches the one-character delimiters used here.
    final int bufferLength = buffer.length();
    if (bufferLength > 0 && buffer.charAt(bufferLength - 1) == delimiter.charAt(0)) {
      buffer.setLength(bufferLength - 1);
    }
  }

  @Override
  public String getReturn() {
    return super.getReturn();
  }

  @Override
  public String getDataProvider() {
    // @dataProvider, @covers and @depends are all rendered by getSeeItemsInternal with their own
    // tag name.
    return getSeeItemsInternal(myDocComment, "@dataProvider");
  }

  @Override
  public String getCovers() {
    return getSeeItemsInternal(myDocComment, "@covers");
  }

  @Override
  public String getCoversDefaultClass() {
    // Null without a doc comment. Each @coversDefaultClass tag's info is followed by "<br>", and
    // the final four characters, which are that last "<br>", are removed when any tag exists.
    if (myDocComment == null) {
      return null;
    }
    final PhpDocTag[] tags = myDocComment.getTagElementsByName("@coversDefaultClass");
    final StringBuilder builder = new StringBuilder();
    for (PhpDocTag tag : tags) {
      builder.append(PhpDocUtil.getTagInfo(tag, myIsGenerationForRenderedDoc));
      builder.append("<br>");
    }
    if (tags.length != 0) {
      builder.delete(builder.length() - 4, builder.length());
    }
    return builder.toString();
  }

  @Override
  public String getDepends() {
    return getSeeItemsInternal(myDocComment, "@depends");
  }

  /**
   * Null for a null comment; inline tags are ignored. Each remaining tag becomes one entry: its
   * doc references as links followed by the tag value, or a link to a resolved function reference,
   * or an anchor for a URL, or the raw tag value. Entries end with "<br>".
   */
  public static String getSeeItemsInternal(PhpDocComment comment, String name) {
    if (comment == null) {
      return null;
    }

    final StringBuilder buf = new StringBuilder();
    List<PhpDocTag> seeTags = ContainerUtil.filter(comment.getTagElementsByName(name),
                                                   (tag) -> !PhpDocTagImpl.isInline(tag));

    for (PhpDocTag seeTag : seeTags) {
      List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, (element) -> PhpPsiUtil.isOfType(element, PhpDocElementTypes.phpDocRef));
      if (!types.isEmpty()) {
        for (PsiElement child : types) {
          // Uses the semantic link highlighting setting, not the signature highlighting setting,
          // and resolves each reference against the comment.
          tryToAppendLink(buf, child.getText(), DocumentationSettings.isSemanticHighlightingOfLinksEnabled(), comment, true);
          buf.append(", ");
        }
        // Removes the ", " left after the last reference. The tag value then follows with one
        // trailing "}" trimmed.
        buf.delete(buf.length() - 2, buf.length());
        buf.append(" ").append(StringUtil.trimEnd(seeTag.getTagValue(), "}"));
      }
      else if (seeTag.getReferences().length != 0) {
        appendReference(buf, seeTag);
      }
      else {
        PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);

        if (value != null) {
          PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);

          if (url != null) {
            String urlText = url.getText();
            buf.append("<a href='").append(urlText).append("'>");
            // Assumes the value text starts with the URL. A value of "<url> Manual" is labelled
            // "Manual", and a value holding only the URL uses the URL as its label.
            String valueText = value.getText().substring(urlText.length()).trim();
            if (valueText.isEmpty()) {
              valueText = url.getText();
            }
            buf.append(valueText).append("</a>");
          }
          else {
            buf.append(seeTag.getTagValue());
          }
        }
      }

      buf.append("<br>");
    }

    if (!seeTags.isEmpty()) {
      // Removes the "<br>" after the last entry. A tag without a value still adds an empty entry
      // ending in "<br>".
      buf.delete(buf.length() - 4, buf.length());
    }

    return buf.toString();
  }

  private static String generateLink(String link, String text) {
    // A null or blank link gives null, which makes appendLink add nothing. Otherwise the trimmed
    // link becomes the href and the short name of the text becomes the label.
    if (link == null || link.trim().isEmpty()) {
      return null;
    }
    link = link.trim();
    return "<a href='" + getLinkUrl(link) + "'>" + PhpLangUtil.toShortName(text) + "</a>";
  }

  public static void tryToAppendLink(StringBuilder buf, String link, String text, boolean doHighlighting, PsiElement context,
                                     boolean appendUnresolvedLink) {
    // A link counts as unresolved only when PhpDocUtil reports it unresolved and the
    // suppressed-inspection lookup also returns null. Unresolved links are shown as plain styled
    // text when appendUnresolvedLink is true, and omitted otherwise.
    boolean unresolvedLink = PhpDocUtil.unresolvedLink(link, context) && PhpDocUtil.tryResolveSuppressedInspection(link, context) == null;
    if (unresolvedLink && !appendUnresolvedLink) return;
    if (unresolvedLink) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.DOC_IDENTIFIER);
    }
    else {
      appendLink(buf, link, text, doHighlighting);
    }
  }

  public static void tryToAppendLink(StringBuilder buf, String link, boolean doHighlighting, PsiElement context, boolean appendUnresolvedLink) {
    tryToAppendLink(buf, link, link, doHighlighting, context, appendUnresolvedLink);
  }

  public static void appendLink(StringBuilder buf, String link, String text, boolean doHighlighting) {
    appendLink(buf, link, text, doHighlighting, PhpHighlightingData.IDENTIFIER);
  }

  public static void appendLink(StringBuilder buf, String link, boolean doHighlighting) {
    appendLink(buf, link, link, doHighlighting, PhpHighlightingData.IDENTIFIER);
  }

  /**
   * The whole generated anchor is placed inside a span styled with the given text attributes key.
   */
  private static void appendLink(StringBuilder buf, String link, String text, boolean doHighlighting, TextAttributesKey textAttributesKey) {
    final String generatedLink = generateLink(link, text);
    if (generatedLink != null && !generatedLink.isEmpty()) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, generatedLink, textAttributesKey);
    }
  }

  public static void appendAttributeLink(StringBuilder buf, String link, boolean doHighlighting) {
    appendLink(buf, link, link, doHighlighting, PhpHighlightingData.ATTRIBUTE);
  }

  private static String getLinkUrl(String link) {
    String linkPrefix = "";
    if (!link.startsWith("http://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  public static void appendReference(StringBuilder builder, PhpDocTag tag) {
    // Keeps only references that resolve to a Function, and uses the first one. Its FQN has "."
    // replaced by "::", so "\Foo.bar" becomes the link "\Foo::bar". If that target is not a
    // PhpNamedElement, the canonical text is appended without a link.
    List<PsiReference> references = ContainerUtil.filter(tag.getReferences(), (r) -> r.resolve() instanceof Function);
    if (references.isEmpty()) {
      return;
    }

    PhpNamedElement element = ObjectUtils.tryCast(references.get(0).resolve(), PhpNamedElement.class);

    if (element != null) {
      String fqn = element.getFQN().replace(".", "::");
      appendLink(builder, fqn, DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled());
    }
    else {
      builder.append(references.get(0).getCanonicalText());
    }
  }

  @Override
  public String getGenerics() {
    // Null without a doc comment. Template tags are gathered for each name in TEMPLATE_TAGS in
    // order, each adding a line that ends in "<br>", and the final "<br>" is removed.
    if (myDocComment == null) return null;
    StringBuilder builder = new StringBuilder();

    StreamEx
      .of(PhpDocumentationProvider.TEMPLATE_TAGS)
      .flatMap(s -> Arrays.stream(myDocComment.getTagElementsByName(s)))
      .filter(t -> t instanceof PhpDocTemplateTag)
      .forEach(t -> getGenericInfo(builder, (PhpDocTemplateTag)t));

    if (builder.length() > 4) {
      builder.setLength(builder.length() - 4);
    }

    return builder.toString();
  }

  /**
   * Tags without a template parameter add nothing. Otherwise the line reads like "covariant T of
   * Foo description<br>". The type after "of" comes from appendTypeFromDocTag on the whole tag,
   * not from the superTypeElement node.
   */
  private void getGenericInfo(StringBuilder builder, PhpDocTemplateTag tag) {
    var parameterElement = tag.getTemplateParameter();
    if (parameterElement == null) return;
    var superTypeElement = tag.getSuperType();
    var variantString = tag.isCovariant() ? "covariant" : tag.isContravariant() ? "contravariant" : "";
    var doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

    if (!variantString.isEmpty()) {
      builder.append(variantString).append(" ");
    }
    PhpDocUtil.appendStyledSpan(doHighlighting, builder, parameterElement.getText(), PhpHighlightingData.DOC_IDENTIFIER);

    if (superTypeElement != null) {
      builder.append(" of ");
      appendTypeFromDocTag(builder, tag, myIsGenerationForRenderedDoc);
    }

    PhpFunctionDocSource.appendDescription(builder, tag);
    builder.append("<br>");
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    // A template parameter is placed under the class that owns its doc comment, shown with that
    // class's icon. It gets no container line when the owner is not a class.
    if (myElement instanceof PhpDocTemplateParameter parameter) {
      var comment = parameter.getDocComment();
      var owner = comment == null ? null : comment.getOwner();
      var clazz = ObjectUtils.tryCast(owner, PhpClass.class);
      if (clazz == null) return null;

      return getContainerInfo(clazz.getFQN(), PhpNamespaceDocSource.getIcon(clazz), myElement);
    }

    // A namespace is placed under its parent namespace, and other elements under their own
    // namespace. An empty name or "\" means the global namespace, which gets no container line.
    var name = myElement instanceof PhpNamespace namespace ?
               namespace.getParentNamespaceName() :
               myElement.getNamespaceName();

    if (name.isEmpty() || name.equals("\\")) return null;
    return getContainerInfo(name, "AllIcons.Nodes.Package", myElement);
  }

  public static HtmlChunk.@Nullable Element getContainerInfo(@NlsSafe String text, String icon, PsiElement context) {
    return getLinkWithIcon(text, icon, "bottom", context);
  }

  public static HtmlChunk.@Nullable Element getLinkWithIcon(@NlsSafe String text, String icon, String style, PsiElement context) {
    @NlsSafe StringBuilder link = new StringBuilder();
    // The link label has a trailing backslash trimmed. Unresolved targets are not appended, which
    // leaves the buffer empty and makes the method return null. Otherwise it returns a div with
    // the given class holding the icon, a non-breaking space and the code-styled link.
    tryToAppendLink(link, text, StringUtil.trimEnd(text, "\\"), DocumentationSettings.isSemanticHighlightingOfLinksEnabled(), context, false);

    if (link.isEmpty()) return null;
    return HtmlChunk.div().setClass(style).children(
      HtmlChunk.tag("icon").attr("src", icon),
      HtmlChunk.nbsp(),
      HtmlChunk.raw(PhpDocUtil.wrapWithCode(link.toString()))
    );
  }
}
