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
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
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
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource extends PhpDefaultDocSource {

  /**
   * The element passed to super, kept with its named type so the getters can call getDocComment,
   * getType and getNamespaceName on it.
   */
  protected PhpNamedElement myElement;

  public PhpNamedElementDocSource(PhpNamedElement element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myElement = element;
    // Read once here and assigned to the inherited doc-comment field that the tag getters below
    // share; each of them treats null as an element without a doc comment.
    myDocComment = myElement.getDocComment();
  }

  @Override
  public @NotNull
  @NlsSafe String getTitle() {
    // The escaped full element text; only the Variable and fallback branches print it, and the
    // Parameter branch replaces it.
    String title = XmlStringUtil.escapeString(myElement.getText(), false);
    StringBuilder buffer = new StringBuilder();
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

    if (myElement instanceof Field field) {
      String name = field.getName();
      // Constants print their bare name, other fields get a "$" prefix, so a property foo shows as
      // "$foo" and a constant FOO as "FOO".
      if (field.isConstant()) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, name,
                                    PhpAnnotatorVisitor.getInstanceFieldHighlightingData((Field)myElement));
      }
      else {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, "$" + name,
                                    PhpAnnotatorVisitor.getInstanceFieldHighlightingData((Field)myElement));
      }

      PsiElement value = ((Field)myElement).getDefaultValue();
      if (value != null) {
        // The default value is escaped so that text such as "a < b" cannot break the HTML; a field
        // "$x = [1]" shows as "$x" followed by " = [1]".
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, XmlStringUtil.escapeString(" = " + value.getText(), false),
                                    PhpHighlightingData.IDENTIFIER);
      }
    }
    else if (myElement instanceof PhpEnumCase enumCase) {
      // Enum cases are styled like instance fields, and their value comes from the descriptor
      // rather than from a PSI child.
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, enumCase.getName(), PhpHighlightingData.INSTANCE_FIELD);
      PhpEnumCase.PhpDefaultValueDescriptor descriptor = enumCase.getDefaultValueDescriptor();
      if (descriptor != null) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, XmlStringUtil.escapeString(" = " + descriptor.getValue(), false),
                                    PhpHighlightingData.IDENTIFIER);
      }
    }
    else if (myElement instanceof Variable) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, title, PhpHighlightingData.VAR);
    }
    else if (myElement instanceof Constant constant) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, constant.getName(), PhpHighlightingData.CONSTANT);
      PsiElement value = constant.getValue();
      if (value != null) {
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, XmlStringUtil.escapeString(" = " + value.getText(), false),
                                    PhpHighlightingData.IDENTIFIER);
      }
    }
    else if (myElement instanceof Parameter) {
      // Uses only the name, so a parameter shows as "$name" without its type hint or default
      // value.
      title = "$" + myElement.getName();
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, title, PhpHighlightingData.PARAMETER);
    }
    else {
      buffer.append(title);
    }
    // The styled buffer is the result; title is only tested here.
    return title == null ? "" : buffer.toString();
  }

  @Override
  public @NotNull String getDescription() {
    // @inheritDoc is replaced with the description from the parent element
    final String[] description = new String[]{""};

    // Inherited docs are walked only when indexes are available; in dumb mode only the element's
    // own comment is used.
    if (!DumbService.isDumb(myElement.getProject())) {
      myElement.processDocs(doc -> {
        PhpDocComment comment = doc;

        String superDesc = PhpDocUtil.getDescription(comment, myIsGenerationForRenderedDoc);
        if (!superDesc.isEmpty()) {
          // Merges each doc's text into the text gathered so far; for example, "Sum. @inheritDoc"
          // followed by a parent doc "Adds." gives "Sum. Adds.".
          description[0] = updateDescription(description[0], superDesc);
          // The walk goes on to the next doc only while the text just merged still asks for
          // @inheritDoc; an empty description also returns true and keeps walking.
          return StringUtil.containsIgnoreCase(superDesc, "@inheritDoc");
        }

        return true;
      });
    }
    else if (myDocComment != null) {
      description[0] = PhpDocUtil.getDescription(myDocComment, myIsGenerationForRenderedDoc);
    }

    StringBuilder descBuilder = new StringBuilder();

    // @var tag text is shown only outside rendered docs, while @xglobal text is always prepended
    // before the description.
    if (!myIsGenerationForRenderedDoc) {
      appendTagDescriptions(myDocComment, "@var", descBuilder, false);
    }
    appendTagDescriptions(myDocComment, "@xglobal", descBuilder, myIsGenerationForRenderedDoc);
    descBuilder.append(description[0]);
    return descBuilder.toString();
  }

  /**
   * Substitutes the parent text into the text gathered so far; an empty accumulator simply takes
   * the parent text.
   */
  private static String updateDescription(String description, String superDescription) {
    if (description.isEmpty()) {
      return superDescription;
    }

    // The wrapped form is replaced first, so that "<p>@inheritDoc</p>" does not leave an extra
    // pair of paragraph tags around the inserted text.
    String wrappedInheritDoc = "<p>@inheritDoc</p>";

    // first we check in case if @inheritDoc has been wrapped with <p> tag
    String updatedDescription = StringUtil.containsIgnoreCase(description, wrappedInheritDoc) ?
                                StringUtil.replaceIgnoreCase(description, wrappedInheritDoc, superDescription) :
                                StringUtil.replaceIgnoreCase(description, "@inheritDoc", superDescription);

    // Collapses repeated opening tags at the start and repeated closing tags at the end, for
    // example "<p><p>Adds.</p></p>" becomes "<p>Adds.</p>"; nested tags elsewhere are left as they
    // are.
    return updatedDescription.replaceAll("^(<p>)+", "<p>").replaceAll("(</p>)+$", "</p>");
  }

  /**
   * Appends the value of every tag with the given name, one per line; a null comment appends
   * nothing.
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
      // Compares by identity with the last tag, so no newline follows the final value.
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

    // Each @property tag becomes one line joined by "<br>"; a doc comment without such tags gives
    // an empty string rather than null.
    return StreamEx.of(myDocComment.getPropertyTags())
      .map(propertyTag -> getProperty(propertyTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  private static String getProperty(PhpDocPropertyTag propertyTag, boolean isGenerationForRenderedDoc) {
    StringBuilder buffer = new StringBuilder();
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

    String name = propertyTag.getName();
    // The empty check keeps substring(1) from throwing; the first character of the name is dropped
    // before styling.
    if (!name.isEmpty()) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, name.substring(1), PhpHighlightingData.DOC_IDENTIFIER);
    }

    PhpDocProperty property = propertyTag.getProperty();
    if (property != null) {
      buffer.append(" ");
      String propertyName = property.getName();
      PhpDocUtil.appendStyledSpan(doHighlighting, buffer, "$" + propertyName, PhpHighlightingData.PARAMETER);
    }

    buffer.append(" ");
    // The tag's type follows the name and property, and the tag description comes last.
    appendType(buffer, propertyTag, isGenerationForRenderedDoc);

    PhpFunctionDocSource.appendDescription(buffer, propertyTag);

    return buffer.toString();
  }

  @Override
  public String getReturnType() {
    return getReturnType(myElement);
  }

  protected String getReturnType(PhpNamedElement element) {
    StringBuilder buffer = new StringBuilder();
    // Functions are typed through getType(false) and every other element through getType().
    PhpType type = element instanceof FunctionImpl ? ((FunctionImpl)element).getType(false) : element.getType();
    appendType(buffer, type, element.getContext(), myIsGenerationForRenderedDoc);

    return buffer.toString();
  }

  /**
   * Renders the type of a doc tag either as the doc text itself or as its resolved PhpType.
   */
  public static void appendType(StringBuilder buffer, PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    Collection<PhpDocType> types = PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance);

    // Array shapes, unresolved non-polymorphic types, conditional types and generic types are
    // printed as written, because the resolved PhpType would not show them as written.
    if (showTypeFromDoc(tag)) {
      boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

      StringBuilder builder = new StringBuilder();
      for (PhpDocType type : types) {
        final String text = prepareTypeText(type.getText());
        PhpDocUtil.appendStyledSpan(doHighlighting, builder, text, PhpHighlightingData.DOC_IDENTIFIER);
        builder.append("|");
      }

      if (builder.length() > 0) {
        // Removes the trailing "|" left by the loop, so that "int|string|" becomes "int|string".
        builder.setLength(builder.length() - 1);
      }

      PhpDocUtil.wrapWithCode(buffer, builder.toString());
    }
    else {
      // For a variadic @param, the type is unpluralized before it is rendered.
      boolean variadic = tag instanceof PhpDocParamTag && ((PhpDocParamTag)tag).isVariadic();

      appendType(buffer, variadic ? tag.getType().unpluralize() : tag.getType(), tag.getContext(), isGenerationForRenderedDoc);
    }
  }

  /**
   * The order matters: the continuation pattern "\n *\*" still sees its spaces because spaces
   * become "&nbsp;" only afterwards, so a multi-line array shape keeps one "<br>" per doc line.
   */
  private static String prepareTypeText(String text) {
    return text.replace("<", "&lt;")
      .replace(">", "&gt;")
      .replaceAll("\n *\\*", "<br>")
      .replace(" ", "&nbsp;");
  }

  @Override
  public String getMethods() {
    if (myDocComment == null) {
      return null;
    }

    final StringBuilder builder = new StringBuilder();
    final boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    // Each @method entry becomes a line of the form type, optional "static", definition and
    // description, ended by "<br>"; the whole block is wrapped as code.
    final PhpDocMethod[] methods = myDocComment.getMethods();
    for (PhpDocMethod method : methods) {
      final PhpType type = method.getType();

      // An empty type prints nothing, so that no empty code block and no leading space appear.
      if (!type.isEmpty()) {
        appendType(builder, method.getType(), method.getContext(), myIsGenerationForRenderedDoc);
        builder.append(" ");
      }

      if (method.isStatic()) {
        PhpDocUtil.appendStyledSpan(doHighlighting, builder, "static", PhpHighlightingData.KEYWORD);
        builder.append(" ");
      }

      builder.append(PhpDocUtil.extractDefinition(method, myIsGenerationForRenderedDoc));

      // The description is a sibling token under the method's parent, not a child of the
      // PhpDocMethod itself.
      PsiElement description = PhpPsiUtil.getChildByCondition(method.getParent(),
                                                              child -> PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_METHOD_DESCRIPTION));
      if (description != null) {
        builder.append(" ");
        builder.append(description.getText());
      }

      builder.append("<br>");
    }
    return PhpDocUtil.wrapWithCode(builder.toString());
  }

  /**
   * Decides whether appendType(StringBuilder, PhpDocTag, boolean) prints the raw doc text instead
   * of the resolved type.
   */
  private static boolean showTypeFromDoc(PhpDocTag tag) {
    if (!PhpDocArrayShapeProvider.getArrayShapesFromDoc(tag).isEmpty() ||
        PhpDocSignatureIsNotCompleteInspection.hasNonPolymorphicUnresolvedTypes(tag.getType())) {
      return true;
    }

    // With no PhpDocType child, only the two checks above can choose the doc text.
    PhpDocType type = (PhpDocType)PhpPsiUtil.getChildByCondition(tag, PhpDocType.INSTANCEOF);
    if (type == null) {
      return false;
    }

    return PhpDocTypeImpl.isConditionalType(type.getNode()) || PhpWorkaroundUtil.getGenericDocTypeName(type) != null;
  }

  public static void appendType(StringBuilder buffer, PhpType type, PsiElement context, boolean isGenerationForRenderedDoc) {
    if (!type.isEmpty()) {
      // Global resolution needs indexes, so in dumb mode the local type is shown as it is.
      type = DumbService.getInstance(context.getProject()).isDumb() ? type : type.global(context.getProject());
      StringBuilder builder = new StringBuilder();
      // Sorted types joined by "|", then wrapped as code; an empty type appends nothing at all.
      appendTypes(builder, type.getTypesSorted(), "|", isGenerationForRenderedDoc, context);

      PhpDocUtil.wrapWithCode(buffer, builder.toString());
    }
  }

  /**
   * One type written in a doc tag, shown with the text as written: a type that resolves to one
   * class links there, anything else is shown as its resolved types. The caller wraps the result.
   */
  public static void appendType(StringBuilder buffer, PhpType type, PsiElement context, boolean isGenerationForRenderedDoc, String docText) {
    // With nothing resolved, the text as written in the doc is kept.
    if (type.isEmpty()) {
      buffer.append(docText);
      return;
    }
    type = DumbService.getInstance(context.getProject()).isDumb() ? type : type.global(context.getProject());
    Collection<String> types = type.getTypesSorted();
    String single = types.size() == 1 ? types.iterator().next() : null;
    // Only a lone class-like type becomes a link labelled with docText, so "Bar" resolving to
    // \Foo\Bar shows as "Bar"; unions, primitives and plurals go through appendTypes.
    if (single != null && !PhpType.isPrimitiveType(single) && !PhpType.isPluralType(single)) {
      tryToAppendLink(buffer, single, docText, DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(), context, true);
    }
    else {
      appendTypes(buffer, types, "|", isGenerationForRenderedDoc, context);
    }
  }

  private static void appendTypes(StringBuilder buffer,
                                  Collection<@NlsSafe String> types,
                                  String delimiter,
                                  boolean isGenerationForRenderedDoc,
                                  PsiElement context) {
    // Each type is followed by the delimiter, and the final delimiter is trimmed after the loop.
    for (String s : types) {
      // An intersection type such as "A&B" is written with "&" between its parts, followed by the
      // delimiter like any other type in the collection.
      if (s.contains("&")) {
        // Recurses with "&" as the delimiter, so ["int", "\A&\B"] renders as int|A&B (links
        // included): the inner call trims its last "&" and the outer call adds "|".
        appendTypes(buffer, StringUtil.split(s, "&"), "&", isGenerationForRenderedDoc, context);
        buffer.append(delimiter);
        continue;
      }

      boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
      // Types starting with "?" are skipped entirely, and no delimiter is added for them.
      if (StringUtil.startsWithChar(s, '?')) {
        continue;
      }

      if (PhpType.isPrimitiveType(s) ||
          PhpType.isResourceOrNumberType(s) ||
          PhpType.isPluralPrimitiveType(s)) {
        // Rendered docs style primitives as doc identifiers, while the quick-doc popup uses the
        // primitive type hint colour.
        TextAttributesKey attributesKey =
          isGenerationForRenderedDoc ? PhpHighlightingData.DOC_IDENTIFIER : PhpHighlightingData.PRIMITIVE_TYPE_HINT;
        PhpDocUtil.appendStyledSpan(doHighlighting, buffer, PhpType.toString(s), attributesKey);
        buffer.append(delimiter);
      }
      else {
        // The resolve check uses the element type of a plural; an unresolved class is printed as
        // plain short-name text instead of a link.
        if (PhpDocUtil.unresolvedLink(PhpType.unpluralize(s), context)) {
          PhpDocUtil.appendStyledSpan(doHighlighting, buffer, PhpLangUtil.toShortName(s), PhpHighlightingData.DOC_IDENTIFIER);
        }
        else {
          appendLink(buffer, s, doHighlighting);
        }
        buffer.append(delimiter);
      }
    }

    // Checks the last character of the whole shared buffer, which also holds any text written
    // before this call.
    int bufferLength = buffer.length();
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
    // @dataProvider, @covers, @depends, @uses and @see all render through getSeeItemsInternal.
    return getSeeItemsInternal(myDocComment, "@dataProvider");
  }

  @Override
  public String getCovers() {
    return getSeeItemsInternal(myDocComment, "@covers");
  }

  @Override
  public String getCoversDefaultClass() {
    if (myDocComment == null) {
      return null;
    }

    final PhpDocTag[] tags = myDocComment.getTagElementsByName("@coversDefaultClass");

    final StringBuilder builder = new StringBuilder();
    // Every entry is followed by "<br>", and the last four characters, which are the final "<br>",
    // are removed when there was at least one tag.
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
   * Renders the block tags with the given name, one per line; null when the element has no doc
   * comment.
   */
  public static String getSeeItemsInternal(PhpDocComment comment, String name) {
    if (comment == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder();

    // Inline forms such as {@see ...} are excluded; only block tags are listed.
    List<PhpDocTag> seeTags = ContainerUtil.filter(comment.getTagElementsByName(name), tag -> !PhpDocTagImpl.isInline(tag));
    for (PhpDocTag seeTag : seeTags) {
      List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, child -> PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocRef));
      if (!types.isEmpty()) {
        for (PsiElement child : types) {
          String text = child.getText();
          if (PhpDocUtil.unresolvedLink(text, seeTag.getContext())) {
            PhpDocUtil.appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(),
                                        buf, text, PhpHighlightingData.DOC_IDENTIFIER);
          }
          else {
            // Links here follow the semantic-highlighting-of-links setting, not the signature
            // highlighting setting used for unresolved names.
            appendLink(buf, text, DocumentationSettings.isSemanticHighlightingOfLinksEnabled());
          }
          buf.append(", ");
        }

        // Drops the trailing ", " and then appends the rest of the tag text with any closing brace
        // trimmed.
        buf.delete(buf.length() - 2, buf.length());
        buf.append(" ").append(StringUtil.trimEnd(seeTag.getTagValue(), '}'));
      }
      else if (seeTag.getReferences().length != 0) {
        // Without phpDocRef children, a tag whose references resolve to a function is rendered as
        // a link to that function.
        appendReference(buf, seeTag);
      }
      else {
        PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
        if (value != null) {
          PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
          if (url != null) {
            String urlText = url.getText();
            buf.append("<a href='").append(urlText).append("'>");
            // The label is the value text after the URL; for a value "U Docs" with URL "U", the
            // label is "Docs", and with no text after the URL the URL itself is the label.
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
    // Removes the "<br>" after the last listed tag.
    if (!seeTags.isEmpty()) {
      buf.delete(buf.length() - 4, buf.length());
    }
    return buf.toString();
  }

  /**
   * Returns null for null or blank input; otherwise an anchor labelled with the short name of the
   * trimmed link.
   */
  private static String generateLink(String link) {
    if (link == null || link.trim().length() == 0) {
      return null;
    }
    link = link.trim();
    return "<a href='" + getLinkUrl(link) + "'>" + PhpLangUtil.toShortName(link) + "</a>";
  }

  /**
   * A link whose label is the given text, or the link's short name when the text is null.
   */
  public static void appendLink(StringBuilder buf, String link, @Nullable String text, boolean doHighlighting) {
    // Null or blank links append nothing; the label text is inserted as given.
    if (link == null || link.trim().isEmpty()) return;
    String label = text != null ? text : PhpLangUtil.toShortName(link.trim());
    PhpDocUtil.appendStyledSpan(doHighlighting, buf, "<a href='" + getLinkUrl(link) + "'>" + label + "</a>", PhpHighlightingData.IDENTIFIER);
  }

  public static void appendLink(StringBuilder buf, String link, @Nullable String text) {
    appendLink(buf, link, text, false);
  }

  public static void appendLink(StringBuilder buf, String link, boolean doHighlighting) {
    appendLink(buf, link, doHighlighting, PhpHighlightingData.IDENTIFIER);
  }

  /**
   * Skips the span when generateLink produced no anchor, so that no empty styled span is appended.
   */
  private static void appendLink(StringBuilder buf, String link, boolean doHighlighting, TextAttributesKey textAttributesKey) {
    String generatedLink = generateLink(link);
    if (generatedLink != null && !generatedLink.isEmpty()) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, generatedLink, textAttributesKey);
    }
  }

  public static void appendAttributeLink(StringBuilder buf, String link, boolean doHighlighting) {
    appendLink(buf, link, doHighlighting, PhpHighlightingData.ATTRIBUTE);
  }

  private static String getLinkUrl(String link) {
    String linkPrefix = "";
    if (!link.startsWith("http://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  public static void appendReference(StringBuilder builder, PhpDocTag tag) {
    // Only references that resolve to a Function are kept, and only the first of them is rendered.
    List<PsiReference> references = ContainerUtil.filter(tag.getReferences(), reference -> reference.resolve() instanceof Function);

    if (references.isEmpty()) {
      return;
    }

    PhpNamedElement element = ObjectUtils.tryCast(references.get(0).resolve(), PhpNamedElement.class);

    if (element != null) {
      // The FQN's "." separator is shown as "::", so "\A\B.run" links as "\A\B::run".
      String fqn = element.getFQN().replace(".", "::");
      appendLink(builder, fqn, DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled());
    }
    else {
      // If the resolved target is not a PhpNamedElement, the reference's canonical text is printed
      // without a link.
      builder.append(references.get(0).getCanonicalText());
    }
  }

  @Override
  public String getGenerics() {
    if (myDocComment == null) {
      return null;
    }

    // The plain, psalm and phpstan spellings are merged; invariant templates come first, then
    // covariant ones.
    List<PhpDocTag> templates = StreamEx.of(
      myDocComment.getTagElementsByName("@template"),
      myDocComment.getTagElementsByName("@psalm-template"),
      myDocComment.getTagElementsByName("@phpstan-template")
      ).flatMap(StreamEx::of).toList();

    List<PhpDocTag> templatesCovariant = StreamEx.of(
      myDocComment.getTagElementsByName("@template-covariant"),
      myDocComment.getTagElementsByName("@psalm-template-covariant"),
      myDocComment.getTagElementsByName("@phpstan-template-covariant")
      ).flatMap(StreamEx::of).toList();

    StringBuilder builder = new StringBuilder();

    StreamEx.of(templates).forEach(t -> getGenericInfo(builder, t, false));
    StreamEx.of(templatesCovariant).forEach(t -> getGenericInfo(builder, t, true));

    // Each entry ends with "<br>", and the last one is trimmed.
    if (builder.length() > 4) {
      builder.setLength(builder.length() - 4);
    }

    return builder.toString();
  }

  /**
   * Appends one template line: its name (with "covariant " prefixed when needed), then its bound
   * type after a non-breaking space, then its description.
   */
  private void getGenericInfo(StringBuilder builder, PhpDocTag t, boolean covariant) {
    // The first PhpPsiElement child is taken as the template name; a tag without one adds nothing,
    // not even a line break.
    PsiElement generic = PhpPsiUtil.getChildOfClass(t, PhpPsiElement.class);
    if (generic == null) {
      return;
    }

    String genericType = generic.getText();

    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    PhpDocUtil.appendStyledSpan(doHighlighting,
                                builder,
                                covariant ? "covariant " + genericType : genericType,
                                PhpHighlightingData.DOC_IDENTIFIER);

    PhpDocType type = (PhpDocType)PhpPsiUtil.getChildByCondition(t, PhpDocType.INSTANCEOF);

    if (type != null) {
      builder.append(HtmlChunk.nbsp());
      appendType(builder, t, myIsGenerationForRenderedDoc);
    }

    PhpFunctionDocSource.appendDescription(builder, t);

    builder.append("<br>");
  }

  @Override
  public String getMixin() {
    if (myDocComment == null) {
      return null;
    }
    final PhpDocTag[] tags = myDocComment.getTagElementsByName("@mixin");

    // Joined with ", "; an element with a doc comment but no @mixin gives an empty string.
    return Arrays.stream(tags).map(t -> PhpDocUtil.getTagInfo(t, myIsGenerationForRenderedDoc)).
                  collect(Collectors.joining(", "));
  }

  @Override
  public String getNamespace() {
    return myElement.getNamespaceName();
  }


  /**
   * Renders a tag type wrapped as code; special types are rendered piece by piece from the doc
   * text, and other types go through the resolved PhpType.
   */
  public static void appendTypeFromDocTag(StringBuilder buffer, PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    // Unpluralized for variadic parameters; this type is used only in the fallback branch.
    PhpType tagType = tag instanceof PhpDocParamTag paramTag && paramTag.isVariadic()
                      ? tag.getType().unpluralize()
                      : tag.getType();
    StringBuilder builder = new StringBuilder();
    Collection<PhpDocType> types = PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance);
    if (PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(null, tag)) {
      for (PhpDocType type : types) {
        // Simple names that need no special handling are resolved and linked; compound, negated,
        // generic or pseudo types are walked token by token.
        if (isSingleType(type) && !isSpecialTypeShouldNotResolve(type)) {
          appendType(builder, type.getType(), type.getContext(), isGenerationForRenderedDoc, type.getText());
        }
        else {
          appendDocType(builder, type, isGenerationForRenderedDoc);
        }

        // Pieces are joined with "|", and the final "|" is cut after the loop.
        builder.append("|");
      }
      if (!builder.isEmpty()) {
        builder.setLength(builder.length() - 1);
      }
    }
    else {
      appendType(builder, tagType, tag.getContext(), isGenerationForRenderedDoc);
    }
    PhpDocUtil.wrapWithCode(buffer, builder.toString());
  }

  /** As below, labelled with the link's short name. */
  public static void tryToAppendLink(StringBuilder buf, String link, boolean doHighlighting, PsiElement context, boolean appendUnresolvedLink) {
    tryToAppendLink(buf, link, PhpLangUtil.toShortName(link), doHighlighting, context, appendUnresolvedLink);
  }

  /**
   * Appends a link labelled with text, or plain styled text when the link does not resolve.
   */
  public static void tryToAppendLink(StringBuilder buf, String link, String text, boolean doHighlighting, PsiElement context,
                                     boolean appendUnresolvedLink) {
    // A link counts as unresolved only if it neither resolves nor resolves with the suppressed
    // inspection taken into account.
    boolean unresolvedLink = PhpDocUtil.unresolvedLink(link, context) && PhpDocUtil.tryResolveSuppressedInspection(link, context) == null;
    // When appendUnresolvedLink is false, an unresolved link appends nothing at all.
    if (unresolvedLink && !appendUnresolvedLink) return;
    if (unresolvedLink) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.DOC_IDENTIFIER);
    }
    else {
      appendLink(buf, link, text, doHighlighting);
    }
  }

  @Override
  public String getReturnDescription() {
    return null;
  }

  @Override
  public String getSince() {
    if (myDocComment == null) {
      return null;
    }
    PsiElement[] sinceTags = myDocComment.getTagElementsByName("@since");
    if (sinceTags.length == 0) {
      return null;
    }
    // Only the first @since tag is used; the same holds for @version below.
    return PhpDocUtil.getTagValue(sinceTags[0]);
  }

  @Override
  public String getUses() {
    return getSeeItemsInternal(myDocComment, "@uses");
  }

  @Override
  public String getLinks() {
    if (myDocComment == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder();

    PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();
    if (linkTags == null) {
      return null;
    }
    for (PhpDocLinkTag linkTag : linkTags) {
      // Skips tags whose text contains "}", so inline link forms are not listed.
      if (linkTag.getText().contains("}")) {
        continue;
      }
      String url = linkTag.getURL();
      String value = linkTag.getTagValue();

      // A tag with no text after its URL is labelled with the URL itself.
      if (StringUtil.isEmpty(value)) {
        value = url;
      }

      // "<br>" is written before every entry except the first, so no trailing separator needs
      // removing.
      if (buf.length() > 0) {
        buf.append("<br>");
      }
      buf.append("<a href='").append(linkTag.getURL()).append("'>").append(value).append("</a>");
    }

    return buf.toString();
  }

  @Override
  public String getSeeItems() {
    return getSeeItemsInternal(myDocComment, "@see");
  }

  @Override
  public String getVersion() {
    if (myDocComment == null) {
      return null;
    }
    PsiElement[] verTags = myDocComment.getTagElementsByName("@version");
    if (verTags.length == 0) {
      return null;
    }
    return PhpDocUtil.getTagValue(verTags[0]);
  }

  public String getParameters() {
    return null;
  }

  public boolean isDeprecated() {
    if (myDocComment == null) return false;
    PsiElement[] deprecatedTags = myDocComment.getTagElementsByName("@deprecated");
    if (deprecatedTags.length > 0) {
      return true;
    }
    return false;
  }

  public String getPackage() {
    return null;
  }

  public String getSubpackage() {
    return null;
  }

  public String getDeclaredIn() {
    return null;
  }

  public String getThrows() {
    return null;
  }

  public String getDeprecationInfo() {
    if (myDocComment == null) return null;
    PhpDocTag[] tags = myDocComment.getTagElementsByName("@deprecated");

    if(tags.length == 0) return "";
    return tags[0].getTagValue();
  }


  /**
   * True for doc types that must be shown as written: negations, advanced callables, generics and
   * pseudo types matched by exact text, such as "non-empty-string" or "positive-int".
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
   * Walks the children of a compound doc type from left to right and styles each token, linking
   * names that can be resolved.
   */
  private static void appendDocType(StringBuilder buffer, PhpDocType type, boolean isGenerationForRenderedDoc) {
    PsiElement child = type.getFirstChild();
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    while (child != null) {
      // An identifier directly followed by an attribute list is linked to the first global type
      // that resolves, and is labelled with the identifier as written.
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
        // Nested compound types are rendered recursively with the same walk.
        appendDocType(buffer, phpDocType, isGenerationForRenderedDoc);
      }
      else if (child instanceof PhpDocType nonSpecialType && !isSpecialTypeShouldNotResolve(nonSpecialType)) {
        appendType(buffer, nonSpecialType.getType(), type.getContext(), isGenerationForRenderedDoc, nonSpecialType.getText());
      }
      else if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocAttributeList)) {
        // Moves into the attribute list and processes its first child next; the walk then ends
        // after the list's last child, so nothing after the list at this level is visited.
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
   * A type counts as single when it has no attribute list and at most one child, for example "Foo"
   * but not "array<int>".
   */
  private static boolean isSingleType(PhpDocType type) {
    final PsiElement attributeList = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    return attributeList == null && type.getChildren().length <= 1;
  }
}
