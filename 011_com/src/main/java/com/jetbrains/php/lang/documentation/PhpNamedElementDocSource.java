/*
 * Builds the HTML fragments of PHP quick documentation for one named PHP element: the title
 * signature, a description that follows @inheritDoc into parent doc comments, the return type,
 * sections built from PHPDoc tags (@property-style tags, @method, templates, @covers, @depends,
 * @dataProvider), and the namespace or owning-class line. The constructor stores the element and
 * its doc comment, and every getter reads only those two plus the rendered-doc flag passed to the
 * superclass. The getters that read doc tags return null when the element has no doc comment.
 * Types are rendered through appendType, then appendTypes, then tryToAppendLink, then appendLink,
 * then generateLink. PHPDoc type trees that cannot be resolved as a whole are walked node by node
 * in appendDocType.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.QuickDocHighlightingHelper;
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
import com.jetbrains.php.lang.psi.resolve.types.PhpTypePresentationUtil;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource extends PhpDefaultDocSource {

  /**
   * The element being documented, typed as PhpNamedElement so that getTitle, getDescription and
   * getContainerInfo can branch on its concrete kind.
   */
  protected PhpNamedElement myElement;

  /**
   * Caches the element's doc comment in the inherited myDocComment, so every tag-based getter sees
   * the same comment and tests it for null once.
   */
  public PhpNamedElementDocSource(PhpNamedElement element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myElement = element;
    myDocComment = myElement.getDocComment();
  }

  @NlsSafe
  @Override
  public @NotNull String getTitle() {
    // The escaped source text of the element is the fallback title, and it is also the name shown
    // for variables and template parameters.
    final String title = XmlStringUtil.escapeString(myElement.getText(), false);
    final StringBuilder buffer = new StringBuilder();

    if (myElement instanceof Field field) {
      // Class constants are shown bare and properties with a leading "$", so a constant FOO stays
      // "FOO" while a property foo becomes "$foo".
      final String name = field.isConstant() ? field.getName() : "$" + field.getName();
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, name, PhpAnnotatorVisitor.getInstanceFieldHighlightingData(field));
      appendDefaultValue(buffer, field.getDefaultValue());
    } else if (myElement instanceof PhpEnumCase enumCase) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, enumCase.getName(), PhpHighlightingData.INSTANCE_FIELD);
      appendDefaultValue(buffer, enumCase.getExpression());
    }
    else if (myElement instanceof Variable) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, title, PhpHighlightingData.VAR);
    }
    else if (myElement instanceof Constant constant) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, constant.getName(), PhpHighlightingData.CONSTANT);
      appendDefaultValue(buffer, constant.getValue());
    }
    else if (myElement instanceof Parameter) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, "$" + myElement.getName(), PhpHighlightingData.PARAMETER);
      appendDefaultValue(buffer, ((Parameter)myElement).getDefaultValue());
    }
    else if (myElement instanceof PhpDocTemplateParameter parameter) {
      // A template parameter gets a title only when its parent is a @template-style tag; otherwise
      // the buffer stays empty and the title is "".
      final PsiElement parent = parameter.getParent();
      if (parent instanceof PhpDocTemplateTag templateTag) {
        PhpDocType[] superTypeComponents = templateTag.getSuperTypeComponents();
        // Exactly one of the variance words is chosen, so the title reads e.g. "template covariant
        // parameter T of Foo|Bar".
        String variantString = templateTag.isCovariant() ? "covariant " : templateTag.isContravariant() ? "contravariant " : "";
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, "template " + variantString + "parameter", PhpHighlightingData.KEYWORD);
        buffer.append(" ");
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, title, PhpHighlightingData.CLASS);
        if (superTypeComponents.length > 0) {
          buffer.append(" ");
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, "of", PhpHighlightingData.KEYWORD);
          buffer.append(" ");
          // The bound types keep their source text and are joined with "|", so bounds Foo and Bar
          // show as "Foo|Bar".
          String superTypeText = Arrays.stream(superTypeComponents)
            .map(PsiElement::getText)
            .collect(Collectors.joining("|"));
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, superTypeText, PhpHighlightingData.CLASS);
        }
      }
    }
    else {
      buffer.append(title);
    }

    final String s = title == null ? "" : buffer.toString();
    return s;
  }

  /**
   * Appends " = value" only when PhpDocUtil produced a non-empty value, so an element without an
   * initializer gets no trailing "=".
   */
  private static void appendDefaultValue(final StringBuilder buffer, final @Nullable PsiElement value) {
    final String defaultValue = PhpDocUtil.getDefaultValue(value);
    if (StringUtil.isNotEmpty(defaultValue)) {
      buffer.append(" = ").append(defaultValue);
    }
  }

  @Override
  public @NotNull String getDescription() {
    // A one-element array lets the lambda passed to processDocs update the description it builds.
    final String[] description = new String[]{""};
    if (!DumbService.isDumb(myElement.getProject())) {
      // Walks the element's doc comments one at a time; returning true asks for the next one, so
      // empty descriptions are skipped and the walk stops at the first text that no longer
      // mentions @inheritDoc.
      myElement.processDocs(docComment -> {
        String superDesc = PhpDocUtil.getDescription(docComment, myIsGenerationForRenderedDoc);
        if (superDesc.isEmpty()) {
          return true;
        }
        description[0] = updateDescription(description[0], superDesc);
        // grab docs from all parents while @inheritDoc is mentioned
        return StringUtil.containsIgnoreCase(superDesc, "@inheritDoc");
      });
    } else if (myDocComment != null) {
      description[0] = PhpDocUtil.getDescription(myDocComment, myIsGenerationForRenderedDoc);
    }

    final StringBuilder descBuilder = new StringBuilder();

    // The @var tag text is added only outside rendered-doc generation, while @xglobal text is
    // always added, with the flag passed through to the tag renderer.
    if (!myIsGenerationForRenderedDoc) appendTagDescriptions(myDocComment, "@var", descBuilder, false);
    appendTagDescriptions(myDocComment, "@xglobal", descBuilder, myIsGenerationForRenderedDoc);

    descBuilder.append(description[0]);
    final String s = descBuilder.toString();
    return s;
  }

  /**
   * Merges a parent's text into the text gathered so far; the first non-empty text is taken as it
   * is.
   */
  private static String updateDescription(String description, String superDescription) {
    if (description.isEmpty()) return superDescription;

    // if description provided, we must insert doc from a parent for that place where @inheritDoc was mentioned
    final String wrappedInheritDoc = "<p>@inheritDoc</p>";
    // The paragraph-wrapped marker is replaced first, so that the parent's own paragraph does not
    // end up inside an extra "<p>" pair.
    final String updatedDescription = StringUtil.containsIgnoreCase(description, wrappedInheritDoc) ?
                                      StringUtil.replaceIgnoreCase(description, wrappedInheritDoc, superDescription) :
                                      StringUtil.replaceIgnoreCase(description, "@inheritDoc", superDescription);

    // remove duplicated tags
    return updatedDescription.replaceAll("^(<p>)+", "<p>").replaceAll("(</p>)+$", "</p>");
  }

  /**
   * Appends the value of every tag with the given name, separated by a newline, with no separator
   * after the last one; a null comment appends nothing.
   */
  public static void appendTagDescriptions(PhpDocComment comment, String tagName, StringBuilder descBuilder,
                                           boolean generationForRenderedDoc) {
    if (comment == null) {
      return;
    }
    PhpDocTag[] tags = comment.getTagElementsByName(tagName);
    for (PhpDocTag tag : tags) {
      final String tagDesc = PhpDocUtil.getTagValue(tag, generationForRenderedDoc);
      descBuilder.append(tagDesc);
      // The last tag is found by reference identity, so the newline goes only between values.
      if (tags[tags.length - 1] != tag) {
        descBuilder.append('\n');
      }
    }
  }

  @Override
  public String getProperties() {
    if (myDocComment == null) {
      return null;
    }

    // Gathers tags for every name in PROPERTY_TAGS, in that order, and joins one entry per tag
    // with "<br>"; with no such tags the result is "" rather than null.
    return StreamEx
      .of(PhpDocumentationProvider.PROPERTY_TAGS)
      .flatMap(n -> StreamEx.of(myDocComment.getTagElementsByName(n)))
      .map(propertyTag -> getProperty(propertyTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  /**
   * Renders one property line as tag name, "$name", type and description; any other tag kind
   * yields "".
   */
  private static String getProperty(final PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    if (tag instanceof PhpDocPropertyTag propertyTag) {
      final StringBuilder buffer = new StringBuilder();

      final String name = propertyTag.getName();
      if (!name.isEmpty()) {
        // The first character of the tag name is dropped, so "@property-read" is shown as
        // "property-read".
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, QuickDocHighlightingHelper.wrapWithInlineCodeTag(name.substring(1)), PhpHighlightingData.DOC_IDENTIFIER);
      }

      PhpDocProperty property = propertyTag.getProperty();
      if (property != null) {
        buffer.append(" ");
        String propertyName = property.getName();
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, QuickDocHighlightingHelper.wrapWithInlineCodeTag("$" + propertyName), PhpHighlightingData.PARAMETER);
      }
      buffer.append(" ");
      appendTypeFromDocTag(buffer, propertyTag, isGenerationForRenderedDoc);
      PhpFunctionDocSource.appendDescription(buffer, propertyTag);

      return buffer.toString();
    } else {
      return "";
    }
  }

  @Override
  public String getReturnType() {
    return getReturnType(myElement);
  }

  /**
   * Takes the element's type, using getType(false) for function implementations, and renders it in
   * the element's context.
   */
  protected String getReturnType(PhpNamedElement element) {
    final StringBuilder buffer = new StringBuilder();

    final PhpType type = element instanceof FunctionImpl ? ((FunctionImpl)element).getType(false) : element.getType();
    appendType(buffer, type, element.getContext(), myIsGenerationForRenderedDoc);
    return buffer.toString();
  }

  /**
   * Renders a tag's type into the buffer wrapped in an inline code tag, choosing between resolving
   * the tag type as a whole and rendering each PhpDocType child on its own.
   */
  public static void appendTypeFromDocTag(StringBuilder buffer, PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    PhpType tagType;
    // For a variadic @param each plural type is made singular, because the tag describes a single
    // argument; a type whose base is "\array" is reduced to that bare base instead.
    if (tag instanceof PhpDocParamTag && ((PhpDocParamTag)tag).isVariadic()) {
      tagType = tag.getType().map(t -> {
        String base = PhpType.removeParametrisedType(t);
        if ("\\array".equals(base)) {
          return base;
        }
        return PhpType.isPluralType(t) ? PhpType.unpluralize(t) : t;
      });
    }
    else {
      tagType = tag.getType();
    }

    StringBuilder builder = new StringBuilder();
    Collection<PhpDocType> types = PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance);
    // When the tag uses special types, each direct PhpDocType child is rendered separately and
    // joined with "|"; a simple resolvable child uses its resolved type, with its source text as
    // the label.
    if (PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(null, tag)) {
      // special annotations like intersection types and others can't be resolved,
      // different annotations should be resolved separately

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
        // Removes the "|" appended after the last child.
        builder.setLength(builder.length() - 1);
      }
    }
    else {
      // Ordinary tags render the whole resolved tag type through appendType with no label
      // override.
      appendType(builder, tagType, tag.getContext(), isGenerationForRenderedDoc);
    }

    QuickDocHighlightingHelper.appendWrappedWithInlineCodeTag(buffer, builder);
  }

  /**
   * True for type texts that must be shown as written instead of resolved: negation types, float
   * array shapes, advanced callables, generic doc type names, and the pseudo types in the list,
   * which are compared against the whole type text.
   */
  private static boolean isSpecialTypeShouldNotResolve(PhpDocType type) {
    Collection<String> EXTENDED_STRINGS =
      List.of("class-string", "callable-string", "numeric-string", "lowercase-string", "non-empty-lowercase-string",
              "non-empty-string", "non-falsy-string", "truthy-string", "trait-string", "literal-string", "never-return",
              "never-returns", "no-return", "positive-int", "non-positive-int", "negative-int", "non-negative-int", "scalar", "numeric",
              "array-key", "empty", "closed-resource", "int-mask-of", "int-mask");
    return PhpDocTypeImpl.isNegationType(type.getText()) ||
           PhpDocTypeImpl.isFloatArrayShapeType(type.getText()) ||
           PhpDocTypeImpl.isAdvancedCallable(type) ||
           PhpWorkaroundUtil.getGenericDocTypeName(type) != null ||
           EXTENDED_STRINGS.contains(type.getText());
  }

  /**
   * Walks the children of a compound PhpDocType in order, appending links, nested types, doc
   * variables and styled punctuation so that the written shape of the type is kept.
   */
  private static void appendDocType(StringBuilder buffer, PhpDocType type, boolean isGenerationForRenderedDoc) {
    PsiElement child = type.getFirstChild();
    while (child != null) {
      // A non-primitive identifier directly followed by an attribute list, such as the name before
      // angle brackets, is linked to the first of the type's global types that resolves.
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) &&
          !PhpType.isPrimitiveType(child.getText()) &&
          PhpPsiUtil.isOfType(child.getNextSibling(), PhpDocElementTypes.phpDocAttributeList)) {
        // link to the first global type that can be resolved
        String link = type.getGlobalType().getTypes().stream()
          .dropWhile(l -> PhpDocUtil.unresolvedLink(l, type))
          .findFirst()
          .orElse(null);
        // The identifier text is the label, and when no global type resolves the link is null and
        // tryToAppendLink decides how to show it.
        tryToAppendLink(buffer, link, child.getText(), true, type, true);
      }
      else if (child instanceof PhpDocType && !isSingleType((PhpDocType)child)) {
        appendDocType(buffer, (PhpDocType)child, isGenerationForRenderedDoc);
      }
      else if (child instanceof PhpDocType && !isSpecialTypeShouldNotResolve((PhpDocType)child)) {
        appendType(buffer, ((PhpDocType)child).getType(), type.getContext(), isGenerationForRenderedDoc, ((PhpDocType)child).getText());
      }
      else if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocAttributeList)) {
        // descend into the attribute list and render its children instead of the list itself
        child = child.getFirstChild();
        continue;
      }
      else if (child instanceof PhpDocVariable) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, child.getText(), PhpHighlightingData.DOC_VAR);
      }
      else if (!PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && !(child instanceof PhpNamespaceReference)) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, prepareTypeText(child.getText()), PhpHighlightingData.DOC_IDENTIFIER);
      }
      child = child.getNextSibling();
    }
  }

  /**
   * A type counts as single when it has no attribute list and at most one child.
   */
  private static boolean isSingleType(PhpDocType type) {
    PsiElement attributeList = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    return attributeList == null && type.getChildren().length <= 1;
  }

  private static String prepareTypeText(String text) {
    // Angle brackets are escaped for HTML, each line break with its following spaces becomes one
    // "<br>", and the remaining spaces become non-breaking, e.g. "a <b>" becomes
    // "a&nbsp;&lt;b&gt;".
    return text.replace("<", "&lt;").replace(">", "&gt;").replaceAll("\n *", "<br>").replace(" ", "&nbsp;");
  }

  @Override
  public String getMethods() {
    // Builds one line per @method entry: optional return type, optional "static", the definition
    // and an optional description, each line ending in "<br>", all inside one inline code tag.
    if (myDocComment == null) {
      return null;
    }

    @Nls StringBuilder builder = new StringBuilder();
    for (PhpDocMethod method : myDocComment.getMethods()) {
      final PhpType type = method.getType();
      if (!type.isEmpty()) {
        appendType(builder, method.getType(), method.getContext(), myIsGenerationForRenderedDoc);
        builder.append(" ");
      }
      if (method.isStatic()) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, "static", PhpHighlightingData.KEYWORD);
        builder.append(" ");
      }
      builder.append(PhpDocUtil.extractDefinition(method, myIsGenerationForRenderedDoc));
      // The description is looked up among the children of the method's parent, and the first
      // DOC_METHOD_DESCRIPTION child found is used.
      final PsiElement description = PhpPsiUtil.getChildByCondition(method.getParent(), element ->
                                                                           PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_METHOD_DESCRIPTION));
      if (description != null) {
        builder.append(" ").append(description.getText());
      }
      builder.append("<br>");
    }
    return QuickDocHighlightingHelper.wrapWithInlineCodeTag(builder).toString();
  }

  /**
   * Public entry that renders resolved types with no label override.
   */
  public static void appendType(final StringBuilder buffer, final PhpType type, final PsiElement context, boolean isGenerationForRenderedDoc) {
    appendType(buffer, type, context, isGenerationForRenderedDoc, null);
  }

  /**
   * A non-null text replaces the printed name of every non-primitive type with that text; an empty
   * type appends nothing.
   */
  private static void appendType(final StringBuilder buffer,
                                 PhpType type,
                                 final PsiElement context,
                                 boolean isGenerationForRenderedDoc,
                                 final String text) {
    if (!type.isEmpty()) {
      // Types carrying the generics-extended signature are never resolved here: the label text is
      // printed if given, otherwise nothing is appended.
      boolean isGenericType = ContainerUtil.exists(type.getTypes(), t -> PhpGenericsExtendedTypeProvider.KEY.signed((String)t));
      if (isGenericType) {
        if (text != null) {
          // `text` for these types will hold previously resolved type without other attributes
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, prepareTypeText(text), PhpHighlightingData.DOC_IDENTIFIER);
        }
        return;
      }

      // Types are made global only when the index is available, since resolving them needs it.
      type = DumbService.getInstance(context.getProject()).isDumb() ? type : type.global(context.getProject());

      // Without a label, any type with a non-empty parameterized part sends the whole set to
      // PhpDocTypeRenderer, after redundant base types are filtered out and the rest are sorted.
      if (text == null) {
        final Collection<String> rawTypes = type.getTypesWithParametrisedParts();
        boolean hasParametrizedTypes = ContainerUtil.exists(rawTypes, t -> PhpType.hasNonEmptyParameterizedPart(t));
        if (hasParametrizedTypes) {
          Collection<String> types = PhpTypePresentationUtil.filterOutRedundantParametrizedBaseTypes(rawTypes);
          types = PhpDocTypeRenderer.sortTypesWithParametrisedParts(types);
          PhpDocTypeRenderer.appendTypesWithParametrisedParts(buffer, types, "|", isGenerationForRenderedDoc, context);
          return;
        }
      }

      // Otherwise the types are rendered in sorted order with "|" between them.
      appendTypes(buffer, type.getTypesSorted(), "|", isGenerationForRenderedDoc, context, text);
    }
  }

  /**
   * Appends each type string followed by the delimiter and then removes one trailing delimiter, so
   * "\Foo" and "int" give a Foo link, then "|int".
   */
  private static void appendTypes(StringBuilder buffer,
                                  Collection<@NlsSafe String> types,
                                  String delimiter,
                                  boolean isGenerationForRenderedDoc,
                                  PsiElement context,
                                  String text) {
    for (String s : types) {
      // An intersection string is split on "&" and rendered by a recursive call with "&" as the
      // delimiter, after which this call ends.
      if (s.contains("&")) {
        appendTypes(buffer, StringUtil.split(s, "&"), "&", isGenerationForRenderedDoc, context, text);
        return;
      }
      else if (StringUtil.startsWithChar(s, '?')) {
        continue;
      }
      else if (PhpType.isPrimitiveType(s) || PhpType.isResourceOrNumberType(s) || PhpType.isPluralPrimitiveType(s)) {
        // Primitive, resource, number and plural primitive types are never linked; they get
        // doc-identifier styling for rendered docs and primitive type-hint styling otherwise.
        var attributesKey = isGenerationForRenderedDoc ? PhpHighlightingData.DOC_IDENTIFIER : PhpHighlightingData.PRIMITIVE_TYPE_HINT;
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, PhpType.toString(s), attributesKey);
      }
      else {
        if (text != null) {
          // `text` for these types will hold previously resolved type without other attributes
          tryToAppendLink(buffer, s, text, true, context, true);
        } else {
          tryToAppendLink(buffer, s, true, context, true);
        }
      }
      buffer.append(delimiter);
    }

    int bufferLength = buffer.length();
    // Only the delimiter's first character is compared, which is enough because both "|" and "&"
    // are one character long.
    if (bufferLength > 0 && buffer.charAt(bufferLength - 1) == delimiter.charAt(0)) {
      buffer.setLength(bufferLength - 1);
    }
  }

  @Override
  public String getDataProvider() {
    return getSeeItemsInternal(myDocComment, "@dataProvider");
  }

  @Override
  public String getCovers() {
    return getSeeItemsInternal(myDocComment, "@covers");
  }

  @Override
  public String getCoversDefaultClass() {
    // Joins the info of each @coversDefaultClass tag with "<br>", removing the four characters of
    // the last "<br>" when any tag exists.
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
   * Renders each non-inline tag with the given name as one "<br>"-separated entry, using doc refs,
   * then resolved references, then a URL or raw value, in that order of preference; null comment
   * gives null.
   */
  public static String getSeeItemsInternal(PhpDocComment comment, String name) {
    if (comment == null) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    List<PhpDocTag> seeTags = ContainerUtil.filter(comment.getTagElementsByName(name), tag -> !PhpDocTagImpl.isInline(tag));
    for (PhpDocTag seeTag : seeTags) {
      // When doc refs exist, they become comma-separated links followed by the tag value.
      List<PsiElement> phpDocRefs = PhpPsiUtil.getChildren(seeTag, child -> PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocRef));
      if (!phpDocRefs.isEmpty()) {
        appendDocRefReferences(buf, comment, phpDocRefs, seeTag);
        buf.append("<br>");
      } else if (seeTag.getReferences().length != 0) {
        boolean appended = tryAppendTagReference(buf, seeTag);
        if (appended) buf.append("<br>");
      } else {
        PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
        if (value != null) {
          PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
          if (url != null) {
            final String urlText = url.getText();
            buf.append("<a href='").append(urlText).append("'>");
            // The link label is the text after the URL, so a value of a URL followed by " Manual"
            // shows "Manual" as the link; when nothing follows, the URL itself is the label.
            String valueText = value.getText().substring(urlText.length()).trim();
            if (valueText.isEmpty()) valueText = url.getText(); // no link description
            buf.append(valueText).append("</a>");
          } else {
            buf.append(seeTag.getTagValue());
          }
          buf.append("<br>");
        }
      }
    }

    // Only tags that were rendered end in "<br>", so the trailing separator is removed only when
    // the buffer actually ends with one.
    if (!seeTags.isEmpty() && StringUtil.endsWith(buf, "<br>")) {
      buf.delete(buf.length() - 4, buf.length());
    }
    return buf.toString();
  }

  /**
   * Returns null for a null or blank link, and otherwise an anchor whose label is the short name
   * of the text.
   */
  private static String generateLink(String link, String text) {
    if (link == null || link.trim().isEmpty()) {
      return null;
    }

    link = link.trim();
    return "<a href='" + getLinkUrl(link) + "'>" + PhpLangUtil.toShortName(text) + "</a>";
  }

  /**
   * A link counts as unresolved when PhpDocUtil cannot resolve it and no suppressed-inspection
   * lookup finds it; unresolved links are either dropped or shown as plain styled text, as
   * appendUnresolvedLink decides.
   */
  public static void tryToAppendLink(final StringBuilder buf,
                                     String link,
                                     String text,
                                     final boolean quickDocSignature,
                                     final PsiElement context,
                                     boolean appendUnresolvedLink) {
    boolean unresolvedLink = PhpDocUtil.unresolvedLink(link, context) && PhpDocUtil.tryResolveSuppressedInspection(link, context) == null;

    // When nothing is appended here, getLinkWithIcon sees an empty buffer and returns null.
    if (unresolvedLink && !appendUnresolvedLink) {
      return;
    }

    if (unresolvedLink) {
      // quickDocSignature picks signature styling over link styling, both for plain text and for
      // anchors.
      if (quickDocSignature) {
        QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.DOC_IDENTIFIER);
      } else {
        QuickDocHighlightingHelper.appendStyledLinkFragment(buf, text, PhpHighlightingData.DOC_IDENTIFIER);
      }
    }
    else {
      appendLink(buf, link, text, quickDocSignature);
    }
  }

  /**
   * Same as the six-argument form, with the link itself used as the label.
   */
  public static void tryToAppendLink(final StringBuilder buf, final String link, final boolean quickDocSignature, final PsiElement context, boolean appendUnresolvedLink) {
    tryToAppendLink(buf, link, link, quickDocSignature, context, appendUnresolvedLink);
  }

  public static void appendLink(StringBuilder buf, String link, String text, boolean quickDocSignature) {
    appendLink(buf, link, text, quickDocSignature, PhpHighlightingData.IDENTIFIER);
  }

  public static void appendLink(StringBuilder buf, String link, boolean quickDocSignature) {
    appendLink(buf, link, link, quickDocSignature, PhpHighlightingData.IDENTIFIER);
  }

  /**
   * Appends nothing when generateLink returns null, so null or blank links leave the buffer
   * unchanged.
   */
  private static void appendLink(StringBuilder buf, String link, String text, boolean quickDocSignature,
                                 TextAttributesKey textAttributesKey) {
    String generatedLink = generateLink(link, text);
    if (generatedLink == null || generatedLink.isEmpty()) {
      return;
    }

    if (quickDocSignature) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, generatedLink, textAttributesKey);
    } else {
      QuickDocHighlightingHelper.appendStyledLinkFragment(buf, generatedLink, textAttributesKey);
    }
  }


  public static void appendAttributeLink(StringBuilder buf, String link, boolean quickDocSignature) {
    appendLink(buf, link, link, quickDocSignature, PhpHighlightingData.ATTRIBUTE);
  }

  private static String getLinkUrl(final String link) {
    String linkPrefix = "";
    // links to psi elements must start with "psi_element://" while http links should not
    if (!link.startsWith("http://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  /**
   * Expects a non-empty list, as checked by the caller: the trailing ", " is removed by length,
   * and the tag value follows with any closing "}" trimmed.
   */
  private static void appendDocRefReferences(StringBuilder buf, PhpDocComment comment, List<PsiElement> phpDocRefs, PhpDocTag seeTag) {
    for (PsiElement child : phpDocRefs) {
      tryToAppendLink(buf, child.getText(), false, comment, true);
      buf.append(", ");
    }
    buf.delete(buf.length() - 2, buf.length());

    buf.append(" ").append(StringUtil.trimEnd(seeTag.getTagValue(), '}'));
  }

  /**
   * The first reference that resolves to a function wins; without one, the tag is tried as a file
   * link.
   */
  private static boolean tryAppendTagReference(StringBuilder buf, PhpDocTag seeTag) {
    // examples:
    // /** @see Foo::bar() */ -> use to link to the function by the reference
    // otherwise a URL in the tag value is used to link to a file

    List<PsiReference> functionReferences = ContainerUtil.filter(seeTag.getReferences(), r -> r.resolve() instanceof Function);

    if (!functionReferences.isEmpty()) {
      appendFunctionReference(buf, functionReferences);
      return true;
    }

    return tryAppendFileReference(buf, seeTag);
  }

  private static void appendFunctionReference(StringBuilder buf, List<PsiReference> functionReferences) {
    PhpNamedElement element = ObjectUtils.tryCast(functionReferences.get(0).resolve(), PhpNamedElement.class);
    if (element != null) {
      // Member separators in the FQN are turned into "::", so "\Foo.bar" links as "\Foo::bar"; an
      // element that is not a PhpNamedElement falls back to the reference's canonical text.
      String fqn = element.getFQN().replace(".", "::");
      appendLink(buf, fqn, true);
    }
    else {
      buf.append(functionReferences.get(0).getCanonicalText());
    }
  }

  /**
   * Needs a tag value that contains a URL token; the label is the tag value, or the URL text when
   * the value is empty, and it returns whether a file path was found and linked.
   */
  private static boolean tryAppendFileReference(StringBuilder buf, PhpDocTag seeTag) {
    PsiElement phpDocTagValue = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
    if (phpDocTagValue == null) return false;

    PsiElement docUrl = PhpPsiUtil.getChildOfType(phpDocTagValue, PhpDocTokenTypes.DOC_URL);
    if (docUrl == null) return false;

    String text = StringUtil.isNotEmpty(seeTag.getTagValue()) ? seeTag.getTagValue() : docUrl.getText();
    Optional<String> psiFilePath = getPsiFilePath(seeTag, docUrl.getText());
    psiFilePath.ifPresent(filePath -> appendLink(buf, filePath, text, false));
    return psiFilePath.isPresent();
  }

  @Override
  public String getGenerics() {
    if (myDocComment == null) {
      return null;
    }

    StringBuilder builder = new StringBuilder();
    // Renders each template-style tag in TEMPLATE_TAGS order, and each entry ends with "<br>".
    StreamEx
      .of(PhpDocumentationProvider.TEMPLATE_TAGS)
      .flatMap(s -> Arrays.stream(myDocComment.getTagElementsByName(s)))
      .filter(t -> t instanceof PhpDocTemplateTag)
      .forEach(t -> getGenericInfo(builder, (PhpDocTemplateTag)t));
    // Removes the four characters of the last "<br>"; the length check leaves an empty builder
    // untouched.
    if (builder.length() > 4) {
      builder.setLength(builder.length() - 4);
    }
    return builder.toString();
  }

  /**
   * Appends "[variance ]name[ of bound] description<br>"; a tag without a template parameter adds
   * nothing.
   */
  private void getGenericInfo(StringBuilder builder, PhpDocTemplateTag tag) {
    final PhpDocTemplateParameter parameterElement = tag.getTemplateParameter();
    if (parameterElement == null) return;

    PhpDocType[] superTypeComponents = tag.getSuperTypeComponents();

    final String variantString = tag.isCovariant() ? "covariant" : tag.isContravariant() ? "contravariant" : "";
    if (!variantString.isEmpty()) {
      builder.append(variantString).append(" ");
    }

    QuickDocHighlightingHelper.appendStyledSignatureFragment(builder, parameterElement.getText(), PhpHighlightingData.DOC_IDENTIFIER);

    if (superTypeComponents.length > 0) {
      builder.append(" of ");
      appendTypeFromDocTag(builder, tag, myIsGenerationForRenderedDoc);
    }

    PhpFunctionDocSource.appendDescription(builder, tag);

    builder.append("<br>");
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    // A template parameter's container is the class that owns its doc comment, linked with the
    // class icon; any other owner yields null.
    if (myElement instanceof PhpDocTemplateParameter parameter) {
      final PhpDocComment comment = parameter.getDocComment();
      final PsiElement owner = comment == null ? null : comment.getOwner();
      final PhpClass clazz = ObjectUtils.tryCast(owner, PhpClass.class);
      if (clazz == null) return null;
      return getContainerInfo(clazz.getFQN(), PhpNamespaceDocSource.getIcon(clazz), myElement);
    }

    // A namespace shows its parent namespace and other elements show their own; an empty or root
    // "\" name yields no container line.
    final String name = myElement instanceof PhpNamespace namespace ? namespace.getParentNamespaceName() :
                        myElement.getNamespaceName();
    if (name.isEmpty() || name.equals("\\")) {
      return null;
    }
    return getContainerInfo(name, "AllIcons.Nodes.Package", myElement);
  }

  public static HtmlChunk.@Nullable Element getContainerInfo(@NlsSafe final String text, String icon, PsiElement context) {
    return getLinkWithIcon(text, icon, "bottom", context);
  }

  /**
   * Builds a div with the given class holding an icon, a non-breaking space and the code-wrapped
   * link, and returns null when the link cannot be resolved.
   */
  public static HtmlChunk.@Nullable Element getLinkWithIcon(final @NlsSafe String text, final String icon, final String style, PsiElement context) {
    @NlsSafe StringBuilder link = new StringBuilder();
    // The trailing backslash is trimmed only from the label, and unresolved links are not
    // appended, so they lead to the null return.
    tryToAppendLink(link, text, StringUtil.trimEnd(text, "\\"), false, context, false);
    if (link.isEmpty()) {
      return null;
    }
    return HtmlChunk.div().setClass(style).children(HtmlChunk.tag("icon").attr("src", icon), HtmlChunk.nbsp(),
                                                    HtmlChunk.raw(QuickDocHighlightingHelper.wrapWithInlineCodeTag(link).toString()));
  }
}
