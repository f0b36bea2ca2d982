/*
 * Turns PHPDoc comment trees into HTML for quick documentation and answers questions about tags,
 * parameter types and inheritance. Description and tag text come from getDescription and
 * getTagValue, which walk sibling elements, pass the buffer to PhpDocCodeUtil for code sections,
 * render inline tags through processInlineTag, and finish with markdown conversion or trimming.
 * extractDefinition and getDefaultValue build highlighted signature HTML, and appendStyledSpan
 * decides whether colours are applied. Tag lookups go through processTagElementsByPredicate and
 * getTagsByName, whose results are cached per comment and rebuilt when the comment changes. Type
 * presentation sorts union members with comparators built from code style and a declaration's
 * order, then joins them with '|'.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.actions.InspectionElement;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.documentation.DocumentationSettings;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.editor.richcopy.HtmlSyntaxInfoUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.PsiTodoSearchHelper;
import com.intellij.psi.search.TodoItem;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.PhpFunctionDocSource;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.intentions.PhpImportClassIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class PhpDocUtil {
  @NlsSafe public static final String API_TAG = "@api";
  @NlsSafe public static final String AUTHOR_TAG = "@author";
  @NlsSafe public static final String CATEGORY_TAG = "@category";
  @NlsSafe public static final String COPYRIGHT_TAG = "@copyright";
  @NlsSafe public static final String DEPRECATED_TAG = "@deprecated";
  @NlsSafe public static final String EXAMPLE_TAG = "@example";
  @NlsSafe public static final String FILESOURCE_TAG = "@filesource";
  @NlsSafe public static final String GLOBAL_TAG = "@global";
  @NlsSafe public static final String IGNORE_TAG = "@ignore";
  @NlsSafe public static final String INTERNAL_TAG = "@internal";
  @NlsSafe public static final String LICENSE_TAG = "@license";
  @NlsSafe public static final String LINK_TAG = "@link";
  @NlsSafe public static final String METHOD_TAG = "@method";
  @NlsSafe public static final String PACKAGE_TAG = "@package";
  @NlsSafe public static final String PARAM_TAG = "@param";
  @NlsSafe public static final String PROPERTY_TAG = "@property";
  @NlsSafe public static final String PROPERTY_READ_TAG = "@property-read";
  @NlsSafe public static final String PROPERTY_WRITE_TAG = "@property-write";
  @NlsSafe public static final String RETURN_TAG = "@return";
  @NlsSafe public static final String SEE_TAG = "@see";
  @NlsSafe public static final String SINCE_TAG = "@since";
  @NlsSafe public static final String REMOVED_TAG = "@removed";
  @NlsSafe public static final String SUBPACKAGE_TAG = "@subpackage";
  @NlsSafe public static final String THROWS_TAG = "@throws";
  @NlsSafe public static final String TODO_TAG = "@todo";
  @NlsSafe public static final String USES_TAG = "@uses";
  @NlsSafe public static final String USED_BY_TAG = "@used-by";
  @NlsSafe public static final String VAR_TAG = "@var";
  @NlsSafe public static final String VERSION_TAG = "@version";

  @NlsSafe public static final String INHERITDOC_TAG = "@inheritDoc";
  @NlsSafe public static final String MIXIN_TAG = "@mixin";

  @NlsSafe public static final String NOINSPECTION = "@noinspection";

  @NlsSafe public static final String TYPE_TAG = "@type";
  @NlsSafe public static final String FINAL_TAG = "@final";

  @NlsSafe public static final String CODE_TAG = "@code";

  public static final String[] ALL_TAGS = new String[]{
    API_TAG,
    AUTHOR_TAG,
    CATEGORY_TAG,
    COPYRIGHT_TAG,
    DEPRECATED_TAG,
    EXAMPLE_TAG,
    FILESOURCE_TAG,
    GLOBAL_TAG,
    IGNORE_TAG,
    INTERNAL_TAG,
    LICENSE_TAG,
    LINK_TAG,
    METHOD_TAG,
    PACKAGE_TAG,
    PARAM_TAG,
    PROPERTY_TAG,
    PROPERTY_READ_TAG,
    PROPERTY_WRITE_TAG,
    RETURN_TAG,
    SEE_TAG,
    SINCE_TAG,
    SUBPACKAGE_TAG,
    THROWS_TAG,
    TODO_TAG,
    USES_TAG,
    USED_BY_TAG,
    VAR_TAG,
    VERSION_TAG,
    INHERITDOC_TAG,
    MIXIN_TAG,
    FINAL_TAG
  };

  /**
   * Filled once from ALL_TAGS by the static initializer, giving isSimpleTag a hash lookup instead
   * of an array scan.
   */
  public static final Set<String> ALL_TAGS_SET = new HashSet<>();

  /**
   * Structural tokens that hasOnlyTagWithName accepts besides whitespace and tags: the opening
   * marker, leading asterisks and the closing marker.
   */
  public static final TokenSet ALLOWED_PHP_DOC_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_COMMENT_START,
                                                                        PhpDocTokenTypes.DOC_LEADING_ASTERISK,
                                                                        PhpDocTokenTypes.DOC_COMMENT_END);

  static {
    // Runs at class load, so the set is complete before any caller can query it.
    Collections.addAll(ALL_TAGS_SET, ALL_TAGS);
  }

  private PhpDocUtil() {
  }

  /**
   * Collects a tag's text: first the tag's own trailing value element, then following siblings
   * until appendDescription refuses one, such as a comment end, a special tag or a non-inline tag.
   * Each loop step passes the buffer to PhpDocCodeUtil, which may write a code section into it and
   * returns the element to resume from; a null return stops the walk. The result is trimmed, so
   * spaces between tag name and value disappear.
   */
  public static String getTagValue(PsiElement tagElement, boolean isRenderedDocGeneration) {
    StringBuilder valueBuf = new StringBuilder();

    PsiElement lastChild = tagElement.getLastChild();
    // Only a value element is taken from inside the tag; a tag whose last child is its name adds
    // nothing at this step.
    if (lastChild != null && PhpPsiUtil.isOfType(lastChild, PhpDocElementTypes.phpDocTagValue)) {
      appendDescription(valueBuf, lastChild, isRenderedDocGeneration);
    }

    PsiElement nextElement = tagElement.getNextSibling();

    while (nextElement != null) {
      nextElement = PhpDocCodeUtil.getNextSiblingAfterCodeSection(nextElement, valueBuf);
      if (nextElement == null || !appendDescription(valueBuf, nextElement, isRenderedDocGeneration)){
        break;
      }
      // Steps past the closing brace of an inline tag so the brace is not copied into the value.
      nextElement = getNextSiblingIgnoringInlineDocTagRBrace(nextElement);
    }

    return valueBuf.toString().trim();
  }

  /**
   * Plain-text variant: inline link targets are not checked for resolvability.
   */
  public static String getTagValue(PsiElement tagElement) {
    return getTagValue(tagElement, false);
  }

  private static PsiElement getNextSiblingIgnoringInlineDocTagRBrace(@Nullable PsiElement element) {
    if (element == null) return null;

    PsiElement nextSibling = element.getNextSibling();

    if (!(element instanceof PhpDocTag)) return nextSibling;

    return PhpDocTagImpl.isInline((PhpDocTag)element) ?
           nextSibling.getNextSibling() :
           nextSibling;
  }

  @NotNull
  public static String getDescription(@Nullable final PhpDocComment docComment) {
    // Same as the two-argument form without checking whether inline links resolve.
    return getDescription(docComment, false);
  }

  @NotNull
  public static String getDescription(@Nullable final PhpDocComment docComment, boolean isRenderedDocGeneration) {
    if (docComment == null) {
      return "";
    }

    StringBuilder descBuf = new StringBuilder();

    StringBuilder todoBuffer = new StringBuilder();
    List<TextRange> todoRanges = getAllToDo(docComment);

    PsiElement child = docComment.getFirstChild();
    while (child != null) {
      child = PhpDocCodeUtil.getNextSiblingAfterCodeSection(child, descBuf);
      if (child == null) {
        break;
      }
      if (!appendTodo(todoRanges, child, todoBuffer) && !appendDescription(descBuf, child, isRenderedDocGeneration)) {
        break;
      }
      child = getNextSiblingIgnoringInlineDocTagRBrace(child);
    }

    if (!todoBuffer.isEmpty()) {
      if (!StringUtil.trim(descBuf.toString()).isEmpty()) {
        descBuf.append("<br>");
      }
      appendStyledSpan(true, descBuf, todoBuffer.toString(), CodeInsightColors.TODO_DEFAULT_ATTRIBUTES);
    }

    return PhpDocMarkdownUtil.markdown2Html(descBuf.toString().trim());
  }

  /**
   * Appends one element's contribution and returns false when the description or value should stop
   * there. Comment ends and special tags stop it; a tag stops it unless a left brace precedes it,
   * marking it inline; URLs become links; a tag value is copied child by child with inline tags
   * rendered; other text is copied except leading asterisks and the opening marker.
   */
  private static boolean appendDescription(StringBuilder buf, PsiElement element, boolean isRenderedDocGeneration) {
    ASTNode childNode = element.getNode();

    if (childNode == null) {
      return false;
    }

    IElementType currType = childNode.getElementType();
    if (currType == PhpDocTokenTypes.DOC_COMMENT_END || currType == PhpDocElementTypes.phpDocSpecialTag) {
      return false;
    }

    if (element instanceof PhpDocTag) {
      PsiElement prevChild = element.getPrevSibling();
      ASTNode prevNode = prevChild != null ? prevChild.getNode() : null;
      // A tag with no previous sibling skips this branch and falls through to the plain-text step
      // at the end, where its text is copied.
      if (prevNode != null) {
        if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {
          return false;
        }
        // The preceding left brace was copied as plain text on the previous step; deleting the
        // last character removes it before the rendered inline tag is appended.
        buf.deleteCharAt(buf.length() - 1);
        buf.append(processInlineTag((PhpDocTag)element, isRenderedDocGeneration));

        return true;
      }
    }
    else if (PhpPsiUtil.isOfType(childNode, PhpDocTokenTypes.DOC_URL)) {
      @NlsSafe String linkValue = childNode.getText();
      buf.append(HtmlChunk.link(linkValue, linkValue));
      return true;
    }
    else if (currType == PhpDocElementTypes.phpDocTagValue) {
      PsiElement valueChild = element.getFirstChild();
      // Walks the value's children: a left brace directly followed by an inline tag is replaced by
      // the rendered tag and its closing brace is skipped, while any other child is copied raw.
      while (valueChild != null) {
        valueChild = PhpDocCodeUtil.getNextSiblingAfterCodeSection(valueChild, buf);
        if (valueChild == null) {
          // A null from the code-section helper means the value ended inside a code section; the
          // value still counts as handled.
          return true;
        }
        PsiElement next = valueChild.getNextSibling();
        if (PhpPsiUtil.isOfType(valueChild, PhpDocTokenTypes.DOC_LBRACE) && next instanceof PhpDocTag && PhpDocTagImpl.isInline((PhpDocTag)next)) {
          buf.append(processInlineTag((PhpDocTag)next, isRenderedDocGeneration));
          valueChild = getNextSiblingIgnoringInlineDocTagRBrace(next);
        }
        else {
          buf.append(valueChild.getNode().getChars());
          valueChild = valueChild.getNextSibling();
        }
      }
      return true;
    }

    if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START) {
      String elementText = element.getText();
      // For whitespace containing a newline, everything after the last newline is cut so the
      // indentation before the next asterisk is not copied. Example: a newline followed by three
      // spaces becomes just the newline.
      if (childNode.getPsi() instanceof PsiWhiteSpace && childNode.textContains('\n')) {
        int lastEolPos = elementText.lastIndexOf('\n');
        if (lastEolPos >= 0) {
          elementText = elementText.substring(0, lastEolPos + 1);
        }
      }
      buf.append(elementText);
    }

    return true;
  }

  /**
   * Splits an inline tag node into its name, reference text and value text, then renders it with
   * appendInlineTag. Each reference is followed by a space and value children are concatenated, so
   * a reference Foo followed by value text gives "Foo " plus that text. A node without a name
   * child is shown as its raw text underlined in red.
   */
  private static String processInlineTag(PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    ASTNode node = tagElement.getNode();
    StringBuilder outBuf = new StringBuilder();
    if (node != null) {
      String tagName = null;
      StringBuilder textBuf = new StringBuilder();
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
          tagName = child.getText();
        }
        else if (child.getElementType() == PhpDocElementTypes.phpDocRef) {
          textBuf.append(child.getText()).append(" ");
        }
        else if (child.getElementType() == PhpDocElementTypes.phpDocTagValue) {
          for (ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
            textBuf.append(valueChild.getText());
          }
        }
      }
      if (tagName != null) {
        appendInlineTag(outBuf, tagName, textBuf.toString(), tagElement, isRenderedDocGeneration);
        return outBuf.toString();
      }
    }
    return markAsError(tagElement.getText());
  }

  private static void appendInlineTag(@NotNull StringBuilder outBuf, @NotNull String tagName, @NotNull @NlsSafe String tagValue,
                                      @NotNull PhpDocTag tag, boolean isRenderedDocGeneration) {
    if (LINK_TAG.equals(tagName) || SEE_TAG.equals(tagName)) {
      // A value made only of spaces splits into no chunks and renders nothing.
      String[] chunks = tagValue.split(" ");
      if (chunks.length > 0) {
        String linkValue = chunks[0].trim();
        // The first space-separated word is the target and the rest, with that word removed once,
        // is the label; Pattern.quote keeps characters such as $ or ( in the target from acting as
        // regex syntax. Example: "Foo::bar the bar method" gives target Foo::bar and label "the
        // bar method"; with no label the target text is shown.
        String linkDesc = tagValue.replaceFirst(Pattern.quote(linkValue), "").trim();
        String target;
        if (linkValue.startsWith("http://") || linkValue.startsWith("https://")) {
          target = linkValue;
        }
        else {
          // Targets are only resolved during rendered-doc generation; an unresolved one, including
          // any while indexes are unavailable, is shown as highlighted identifier text without a
          // link, and the label is dropped.
          if (isRenderedDocGeneration && unresolvedLink(linkValue, tag.getContext())) {
            appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(),
                             outBuf,
                             linkValue,
                             PhpHighlightingData.DOC_IDENTIFIER);
            return;
          }
          else {
            target = "psi_element://" + linkValue;
          }
        }
        outBuf.append(HtmlChunk.link(target, linkDesc.isEmpty() ? linkValue : linkDesc));
      }
    }
    else if (INHERITDOC_TAG.equalsIgnoreCase(tagName)) {
      // The name is matched ignoring case but written back exactly as it appeared.
      outBuf.append(tagName);
    }
    else if (CODE_TAG.equals(tagName)) {
      PhpDocCodeUtil.appendCodeSnippet(tagValue, outBuf, tag.getProject());
    }
  }

  /**
   * Wraps text in a red-underlined span; the text is inserted as it is, without escaping.
   */
  private static String markAsError(String text) {
    return "<u color='red'>" + text + "</u>";
  }

  public static String extractDefinition(final PhpNamedElement psiElement, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();
    PsiElement child = psiElement.getFirstChild();
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();

    // A @method declared in PHPDoc is prefixed with the tag name and a non-breaking space, except
    // when generating rendered docs.
    if (psiElement instanceof PhpDocMethod && !isGenerationForRenderedDoc) {
       appendStyledSpan(doHighlighting, buf, "@method", PhpHighlightingData.DOC_COMMENT);
       buf.append(HtmlChunk.nbsp());
     }

    // When the element has attributes, a doc comment found among its children is skipped in the
    // loop below.
    boolean hasAttribute = psiElement instanceof PhpAttributesOwner && !((PhpAttributesOwner)psiElement).getAttributes().isEmpty();

    while (child != null) {
      final ASTNode node = child.getNode();
      if (node != null) {
        // Stopping at a colon means anything after it, such as a return type, is left out of this
        // output.
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(node.getElementType()) || node.getElementType() == PhpTokenTypes.chLBRACE || node.getElementType() == PhpTokenTypes.opCOLON) {
          break;
        }
      }
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        final String name = psiElement.getName();
        if (psiElement instanceof Function) {
          appendStyledSpan(doHighlighting, buf, name, PhpHighlightingData.FUNCTION);
        }
        else if (psiElement instanceof PhpClass) {
          appendStyledSpan(doHighlighting, buf, name, PhpHighlightingData.CLASS);
        }
      }
      else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        List<ClassReference> elements;
        if (child instanceof ExtendsList) {
          elements = ((ExtendsList)child).getReferenceElements();
        }
        else {
          elements = ((ImplementsList)child).getReferenceElements();
        }
        if (!elements.isEmpty()) {
          appendStyledSpan(doHighlighting, buf, child instanceof ExtendsList ? "extends " : "implements ", PhpHighlightingData.KEYWORD);
          for (final ClassReference element : elements) {
            final String fqn = element.getFQN();
            PhpNamedElementDocSource.appendLink(buf, fqn, doHighlighting);
            buf.append(", ");
          }
          // Removes the trailing ", " left after the last reference; the emptiness check above
          // guarantees at least one was written.
          buf.setLength(buf.length() - 2);
        }
      }
      else if (child instanceof ParameterList) {
        final PsiElement[] parameters = ((ParameterList)child).getParameters();
        // For @method the parameter list is copied token by token, so its parentheses and commas
        // come from the source text.
        if (psiElement instanceof PhpDocMethod) {
          for (PsiElement parameterListChild = child.getFirstChild();
               parameterListChild != null;
               parameterListChild = parameterListChild.getNextSibling()) {
            if (parameterListChild instanceof Parameter) {
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameterListChild, buf, true, isGenerationForRenderedDoc);
            }
            else {
              buf.append(prepareText(parameterListChild.getText()));
            }
          }
        }
        else {
          // For real functions each parameter goes on its own line, indented by the file's
          // code-style indent size, with a comma after all but the last, decided by identity with
          // the last array entry. Example: two parameters with indent 4 give a break, four spaces,
          // the first parameter, a comma, a break, four spaces, the second and a final break.
          if (parameters.length > 0) {
            buf.append("<br>");
            for (PsiElement parameter : parameters) {
              if (parameter instanceof Parameter) {
                buf.append(StringUtil.repeatSymbol(' ', CodeStyle.getIndentSize(psiElement.getContainingFile())));
                PhpFunctionDocSource.appendParameterSignature((Parameter)parameter, buf, false, isGenerationForRenderedDoc);
                if (parameters[parameters.length - 1] != parameter) {
                  appendStyledSpan(doHighlighting, buf, ",", PhpHighlightingData.COMMA);
                  buf.append("<br>");
                }
              }
            }
            buf.append("<br>");
          }
        }
      }
      else if (child instanceof PhpAttributesList) {
        StringBuilder attributes = new StringBuilder();
        appendAttributeListDoc(attributes, (PhpAttributesList)child);

        if (!attributes.isEmpty()) {
          attributes.append("<br>");
          buf.append(attributes);
        }
      }
      else if (child instanceof PsiWhiteSpace && skipWhiteSpace(child)) {
        child = child.getNextSibling();
        continue;
      }
      else {
        if (hasAttribute && child instanceof PhpDocComment) {
          child = child.getNextSibling();
          continue;
        }
        // Source text goes through prepareText so stray '<' characters and script tags do not
        // become markup.
        String text = prepareText(child.getText());
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsKEYWORDS) || child instanceof PhpModifierList) {
          appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.KEYWORD);
        }
        else if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsPARENTHESES)) {
          appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.PARENTHESES);
        }
        else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opSEMICOLON)) {
          buf.append(text);
        }
      }

      child = child.getNextSibling();
    }
    return buf.toString().trim();
  }

  /**
   * True when the whitespace touches a parameter list on either side or follows an attribute list;
   * other whitespace is skipped when finding those neighbours.
   */
  public static boolean skipWhiteSpace(PsiElement child) {
    PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(child, true);

    return next instanceof ParameterList || prev instanceof ParameterList || prev instanceof PhpAttributesList;
  }

  /**
   * Writes attributes as "#[A(args), B] " with internal attributes filtered out; if every
   * attribute is internal nothing is written. An attribute without an FQN is skipped, yet the
   * brackets still appear. Arguments are rendered through getDefaultValue and joined with ", ".
   */
  public static void appendAttributeListDoc(final StringBuilder buf, PhpAttributesList child) {
    Collection<@NotNull PhpAttribute> attributes = ContainerUtil.filter(child.getAttributes(), attribute -> !isInternalAtribute(attribute));

    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    if (!attributes.isEmpty()) {
      appendStyledSpan(doHighlighting, buf, "#[", PhpHighlightingData.ATTRIBUTE);
      // start marks where attribute text begins, so the separator removal below only fires once at
      // least one attribute was written.
      int start = buf.length();
      for (PhpAttribute attribute : attributes) {
        String fqn = attribute.getFQN();
        if (fqn == null) continue;
        PhpNamedElementDocSource.appendAttributeLink(buf, fqn, doHighlighting);
        PsiElement[]parameters = attribute.getParameters();
        if (parameters.length > 0) {
          buf.append("(");
          buf.append(StringUtil.join(parameters, p -> getDefaultValue(p), ", "));
          buf.append(")");
        }
        buf.append(", ");
      }
      // Removes the ", " after the last attribute, if one was written.
      if (buf.length() > start) buf.setLength(buf.length() - 2);
      appendStyledSpan(doHighlighting, buf, "] ", PhpHighlightingData.ATTRIBUTE);
    }
  }

  /**
   * Renders a default-value or argument expression as highlighted HTML, recursing for parentheses,
   * array entries and binary operands. A non-expression element is unwrapped to its first child,
   * so a wrapper renders as the expression inside it; null renders as an empty string. Strings are
   * escaped, numbers, references, arrays and binary expressions get their own handling, and
   * anything else is shown as identifier text.
   */
  public static String getDefaultValue(@Nullable PsiElement element) {
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    StringBuilder buf = new StringBuilder();
    if (element instanceof ParenthesizedExpression parenthesizedExpression) {
      return "(" + getDefaultValue(parenthesizedExpression.extract()) + ")";
    }
    else if (element == null) {
      return "";
    }
    else if (!(element instanceof PhpExpression)) {
      // descend into a non-expression wrapper
      return getDefaultValue(element.getFirstChild());
    }
    else if (element instanceof StringLiteralExpression) {
      // String literals keep their quotes; escaping turns characters such as < and & into entities
      // before colouring.
      appendStyledSpan(doHighlighting, buf, XmlStringUtil.escapeString(element.getText()), PhpHighlightingData.STRING);
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      appendStyledSpan(doHighlighting, buf, element.getText(), PhpHighlightingData.NUMBER);
    }
    else if (element instanceof ArrayCreationExpression arrayCreation) {
      appendArrayCreation(arrayCreation, buf);
    }
    else if (element instanceof PhpReference reference) {
      appendReference(reference, buf, doHighlighting);
    }
    else if (element instanceof BinaryExpression binaryExpression) {
      appendBinaryExpression(binaryExpression, buf);
    }
    else {
      appendStyledSpan(doHighlighting, buf, element.getText(), PhpHighlightingData.IDENTIFIER);
    }

    return buf.toString();
  }

  /**
   * Renders a constant, field or member reference as a link. The qualifier and separator are
   * copied, the name is coloured as a primitive type hint when the whole text names a primitive
   * and as a constant otherwise, and the link targets the full reference text. Text containing
   * both :: and -> is treated as an enum value reference: the name gets no $ and the link targets
   * only the class part.
   */
  private static void appendReference(@NotNull PhpReference reference, @NotNull StringBuilder buf, boolean doHighlighting) {
    String refText = reference.getText();
    boolean enumValueRef = refText.contains("::") && refText.contains("->");
    StringBuilder builder = new StringBuilder();
    String classRefText = "";
    if (reference instanceof MemberReference memberReference) {
      PsiElement classRef = memberReference.getClassReference();
      if (classRef != null) {
        classRefText = classRef.getText();
        builder.append(classRefText);
        builder.append(memberReference.isStatic() ? "::" : "->");
      }
    }
    // A field named bar is shown as $bar unless the enum-value case applies.
    String name = reference instanceof FieldReference && !enumValueRef ? "$" + reference.getName() : reference.getName();
    appendStyledSpan(doHighlighting, builder, name, (PhpType.isPrimitiveType(refText) ? PhpHighlightingData.PRIMITIVE_TYPE_HINT : PhpHighlightingData.CONSTANT));
    PhpNamedElementDocSource.appendLink(buf, enumValueRef ? classRefText : refText, builder.toString(), doHighlighting);
  }

  /**
   * Writes '[' then each direct child as key => value or as a bare value, each followed by ", ",
   * then ']'.
   */
  private static void appendArrayCreation(@NotNull ArrayCreationExpression arrayCreation, @NotNull StringBuilder buf) {
    buf.append("[");
    for (PsiElement child : arrayCreation.getChildren()) {
      if (child instanceof ArrayHashElement hashElement) {
        buf.append(getDefaultValue(hashElement.getKey()));
        buf.append(" => ");
        buf.append(getDefaultValue(hashElement.getValue()));
      }
      else {
        buf.append(getDefaultValue(child));
      }
      buf.append(", ");
    }
    // The buffer comes fresh from getDefaultValue and holds only '[' before the loop, so an empty
    // array has length 1 here and renders as [] untouched, while any entry makes the length at
    // least 3.
    if (buf.length() >= 2) {
      buf.setLength(buf.length() - 2);
    }
    buf.append("]");
  }

  private static void appendBinaryExpression(@NotNull BinaryExpression binaryExpression, @NotNull StringBuilder buf) {
    // Operands recurse through getDefaultValue, so nested expressions and constants inside them
    // are rendered and linked the same way; a missing operator leaves the operands adjacent with
    // no spaces.
    buf.append(getDefaultValue(binaryExpression.getLeftOperand()));
    PsiElement operation = binaryExpression.getOperation();
    if (operation != null) {
      // The operator is escaped, so "<<" shows as "&lt;&lt;".
      buf.append(" ").append(XmlStringUtil.escapeString(operation.getText())).append(" ");
    }
    buf.append(getDefaultValue(binaryExpression.getRightOperand()));
  }

  public static boolean isInternalAtribute(@NotNull PhpAttribute attribute) {
    return isInternalAttributeFQN(attribute.getFQN());
  }

  /**
   * Null is treated as an empty name and so is not internal; the match is a case-sensitive
   * namespace prefix test.
   */
  public static boolean isInternalAttributeFQN(@Nullable String fqn) {
    return StringUtil.startsWith(StringUtil.notNullize(fqn), "\\JetBrains\\PhpStorm\\Internal\\");
  }

  /**
   * Script tags are neutralised, and a blank-line run becomes "<br>". Any "<" not followed by a
   * letter or "/" is escaped, so "a < b" becomes "a &lt; b" while "<b>" is kept.
   */
  public static String prepareText(String text) {
    // The "<br>" inserted by the blank-line step starts with a letter, so the final replacement
    // leaves it intact.
    return text
      .replace("<script", "&lt;script")
      .replace("</script>", "&lt;/script&gt;")
      .replaceAll("\n\\s*\n", "<br>")
      .replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
  }

  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    PsiElement tagName = docTag.getFirstChild();
    if (tagName == null || !PARAM_TAG.equals(tagName.getText())) {
      return null;
    }
    PsiElement nextElement;
    // Example: for "@param int $count" the $count element yields count.
    for (nextElement = tagName; nextElement != null; nextElement = nextElement.getNextSibling()) {
      String paramName = getParamName(nextElement);
      if (paramName != null) {
        return paramName;
      }
    }
    // Fallback for names written without $, as in "@param count", which only counts if the
    // function really has that parameter.
    nextElement = tagName.getNextSibling();
    if (nextElement instanceof PsiWhiteSpace) {
      nextElement = nextElement.getNextSibling();
    }
    if (nextElement != null) {
      String candidateName = nextElement.getText();

      for (final Parameter parameter : function.getParameters()) {
        if (candidateName.equals(parameter.getName())) {
          return candidateName;
        }
      }
    }

    return null;
  }

  /**
   * Strips a leading $, &$ or ...$ and cuts at a ",..." suffix; text starting with none of those
   * prefixes gives null. Examples: "&$ref" gives ref, "$args,..." gives args.
   */
  @Nullable
  private static String getParamName(PsiElement element) {
    String text = element.getText();

    if (StringUtil.startsWithChar(text, '$')) {
      text = text.substring(1);
    }
    else if (text.startsWith("&$")) {
      text = text.substring(2);
    }
    else if (text.startsWith("...$")) {
      text = text.substring(4);
    }
    else {
      return null;
    }

    int unlimitedPos = text.indexOf(",...");
    if (unlimitedPos > 0) {
      text = text.substring(0, unlimitedPos);
    }
    return text;
  }

  public static String @NotNull [] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
    PsiElement tagName = docTag.getFirstChild();
    List<String> typeStrings = new ArrayList<>();
    if (tagName != null && PARAM_TAG.equals(tagName.getText())) {
      String paramName = PhpDocUtil.getParamName(docTag, function);
      PsiElement nextElement = tagName.getNextSibling();
      if (nextElement instanceof PsiWhiteSpace) {
        nextElement = nextElement.getNextSibling();
      }
      if (nextElement != null) {
        String text = nextElement.getText();
        // The name check keeps a name written without $, as in "@param count", from being taken as
        // a type.
        if (!StringUtil.startsWithChar(text, '$') && !text.startsWith("&$")) {
          if (paramName == null || !paramName.equals(text)) {
            // not param name but type
            typeStrings.add(text);
            nextElement = nextElement.getNextSibling();
            boolean typeExpected = false;
            while (nextElement != null) {
              ASTNode node = nextElement.getNode();
              IElementType currType = node.getElementType();
              if (currType == PhpDocTokenTypes.DOC_PIPE) {
                typeExpected = true;
              }
              else if (nextElement instanceof PsiWhiteSpace) {
                // skip whitespace
              }
              else {
                if (!typeExpected) {
                  break;
                }
                typeStrings.add(nextElement.getText());
                typeExpected = false;
              }
              nextElement = nextElement.getNextSibling();
            }
          }
        }
      }
    }
    if (typeStrings.isEmpty()) {
      typeStrings.add("mixed");
    }
    return ArrayUtilRt.toStringArray(typeStrings);
  }

  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    if (docTag instanceof PhpDocParamTag && docTag.textContains('$')) {
      PhpType docType = docTag.getGlobalType();
      if (!docType.isEmpty()) {
        return docType;
      }
    }

    String[] typeStrings = PhpDocUtil.getRawParamTypeStrings(docTag, function);

    PhpType paramType = new PhpType();
    for (String typeString : typeStrings) {
      paramType.add(PhpDocUtil.getTypeString(typeString, function));
    }

    return paramType;
  }

  /**
   * Qualifies a type word: $this, self and static are returned as written; primitive, plural
   * primitive, resource and number type words get a leading backslash if they lack one; anything
   * else is resolved to a namespaced name relative to the given element.
   */
  public static String getTypeString(@NotNull String text, @NotNull PhpPsiElement element) {
    String typeString = text;

    if ("$this".equals(text)) return text;

    if ("self".equals(text)) return text;
    if ("static".equals(text)) return text;
    if (PhpType.isPrimitiveType(typeString)) {
      return StringUtil.startsWithChar(typeString, '\\') ? typeString : "\\" + typeString;
    }

    if (PhpType.isPluralPrimitiveType(typeString)) {
      return StringUtil.startsWithChar(typeString, '\\') ? typeString : "\\" + typeString;
    }

    if (PhpType.isResourceOrNumberType(typeString)) {
      return StringUtil.startsWithChar(typeString, '\\') ? typeString : "\\" + typeString;
    }

    typeString = PhpReferenceImpl.findNamespaceName(typeString, element);

    return typeString;
  }

  @NotNull
  public static String getParamTagValue(PhpDocTag paramTag, Function function) {
    PsiElement childElement = paramTag.getFirstChild();
    if (childElement == null || !PARAM_TAG.equals(childElement.getText())) {
      return "";
    }

    String afterString = getParamName(paramTag, function);
    String prefixedString = afterString != null ? "$" + afterString : null;
    if (afterString == null) {
      // name is not specified
      String[] typeStrings = getRawParamTypeStrings(paramTag, function);
      // getRawParamTypeStrings never returns an empty array, so this index is valid; for "@param
      // int" with no name the marker is int.
      afterString = typeStrings[typeStrings.length - 1];
    }
    StringBuilder result = new StringBuilder();
    boolean isCollecting = false;
    while (childElement != null) {
      String elementText = childElement.getText();
      if (isCollecting) {
        result.append(elementText);
      }
      if (elementText.equals(afterString) || elementText.equals(prefixedString)) {
        isCollecting = true;
      }
      childElement = childElement.getNextSibling();
    }
    return result.toString().trim();
  }

  /**
   * True for a tag at the start of a doc line, after a leading asterisk and optional whitespace,
   * whose name is a standard tag; for an unknown name, also true when nothing follows the name, or
   * when a type, variable, reference, empty value or a value starting with an identifier or plain
   * text follows. An inline tag, preceded by a brace, gives false.
   */
  public static boolean isSimpleTag(PsiElement element) {
    if (!(element instanceof PhpDocTag)) return false;

    PsiElement prev = element.getPrevSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    IElementType prevType = PsiUtilCore.getElementType(prev);
    if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prevType == PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
      PsiElement child = element.getFirstChild();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TAG_NAME)) {
        if (ALL_TAGS_SET.contains(child.getText())) {
          return true;
        }
        child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (child == null) {
          return true;
        }
        IElementType childType = child.getNode().getElementType();
        if (childType == PhpDocElementTypes.phpDocType || childType == PhpDocElementTypes.phpDocVariable || childType == PhpDocElementTypes.phpDocRef) {
          return true;
        }
        if (childType == PhpDocElementTypes.phpDocTagValue) {
          child = child.getFirstChild();
          if (child == null || PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) || PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TEXT)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Walks ancestors up to the enclosing doc comment or file and returns true if any of them is a
   * PHPDoc attribute list; the element itself is not checked.
   */
  public static boolean isInsidePhpDocAttributeList(@NotNull PsiElement element) {
    for (PsiElement parent = element.getParent(); parent != null && !(parent instanceof PsiFile) && !(parent instanceof PhpDocComment);
         parent = parent.getParent()
    ) {
      if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocAttributeList)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isDocVarType(@Nullable String tagName) {
    return VAR_TAG.equals(tagName) || GLOBAL_TAG.equals(tagName) || TYPE_TAG.equals(tagName);
  }

  @NotNull
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope) {
    return getTypePresentation(project, phpType, scope, null);
  }

  /**
   * Globalises the type, orders its members by the null-position setting and then by the
   * declaration's order or alphabetically, and joins them with '|'. Without a scope no code-style
   * settings are read, so names stay fully qualified and null is not moved.
   */
  @NotNull
  public static String getTypePresentation(@NotNull Project project,
                                           @NotNull PhpType phpType,
                                           @Nullable PhpPsiElement scope,
                                           @Nullable PhpTypeDeclaration sortBy) {
    PhpCodeStyleSettings codeStyleSettings = scope == null
                                             ? null
                                             : CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);
    Comparator<String> comparator = PhpDocUtil.docTypesComparator(sortBy, codeStyleSettings);
    return toQualifiedPresentation(phpType.global(project), scope, codeStyleSettings, comparator);
  }

  /**
   * Puts the null-position rule in front of the base order; the base order is the declaration's
   * class-reference order when sortBy is given, otherwise case-insensitive alphabetical.
   */
  public static Comparator<String> docTypesComparator(@Nullable PhpTypeDeclaration sortBy,
                                                      @Nullable PhpCodeStyleSettings codeStyleSettings) {
    Comparator<String> nullOrder = codeStyleSettings == null ? null : nullOrderSettingsComparator(codeStyleSettings);
    Comparator<String> originalOrder = sortBy == null ? String.CASE_INSENSITIVE_ORDER : typeDeclarationComparator(sortBy);
    return nullOrder == null ? originalOrder : nullOrder.thenComparing(originalOrder);
  }

  /**
   * DONT_FORCE yields a comparator that calls every pair equal, leaving the decision to the next
   * comparator. Otherwise \null, matched ignoring case, sorts before the other type for
   * IN_THE_BEGINNING and after it for any other setting. Example: with IN_THE_BEGINNING, \int and
   * \null order as \null, \int.
   */
  private static Comparator<String> nullOrderSettingsComparator(@NotNull PhpCodeStyleSettings settings) {
    if (settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) {
      return (a1, a2) -> 0;
    }
    else {
      return (o1, o2) -> {
        if ("\\null".equalsIgnoreCase(o1)) {
          return settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING ? -1 : 1;
        }
        if ("\\null".equalsIgnoreCase(o2)) {
          return settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING ? 1 : -1;
        }
        return 0;
      };
    }
  }

  /**
   * Orders types by the position of their first resolved type among the declaration's class
   * references. Types not in the declaration sort after those that are, and equal positions, such
   * as two absent types, fall back to case-insensitive order. Example: for a declaration
   * string|int, the string type sorts before the int type although it comes later alphabetically.
   */
  private static Comparator<String> typeDeclarationComparator(@NotNull PhpTypeDeclaration element) {
    List<String> references =
      ContainerUtil.map(element.getClassReferences(),
                        c -> c.getDeclaredType().global(c.getProject()).getTypes().iterator().next());

    return (o1, o2) -> {
      int i1 = references.indexOf(o1);
      int i2 = references.indexOf(o2);
      if (i1 == i2) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
      }

      if (i1 < 0) return 1;
      if (i2 < 0) return -1;
      return Integer.compare(i1, i2);
    };
  }

  /**
   * Uses the declared type if any, else the inferred one, globalised. If globalising leaves only
   * unknown parts while the raw type was not empty, PhpType.MIXED is returned instead of an empty
   * type; an element with no type at all keeps the empty result.
   */
  @NotNull
  public static PhpType getReturnType(@NotNull Function function) {
    PhpType type = getDeclaredOrInferredType(function);
    PhpType globalInferredType = type.global(function.getProject());
    return globalInferredType.filterUnknown().isEmpty() && !type.isEmpty() ? PhpType.MIXED : globalInferredType;
  }

  /**
   * Starts from the declared or inferred global type; when the default value is a constant whose
   * type shares nothing with it, that type is added. Example: a parameter declared int with
   * default null becomes int|null.
   */
  public static PhpType getParameterType(@NotNull Parameter parameter) {
    PhpType declaredOrInferredType = getDeclaredOrInferredType(parameter).global(parameter.getProject());
    ConstantReference defaultValue = ObjectUtils.tryCast(parameter.getDefaultValue(), ConstantReference.class);
    if (defaultValue != null && !PhpType.intersects(defaultValue.getType(), declaredOrInferredType)) {
      return PhpType.or(declaredOrInferredType, defaultValue.getType());
    }
    return declaredOrInferredType;
  }

  private static PhpType getDeclaredOrInferredType(@NotNull PhpTypedElement e) {
    PhpType declaredType = e.getDeclaredType();
    if (!declaredType.isEmpty()) return declaredType;
    return e.getInferredType();
  }

  @NotNull
  public static List<PhpDocTag> collectTagsConsideringInheritance(final @NotNull Function function, final @NotNull String tagName) {
    List<PhpDocTag> tags = new SmartList<>();
    if (processFunction(function, tagName, tags) && function instanceof Method) {
      PhpClassHierarchyUtils.processSuperMethods((Method)function,
                                                 (classMember, subClass, baseClass) -> processFunction(classMember, tagName, tags));
    }
    return tags;
  }

  /**
   * PhpDocMethod entries contribute no tags and do not stop the walk.
   */
  private static boolean processFunction(@NotNull Function function, @NotNull String name, @NotNull List<PhpDocTag> tags) {
    if (!(function instanceof PhpDocMethod)) {
      PhpDocComment comment = function.getDocComment();
      if (comment != null) {
        tags.addAll(Arrays.asList(comment.getTagElementsByName(name)));
        if (!comment.hasInheritDocTag()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Cached on the comment and recomputed when it changes; the rule itself is in
   * hasOnlyTagWithName.
   */
  public static boolean hasOnlyNoInspectionTag(final @NotNull PhpDocComment comment) {
    return CachedValuesManager.getCachedValue(comment, () -> {
      return CachedValueProvider.Result.createSingleDependency(hasOnlyTagWithName(comment, NOINSPECTION), comment);
    });
  }

  public static TodoItem[] getToDoItems(@NotNull Project project, @NotNull PsiFile file) {
    return CachedValuesManager.getCachedValue(file, () -> {
        TodoItem[] todoItems = PsiTodoSearchHelper.getInstance(project).findTodoItemsLight(file);
        return CachedValueProvider.Result.createSingleDependency(todoItems, file);
      }
    );
  }

  public static boolean hasOnlyTagWithName(@NotNull PhpDocComment comment, String tagName) {
    List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);

    if (tags.size() != 1) return false;
    PhpDocTag tag = ContainerUtil.getFirstItem(tags);

    if (tag == null || !tagName.equalsIgnoreCase(tag.getName())) {
      return false;
    }

    PsiElement child = comment.getFirstChild();
    while (child != null) {
      if (!(child instanceof PsiWhiteSpace) && !(child instanceof PhpDocTag) && !PhpPsiUtil.isOfType(child, ALLOWED_PHP_DOC_TOKENS)) {
        return false;
      }

      child = child.getNextSibling();
    }

    return true;
  }

  /**
   * Joins the type set with '|', skipping members starting with '?'. Intersection members are
   * wrapped in parentheses only when the set has more than one member, as in (A&B)|null. With a
   * scope and short names allowed by code style, each fully qualified name is shortened relative
   * to the scope; codeStyleSettings must be non-null whenever scope is, which getTypePresentation
   * ensures.
   */
  @NotNull
  private static String toQualifiedPresentation(@NotNull PhpType phpType,
                                                @Nullable PhpPsiElement scope,
                                                PhpCodeStyleSettings codeStyleSettings,
                                                @Nullable Comparator<String> comparator) {
    Set<String> types = phpType.getTypesSorted();
    if (comparator != null) {
      Set<String> sortedTypes = new TreeSet<>(comparator);
      sortedTypes.addAll(types);
      types = sortedTypes;
    }
    StringBuilder typeBuilder = new StringBuilder();
    // flag records that the first member was written, so separators go only between members.
    boolean flag = false;
    for (String type : types) {
      if (!type.startsWith("?")) {
        if (!flag) {
          flag = true;
        }
        else {
          typeBuilder.append("|");
        }
        String normalizedType = PhpType.toString(type);
        boolean shouldWrap = PhpType.isIntersectionType(type) && types.size() > 1;
        if (scope != null && !codeStyleSettings.PHPDOC_USE_FQCN && PhpLangUtil.isFqn(normalizedType)) {
          typeBuilder.append(wrapGroupingTypes(PhpCodeInsightUtil.createQualifiedName(scope, normalizedType, true, true), shouldWrap));
        }
        else {
          typeBuilder.append(wrapGroupingTypes(normalizedType, shouldWrap));
        }
      }
    }
    return typeBuilder.toString();
  }

  private static String wrapGroupingTypes(String normalizedType, boolean shouldWrap) {
    if (shouldWrap) {
      normalizedType = "(" + normalizedType + ")";
    }
    return normalizedType;
  }

  public static boolean hasDocTagWithName(@NotNull PhpDocComment docComment, @NotNull String tagName) {
    // Uses the cached by-name map, so the name must match exactly as the tag reports it, including
    // the @ and the case.
    return !getTagsByName(docComment).get(tagName).isEmpty();
  }

  /**
   * If any requested name is null, every tag of the comment goes to the consumer. Otherwise tags
   * are grouped by the requested names in the order given; a name listed twice sends its tags
   * twice.
   */
  public static void processTagElementsByNames(@NotNull PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer, String... tagNames) {
    MultiMap<String, PhpDocTag> tagsByName = getTagsByName(comment);

    Stream<PhpDocTag> tagsToProcess;
    if (ContainerUtil.exists(tagNames, t -> t == null)) {
      tagsToProcess = tagsByName.values().stream();
    } else {
      tagsToProcess = Arrays.stream(tagNames).flatMap(t -> tagsByName.get(t).stream());
    }

    tagsToProcess.forEach(consumer);
  }

  /**
   * Groups all tags by name once per comment version; the map is cached and rebuilt when the
   * comment changes.
   */
  private static MultiMap<String, PhpDocTag> getTagsByName(@NotNull PhpDocComment comment) {
    return CachedValuesManager.getCachedValue(comment, () -> {
      MultiMap<String, PhpDocTag> res = MultiMap.create();

      processTagElementsByPredicate(comment,
                                    t -> res.putValue(t.getName(), t),
                                    t -> true);

      return CachedValueProvider.Result.createSingleDependency(res, comment);
    });
  }

  /**
   * Uses the stub tree when the comment has one loaded, so tags can be listed without parsing;
   * otherwise the direct tag children of the tree are used. Each list is cached on the comment,
   * and cancellation is checked before each tag is tested.
   */
  public static void processTagElementsByPredicate(@NotNull PhpDocComment comment,
                                                   @NotNull Consumer<? super PhpDocTag> consumer,
                                                   @NotNull Predicate<? super PhpDocTag> predicate) {
    PhpDocCommentStub stub = comment instanceof PhpDocCommentImpl ? ((PhpDocCommentImpl)comment).getGreenStub() : null;
    final List<PhpDocTag> value = stub != null
                                  ? CachedValuesManager.getCachedValue(comment, () -> {
                                    return CachedValueProvider.Result.createSingleDependency(
                                      getDocTagsFromStubs(((PhpDocCommentImpl)comment).getGreenStub()), comment);
                                  })
                                  : CachedValuesManager.getCachedValue(comment, () -> {
                                    return CachedValueProvider.Result.createSingleDependency(getDocTagsFromAST(comment), comment);
                                  });

    for (PhpDocTag tag : value) {
      ProgressManager.checkCanceled();
      if (predicate.test(tag)) {
        consumer.accept(tag);
      }
    }
  }

  /**
   * A null stub gives an empty list; only direct child stubs of tag type are included, each turned
   * into its PSI element.
   */
  private static List<PhpDocTag> getDocTagsFromStubs(@Nullable PhpDocCommentStub stub) {
    List<PhpDocTag> res = new ArrayList<>();
    if (stub != null) {
      for (StubElement child : stub.getChildrenStubs()) {
        if (child instanceof PhpDocTagStub) {
          res.add(((PhpDocTagStub)child).getPsi());
        }
      }
    }
    return res;
  }

  /**
   * Only direct children are taken, so tags nested inside other elements are not listed.
   */
  private static List<PhpDocTag> getDocTagsFromAST(PhpDocComment comment) {
    List<PhpDocTag> res = new ArrayList<>();
    for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocTag) {
        res.add((PhpDocTag)child);
      }
    }
    return res;
  }

  /**
   * @deprecated use {@link #processTagElementsByNames(PhpDocComment, Consumer, String...)}
   */
  @Deprecated
  public static boolean processTagElementsByName(@NotNull PhpDocComment comment, @Nullable String tagName, @NotNull Processor<? super PhpDocTag> processor) {
    // Returns true whatever the processor returns; its result does not stop the iteration.
    consumeTagElementsByName(comment, tagName, processor::process);
    return true;
  }

  public static void consumeTagElementsByName(@NotNull PhpDocComment comment, @Nullable String tagName, @NotNull Consumer<? super PhpDocTag> processor) {
    // A null tagName means every tag of the comment, as processTagElementsByNames treats null.
    processTagElementsByNames(comment, processor, tagName);
  }

  @NotNull
  public static Collection<TextRange> getRangesToHighlight(@NotNull PhpDocComment comment) {
    // Ranges of the first and last children, normally the opening and closing markers, relative to
    // the comment; being a set, a one-child comment yields one range.
    return ContainerUtil.newHashSet(comment.getFirstChild().getTextRangeInParent(), comment.getLastChild().getTextRangeInParent());
  }

  /**
   * Shortens PHPDoc type names under the element, the element included, by adding use imports.
   * Nothing happens without a scope that can take a use statement or when code style asks for
   * fully qualified names in PHPDoc. Each named doc type with a name identifier is imported if
   * needed and, when importIfNeeded returns true, replaced by its short name.
   */
  public static void replaceFqnsWithImports(@NotNull final PsiElement element) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (null == scope) return;
    PhpCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);
    if (codeStyleSettings.PHPDOC_USE_FQCN) return;

    Collection<PhpDocType> docTypes = PsiTreeUtil.findChildrenOfAnyType(element, false, PhpDocType.class);
    for (PhpDocType docType: docTypes) {
      if (StringUtil.isEmpty(docType.getName()) || ((PhpDocTypeImpl)docType).getNameIdentifier() == null) {
        continue;
      }
      String fqn = docType.getFQN();
      if (PhpCodeEditUtil.importIfNeeded(docType, fqn, scope)) {
        PhpImportClassIntention.replaceClassReference(docType, PhpLangUtil.toShortName(fqn));
      }
    }
  }

  /**
   * Renders a tag as its type, if any, followed by a non-breaking space and its value text from
   * getTagValue passed through prepareText.
   */
  public static String getTagInfo(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();

    final PhpType type = tag.getType();
    if (!type.isEmpty()) {
      PhpNamedElementDocSource.appendTypeFromDocTag(buf, tag, isGenerationForRenderedDoc);
      buf.append(HtmlChunk.nbsp());
    }

    final String tagValue = PhpDocUtil.getTagValue(tag, isGenerationForRenderedDoc);
    buf.append(PhpDocUtil.prepareText(tagValue));

    return buf.toString();
  }

  /**
   * Wraps the whole buffer in code tags unless it holds only whitespace.
   */
  public static void wrapWithCode(final StringBuilder buffer) {
    if (!buffer.toString().trim().isEmpty()) {
      buffer.insert(0, "<code>");
      buffer.append("</code>");
    }
  }

  /**
   * Appends the content inside code tags; empty content adds nothing, while whitespace-only
   * content is still wrapped.
   */
  public static void wrapWithCode(final StringBuilder buffer, final String content) {
    if (!content.isEmpty()) {
      buffer.append("<code>");
      buffer.append(content);
      buffer.append("</code>");
    }
  }

  @Nls
  public static String wrapWithCode(@Nls final String content) {
    @Nls StringBuilder buffer = new StringBuilder();
    wrapWithCode(buffer, content);
    return buffer.toString();
  }

  /**
   * With highlighting on, the text becomes a span coloured from the global scheme at the
   * documentation saturation; otherwise it is appended bare. The contents are not escaped here, so
   * callers such as getDefaultValue escape first where needed.
   */
  public static void appendStyledSpan(boolean doHighlighting, final StringBuilder buffer, final String contents, final TextAttributesKey textAttributesKey) {
    if (doHighlighting) {
      HtmlSyntaxInfoUtil.appendStyledSpan(buffer, getAttributes(textAttributesKey), contents, DocumentationSettings.getHighlightingSaturation(false));
    }
    else {
      buffer.append(contents);
    }
  }

  public static TextAttributes getAttributes(TextAttributesKey textAttributesKey) {
    return EditorColorsManager.getInstance().getGlobalScheme().getAttributes(textAttributesKey);
  }

  /**
   * Unresolved when either input is null, when indexes are not ready, or when the resolver finds
   * no target; appendInlineTag then renders plain identifier text instead of a link.
   */
  public static boolean unresolvedLink(@Nullable String linkValue, @Nullable PsiElement context) {
    return linkValue == null ||
           context == null ||
           DumbService.getInstance(context.getProject()).isDumb() ||
           PhpDocLinkResolver.resolve(linkValue, context).isEmpty();
  }

  public static PhpDocTag getFinalDocTag(final PhpNamedElement element) {
    PhpDocComment docComment = element.getDocComment();
    PhpDocTag tag = null;

    if (docComment == null) {
      return null;
    }
    tag = ArrayUtil.getFirstElement(docComment.getTagElementsByName(FINAL_TAG));

    if (tag == null) {
      tag = getFinalTagFromSuperComments(element);
    }
    return tag;
  }

  @Nullable
  private static PhpDocTag getFinalTagFromSuperComments(final PhpNamedElement element) {
    final Ref<PhpDocTag> finalTag = new Ref<>(null);

    element.processDocs(docComment -> {
      if (docComment == null){
        return false;
      }
      final PhpDocTag tag = ArrayUtil.getFirstElement(docComment.getTagElementsByName(FINAL_TAG));
      if (tag == null) {
        return docComment.hasInheritDocTag();
      }
      finalTag.set(tag);
      return false;
    });

    return finalTag.get();
  }

  /**
   * Looks the short name up in the project's current inspection profile; an empty name or an
   * unknown tool gives null.
   */
  @Nullable
  public static InspectionElement tryResolveSuppressedInspection(final String shortName, final PsiElement context) {
    if (StringUtil.isEmpty(shortName)) {
      return null;
    }

    final Project project = context.getProject();
    final InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    final InspectionToolWrapper<?, ?> toolWrapper = profile.getInspectionTool(shortName, project);
    if (toolWrapper == null) {
      return null;
    }

    return new InspectionElement(toolWrapper, PsiManager.getInstance(project));
  }

  /**
   * Ranges are file offsets, matching the element ranges that appendTodo compares them with.
   */
  private static List<TextRange> getAllToDo(@NotNull PhpDocComment docComment) {
    final PsiFile file = docComment.getContainingFile();
    return Arrays.stream(getToDoItems(docComment.getProject(), file)).map(item -> item.getTextRange()).toList();
  }

  private static boolean appendTodo(List<TextRange> todo, PsiElement element, StringBuilder buffer) {
    if (ContainerUtil.exists(todo, r -> r.intersects(element.getTextRange()))) {
      buffer.append(getString(element));
      if (ContainerUtil.exists(todo, r -> r.getEndOffset() == element.getTextRange().getEndOffset())) {
        buffer.append("<br>");
      }
      return true;
    }
    else {
      return false;
    }
  }

  @NotNull
  private static String getString(@NotNull PsiElement element) {
    String text = element.getText();
    if (text.toLowerCase(Locale.ROOT).equals("todo") || text.toLowerCase(Locale.ROOT).equals("fixme")) {
      text = text.toUpperCase(Locale.ROOT) + ": ";
    }

    if (element instanceof PhpDocTag phpdocTag) {
      String tagName = phpdocTag.getName().toLowerCase(Locale.ROOT);
      PsiElement lastChild = phpdocTag.getLastChild();
      if (lastChild != null) {
        if (tagName.equals("@todo")) {
          text = "TODO: " + lastChild.getText();
        }
        else if (tagName.equals("@fixme")) {
          text = "FIXME: " + lastChild.getText();
        }
      }
    }
    return text;
  }

  
  public static boolean hasDocCommentWithPHPDocTags(@NotNull PhpNamedElement phpNamedElement) {
    final PhpDocComment phpDocComment = phpNamedElement.getDocComment();
    if (phpDocComment == null) {
      return false;
    }
    return hasPHPDocTags(phpDocComment);
  }

  
  private static boolean hasPHPDocTags(@NotNull PhpDocComment phpDocComment) {
    if (phpDocComment.getReturnTag() != null) {
      return true;
    }
    if (phpDocComment.getParamTags().size()>0) {
      return true;
    }
    return false;
  }
}
