/*
 * Builds HTML for PHPDoc quick documentation and answers structural questions about PHPDoc tags.
 * Description and tag-value text come from walking sibling PSI elements: appendDescription decides
 * for each element whether to stop, render an inline {@tag}, link a URL or copy the text, and the
 * result passes through markdown conversion or prepareText. Signatures come from
 * extractDefinition, which walks a named element's children up to its body and styles each piece
 * through appendStyledSpan; that method reads the global color scheme only when highlighting is
 * on. Tag lookups use per-comment cached lists and a cached name-to-tags MultiMap, each rebuilt
 * when the comment changes. The type helpers join a PhpType's members with "|", ordered by the
 * null-position code style setting and then by declaration order or name.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.lang.documentation.DocumentationSettings;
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
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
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
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocUtil {

  /**
   * Each name keeps its leading "@" because callers compare these constants with the raw text of
   * DOC_TAG_NAME tokens, for example getParamName and the ALL_TAGS_SET lookup in isSimpleTag.
   */
  @NlsSafe
  public static final String API_TAG = "@api";
  @NlsSafe
  public static final String AUTHOR_TAG = "@author";
  @NlsSafe
  public static final String CATEGORY_TAG = "@category";
  @NlsSafe
  public static final String COPYRIGHT_TAG = "@copyright";
  @NlsSafe
  public static final String DEPRECATED_TAG = "@deprecated";
  @NlsSafe
  public static final String EXAMPLE_TAG = "@example";
  @NlsSafe
  public static final String FILESOURCE_TAG = "@filesource";
  @NlsSafe
  public static final String GLOBAL_TAG = "@global";
  @NlsSafe
  public static final String IGNORE_TAG = "@ignore";
  @NlsSafe
  public static final String INTERNAL_TAG = "@internal";
  @NlsSafe
  public static final String LICENSE_TAG = "@license";
  @NlsSafe
  public static final String LINK_TAG = "@link";
  @NlsSafe
  public static final String METHOD_TAG = "@method";
  @NlsSafe
  public static final String PACKAGE_TAG = "@package";
  @NlsSafe
  public static final String PARAM_TAG = "@param";
  @NlsSafe
  public static final String PROPERTY_TAG = "@property";
  @NlsSafe
  public static final String PROPERTY_READ_TAG = "@property-read";
  @NlsSafe
  public static final String PROPERTY_WRITE_TAG = "@property-write";
  @NlsSafe
  public static final String RETURN_TAG = "@return";
  @NlsSafe
  public static final String SEE_TAG = "@see";
  @NlsSafe
  public static final String SINCE_TAG = "@since";
  @NlsSafe
  public static final String REMOVED_TAG = "@removed";
  @NlsSafe
  public static final String SUBPACKAGE_TAG = "@subpackage";
  @NlsSafe
  public static final String THROWS_TAG = "@throws";
  @NlsSafe
  public static final String TODO_TAG = "@todo";
  @NlsSafe
  public static final String USES_TAG = "@uses";
  @NlsSafe
  public static final String USED_BY_TAG = "@used-by";
  @NlsSafe
  public static final String VAR_TAG = "@var";
  @NlsSafe
  public static final String VERSION_TAG = "@version";
  @NlsSafe
  public static final String INHERITDOC_TAG = "@inheritDoc";
  @NlsSafe
  public static final String MIXIN_TAG = "@mixin";

  @NlsSafe
  public static final String NOINSPECTION = "@noinspection";
  @NlsSafe
  public static final String TYPE_TAG = "@type";
  @NlsSafe
  public static final String FINAL_TAG = "@final";
  @NlsSafe
  public static final String CODE_TAG = "@code";

  public static final String[] ALL_TAGS = {
    API_TAG, AUTHOR_TAG, CATEGORY_TAG, COPYRIGHT_TAG, DEPRECATED_TAG, EXAMPLE_TAG, FILESOURCE_TAG, GLOBAL_TAG, IGNORE_TAG, INTERNAL_TAG,
    LICENSE_TAG, LINK_TAG, METHOD_TAG, PACKAGE_TAG, PARAM_TAG, PROPERTY_TAG, PROPERTY_READ_TAG, PROPERTY_WRITE_TAG, RETURN_TAG, SEE_TAG,
    SINCE_TAG, SUBPACKAGE_TAG, THROWS_TAG, TODO_TAG, USES_TAG, USED_BY_TAG, VAR_TAG, VERSION_TAG, INHERITDOC_TAG, MIXIN_TAG, FINAL_TAG,
  };

  public static final Set<String> ALL_TAGS_SET = new HashSet<>();

  /**
   * Tokens besides whitespace and tags that hasOnlyTagWithName lets a comment contain: the opening
   * token, the leading asterisks and the closing token.
   */
  public static final TokenSet ALLOWED_PHP_DOC_TOKENS =
    TokenSet.create(PhpDocTokenTypes.DOC_COMMENT_START, PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpDocTokenTypes.DOC_COMMENT_END);

  static {
    // Static field initializers run in textual order, so ALL_TAGS is already assigned when this
    // block copies it into the set.
    Collections.addAll(ALL_TAGS_SET, ALL_TAGS);
  }

  private PhpDocUtil() {
  }

  /**
   * Retrieves a value of specified "tag" element.
   * <p>
   * A tag value is a text after the tag name to the end of the line.
   *
   * @return a tag value
   */
  public static String getTagValue(PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    // The tag's own value node, when present, is its last child; text that follows the tag as
    // siblings is then appended too, until appendDescription reports the comment end, a special
    // tag or the next block tag.
    final StringBuilder valueBuf = new StringBuilder();
    PsiElement lastChild = tagElement.getLastChild();
    if (lastChild != null && PhpPsiUtil.isOfType(lastChild, PhpDocElementTypes.phpDocTagValue)) {
      appendDescription(valueBuf, lastChild, isRenderedDocGeneration);
    }
    // Empty loop body: appendDescription does the work and its boolean result is the loop
    // condition, while the step skips the closing brace after an inline tag.
    for (PsiElement nextElement = tagElement.getNextSibling();
         nextElement != null && appendDescription(valueBuf, nextElement, isRenderedDocGeneration);
         nextElement = getNextSiblingIgnoringInlineDocTagRBrace(nextElement)) {
    }
    // Trimming removes the line break that appendDescription keeps from the whitespace before the
    // next line.
    return valueBuf.toString().trim();
  }

  public static String getTagValue(PhpDocTag tagElement) {
    return getTagValue(tagElement, false);
  }

  /**
   * After an inline tag the next sibling is its closing brace token; this step jumps over it so
   * the brace is not copied as text. Other elements just advance to their next sibling, and null
   * stays null.
   */
  private static PsiElement getNextSiblingIgnoringInlineDocTagRBrace(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement nextSibling = element.getNextSibling();
    if (!(element instanceof PhpDocTag)) return nextSibling;
    return PhpDocTagImpl.isInline((PhpDocTag)element) ? nextSibling.getNextSibling() : nextSibling;
  }

  @NotNull
  public static String getDescription(@Nullable PhpDocComment docComment) {
    return getDescription(docComment, false);
  }

  @NotNull
  public static String getDescription(@Nullable PhpDocComment docComment, boolean isRenderedDocGeneration) {
    // A missing comment yields an empty string and skips markdown conversion.
    if (docComment == null) {
      return "";
    }

    StringBuilder descBuf = new StringBuilder();
    // Starts at the opening token, which appendDescription drops, and stops at the first block
    // tag, so the description is only the free text before the tags section.
    for (PsiElement child = docComment.getFirstChild();
         child != null && appendDescription(descBuf, child, isRenderedDocGeneration);
         child = getNextSiblingIgnoringInlineDocTagRBrace(child)) {
    }
    @NlsSafe String s = descBuf.toString().trim();
    // Markdown is converted after trimming, so leading and trailing blank lines never become empty
    // paragraphs.
    return PhpDocMarkdownUtil.markdown2Html(s);
  }

  /**
   * Appends the HTML for one element and returns whether the caller should keep walking siblings.
   * It returns false for a node-less element, the comment end, a special tag or a block tag. A tag
   * with no previous sibling, or whose previous sibling has no node, falls through to the
   * plain-text branch and is copied verbatim.
   */
  private static boolean appendDescription(StringBuilder buf, PsiElement element, boolean isRenderedDocGeneration) {
    ASTNode childNode = element.getNode();
    if (childNode == null) return false;
    final IElementType currType = childNode.getElementType();
    if (currType == PhpDocTokenTypes.DOC_COMMENT_END || currType == PhpDocElementTypes.phpDocSpecialTag) {
      return false;
    }
    else if (element instanceof PhpDocTag) {
      final PsiElement prevChild = element.getPrevSibling();
      if (prevChild != null) {
        final ASTNode prevNode = prevChild.getNode();
        if (prevNode != null) {
          // A tag not directly preceded by "{" is a block tag such as "@param", which ends the
          // free text.
          if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) return false;
          // The "{" was already copied as plain text on the previous step, so it is removed before
          // the rendered tag is inserted. For example, "see {" plus {@link Foo} becomes "see "
          // followed by the link.
          buf.deleteCharAt(buf.length() - 1);
          buf.append(processInlineTag((PhpDocTag)element, isRenderedDocGeneration));
          return true;
        }
      }
    }
    else if (PhpPsiUtil.isOfType(childNode, PhpDocTokenTypes.DOC_URL)) {
      @NlsSafe String linkValue = childNode.getText();
      // A bare URL becomes an anchor whose visible text is the URL itself.
      buf.append(HtmlChunk.link(linkValue, linkValue));
      return true;
    }
    else if (currType == PhpDocElementTypes.phpDocTagValue) {
      // Copies the value's children one by one, except that a "{" followed by an inline tag is
      // replaced by the rendered tag. Here the brace is never appended, and the tag's closing
      // brace is skipped through getNextSiblingIgnoringInlineDocTagRBrace.
      PsiElement valueChild = element.getFirstChild();
      while (valueChild != null) {
        PsiElement next = valueChild.getNextSibling();
        if (PhpPsiUtil.isOfType(valueChild, PhpDocTokenTypes.DOC_LBRACE) &&
            next instanceof PhpDocTag && PhpDocTagImpl.isInline((PhpDocTag)next)) {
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
    // Leading asterisks and the comment's opening token are dropped; every other element is copied
    // as raw text.
    if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START) {
      String elementText = element.getText();
      // Whitespace that spans lines is cut after its last newline, so the line break survives but
      // the indentation before the next "*" does not. For example, "\n   " becomes "\n".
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

  private static String processInlineTag(PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    final ASTNode node = tagElement.getNode();

    StringBuilder outBuf = new StringBuilder();

    if (node != null) {
      final String tagName;
      {
        String tagName1 = null;
        StringBuilder textBuf = new StringBuilder();
        for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
          if (child.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
            // If several name tokens appear, the last one wins.
            tagName1 = child.getText();
          }
          else if (child.getElementType() == PhpDocElementTypes.phpDocRef) {
            textBuf.append(child.getText());
            // Each reference is followed by a space so that appendInlineTag can split the target
            // from the description on spaces.
            textBuf.append(" ");
          }
          else if (child.getElementType() == PhpDocElementTypes.phpDocTagValue) {
            for (ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
              textBuf.append(valueChild.getText());
            }
          }
        }
        tagName = tagName1;
        if (tagName != null) {
          appendInlineTag(outBuf, tagName, textBuf.toString(), tagElement, isRenderedDocGeneration);
          return outBuf.toString();
        }
      }
    }

    return markAsError(tagElement.getText());
  }

  private static void appendInlineTag(@NotNull StringBuilder outBuf,
                                      @NotNull String tagName,
                                      @NotNull @NlsSafe String tagValue,
                                      @NotNull PhpDocTag tag,
                                      boolean isRenderedDocGeneration) {
    if (LINK_TAG.equals(tagName) || SEE_TAG.equals(tagName)) {
      // String.split drops trailing empty strings, so a value made only of spaces yields no chunks
      // and nothing is appended.
      final String[] chunks = tagValue.split(" ");
      if (chunks.length > 0) {
        final String linkValue = chunks[0].trim();
        // Removes every occurrence of the target from the value, not just the first. For example,
        // "Foo::bar() the bar method" gives the target "Foo::bar()" and the description "the bar
        // method".
        final String linkDesc = tagValue.replace(linkValue, "").trim();
        final String target;
        if (!linkValue.startsWith("http://") && !linkValue.startsWith("https://")) {
          // In rendered docs, a non-URL target that cannot be resolved, or that has no context or
          // arrives during indexing, is shown as styled identifier text rather than a link.
          if (isRenderedDocGeneration && unresolvedLink(linkValue, tag.getContext())) {
            appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(), outBuf, linkValue,
                             PhpHighlightingData.DOC_IDENTIFIER);
            return;
          }
          target = "psi_element://" + linkValue;
        }
        else {
          target = linkValue;
        }
        // With no description text, the link shows the target itself.
        outBuf.append(HtmlChunk.link(target, linkDesc.isEmpty() ? linkValue : linkDesc));
      }
    }
    else if (INHERITDOC_TAG.equalsIgnoreCase(tagName)) {
      // The name is echoed as written, so "@inheritdoc" keeps its lowercase spelling.
      outBuf.append(tagName);
    }
    else if (CODE_TAG.equals(tagName)) {
      // HtmlChunk.text escapes the value before it is wrapped in a code element.
      outBuf.append(HtmlChunk.text(tagValue).code());
    }
  }

  /**
   * Wraps the text as is; the callers pass raw tag text.
   */
  private static String markAsError(String text) {
    return "<u color='red'>" + text + "</u>";
  }

  /** Retrieves signature for given element. */
  public static String extractDefinition(PhpNamedElement psiElement, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();
    PsiElement child = psiElement.getFirstChild();
    // Computed once because the doc comment branch below needs it for every child.
    boolean hasAttribute =
      psiElement instanceof PhpAttributesOwner && !((PhpAttributesOwner)psiElement).getAttributes().isEmpty();
    while (child != null) {
      ASTNode node = child.getNode();
      // Checked before any rendering, so the stopping token itself is never appended.
      if (node != null && (PhpElementTypes.ANY_GROUP_STATEMENT.contains(node.getElementType()) ||
          node.getElementType() == PhpTokenTypes.chLBRACE || node.getElementType() == PhpTokenTypes.opCOLON)) break;
      boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        String name = psiElement.getName();
        if (psiElement instanceof Method) {
          PhpClass clazz = ((PhpClassMember)psiElement).getContainingClass();
          // In rendered docs the class prefix is omitted; in other docs the name is shown as a
          // linked class FQN plus "::".
          if (clazz != null && !isGenerationForRenderedDoc) {
            PhpNamedElementDocSource.appendLink(buf, clazz.getFQN(), doHighlighting);
            buf.append("::");
          }
          PhpDocUtil.appendStyledSpan(doHighlighting, buf, name, PhpHighlightingData.FUNCTION);
        }
        else if (psiElement instanceof Function) {
          PhpDocUtil.appendStyledSpan(doHighlighting, buf, name, PhpHighlightingData.FUNCTION);
        }
        else if (psiElement instanceof PhpClass) {
          PhpDocUtil.appendStyledSpan(doHighlighting, buf, name, PhpHighlightingData.CLASS);
        }
      }
      else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        List<ClassReference> elements =
          child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements() : ((ImplementsList)child).getReferenceElements();
        // An empty list writes nothing, not even the keyword.
        if (!elements.isEmpty()) {
          PhpDocUtil
            .appendStyledSpan(doHighlighting, buf, child instanceof ExtendsList ? "extends " : "implements ", PhpHighlightingData.KEYWORD);
          for (ClassReference element : elements) {
            PhpNamedElementDocSource.appendLink(buf, element.getFQN(), doHighlighting);
            buf.append(", ");
          }
          // Removes the ", " left after the last link; this is only reached when at least one link
          // was written.
          buf.setLength(buf.length() - 2);
        }
      }
      else if (child instanceof ParameterList) {
        PsiElement[] parameters = ((ParameterList)child).getParameters();
        // Methods declared by a doc tag keep the inline source layout: parameters are rendered and
        // every other child, such as commas and whitespace, is copied as escaped text.
        if (psiElement instanceof PhpDocMethod) {
          for (PsiElement parameterListChild = child.getFirstChild(); parameterListChild != null;
               parameterListChild = parameterListChild.getNextSibling()) {
            if (parameterListChild instanceof Parameter) {
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameterListChild, buf, true, isGenerationForRenderedDoc);
            }
            else {
              buf.append(prepareText(parameterListChild.getText()));
            }
          }
        }
        else if (parameters.length > 0) {
          final PsiFile file = psiElement.getContainingFile();
          final int indent = CodeStyle.getIndentSize(file);
          buf.append("<br>");
          for (PsiElement parameter : parameters) {
            if (parameter instanceof Parameter) {
              buf.append(StringUtil.repeatSymbol(' ', indent));
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameter, buf, false, isGenerationForRenderedDoc);
              // Reference comparison with the last array element puts a comma after every
              // parameter except the last.
              if (parameters[parameters.length - 1] != parameter) {
                PhpDocUtil.appendStyledSpan(doHighlighting, buf, ",", PhpHighlightingData.COMMA);
                buf.append("<br>");
              }
            }
          }
          buf.append("<br>");
        }
      }
      else if (child instanceof PhpAttributesList) {
        appendAttributeListDoc(buf, (PhpAttributesList)child);
      }
      else if (child instanceof PsiWhiteSpace &&
               (PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true) instanceof ParameterList ||
                PhpPsiUtil.getPrevSiblingIgnoreWhitespace(child, true) instanceof ParameterList)) {
        child = child.getNextSibling();
        continue;
      }
      else if (hasAttribute && child instanceof PhpDocComment) {
        // the doc comment is left out of the signature when attributes are present
      }
      else {
        // prepareText escapes stray "<" characters so that source tokens cannot inject markup.
        String text = prepareText(child.getText());
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsKEYWORDS) || child instanceof PhpModifierList) {
          PhpDocUtil.appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.KEYWORD);
        }
        else if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsPARENTHESES)) {
          PhpDocUtil.appendStyledSpan(doHighlighting, buf, text, PhpHighlightingData.PARENTHESES);
        }
        else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opSEMICOLON)) {
          buf.append(text);
        }
      }
      child = child.getNextSibling();
    }
    // Trimming removes whitespace copied from the edges of the declaration.
    return buf.toString().trim();
  }

  /**
   * Writes the attributes that are not internal as "#[A(args), B] ". If attributes remain but none
   * has an FQN, the output is "#[] ". A list made only of internal attributes writes nothing.
   */
  public static void appendAttributeListDoc(final StringBuilder buf, final PhpAttributesList child) {
    Collection<@NotNull PhpAttribute> attributes = ContainerUtil.filter(child.getAttributes(), attribute -> !isInternalAtribute(attribute));
    final boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    if (!attributes.isEmpty()) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, "#[", PhpHighlightingData.ATTRIBUTE);
      // Records the position after "#[" so that the trailing separator is cut only when something
      // was written after it.
      final int start = buf.length();
      for (PhpAttribute attribute : attributes) {
        final String fqn = attribute.getFQN();
        // An attribute without an FQN is skipped; the trailing-separator cut below applies only
        // when at least one ", " was written.
        if (fqn == null) {
          continue;
        }
        PhpNamedElementDocSource.appendAttributeLink(buf, fqn, doHighlighting);
        PsiElement[] parameters = attribute.getParameters();
        if (parameters.length > 0) {
          buf.append("(");
          // Arguments are shown as their raw source text joined by ", ".
          buf.append(StringUtil.join(parameters, element -> element.getText(), ", "));
          buf.append(")");
        }
        buf.append(", ");
      }
      if (buf.length() > start) buf.setLength(buf.length() - 2);
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, "] ", PhpHighlightingData.ATTRIBUTE);
    }
  }

  /**
   * Delegates to the FQN check; an attribute without an FQN is never internal.
   */
  public static boolean isInternalAtribute(@NotNull PhpAttribute attribute) {
    return isInternalAttributeFQN(attribute.getFQN());
  }

  public static boolean isInternalAttributeFQN(@Nullable String fqn) {
    // notNullize turns a null FQN into an empty string, which never matches the prefix, so null
    // yields false.
    return StringUtil.startsWith(StringUtil.notNullize(fqn), "\\JetBrains\\PhpStorm\\Internal\\");
  }

  /** Converts text to HTML suitable for use in tooltips and other components. */
  public static String prepareText(final String text) {
    // Order matters. code tags are rewritten before the final escape; "<script" is defused
    // explicitly; a blank-line run becomes one <br>; then any "<" not followed by a letter or "/"
    // is escaped, so tags like "<b>" and the new "<br>" survive. For example, "a < b\n\n\nc"
    // becomes "a &lt; b<br>c".
    final String result = text
      .replace("<code>", "<pre>")
      .replace("</code>", "</pre>")
      .replace("<script", "&lt;script")
      .replace("</script>", "&lt;/script&gt;")
      .replaceAll("\n\\s*\n", "<br>")
      .replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
    return result;
  }

  /** Returns name of the $-prefixed parameter. */
  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // Applies only to "@param" tags. It first looks among the tag's children for a $-, &$- or
    // ...$-prefixed element. Failing that, it takes the element after the tag, skipping one
    // whitespace, and accepts its text only if it equals one of the function's parameter names
    // exactly. Otherwise it returns null.
    PsiElement tagName = docTag.getFirstChild();
    if (tagName != null && PARAM_TAG.equals(tagName.getText())) {
      PsiElement nextElement;
      for (nextElement = tagName; nextElement != null; nextElement = nextElement.getNextSibling()) {
        String paramName = getParamName(nextElement);
        if (paramName != null) return paramName;
      }
      nextElement = docTag.getNextPsiSibling();
      if (nextElement instanceof PsiWhiteSpace) nextElement = nextElement.getNextSibling();
      if (nextElement != null) {
        String candidateName = nextElement.getText();
        for (Parameter parameter : function.getParameters()) {
          if (candidateName.equals(parameter.getName())) {
            return candidateName;
          }
        }
      }
    }
    return null;
  }

  @Nullable
  private static String getParamName(PsiElement element) {
    // Strips a "$", "&$" or "...$" prefix and returns null for any other text. For example,
    // "&$ref" gives "ref" and "...$args" gives "args"; a lone "$" gives an empty string.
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
    // A ",..." suffix after the name is cut, so "$args,..." gives "args". The check is > 0, so a
    // text starting with ",..." is kept whole.
    int unlimitedPos = text.indexOf(",...");
    if (unlimitedPos > 0) {
      text = text.substring(0, unlimitedPos);
    }
    return text;
  }

  /** Retrieves raw set of parameter types from the comment. */
  @NotNull
  public static String[] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // Returns the types written before the parameter name. "@param int|string $x" gives ["int",
    // "string"], and whitespace around the pipes is allowed. If the first element after the tag
    // name is a variable or the parameter name itself, no type was written and the result is
    // ["mixed"], so the array is never empty.
    PsiElement tagName = docTag.getFirstChild();
    List<String> typeStrings = new ArrayList<>();
    if (tagName != null && PARAM_TAG.equals(tagName.getText())) {
      String paramName = getParamName(docTag, function);
      PsiElement nextElement = tagName.getNextSibling();
      if (nextElement instanceof PsiWhiteSpace) nextElement = nextElement.getNextSibling();
      if (nextElement != null) {
        String text = nextElement.getText();
        // The parameter-name check covers names found after the tag without a "$", so such a name
        // is not mistaken for a type.
        if (!StringUtil.startsWithChar(text, '$') && !text.startsWith("&$") && (paramName == null || !paramName.equals(text))) {
          typeStrings.add(text);
          nextElement = nextElement.getNextSibling();

          boolean typeExpected = false;
          while (nextElement != null) {
            IElementType currType = nextElement.getNode().getElementType();
            if (currType == PhpDocTokenTypes.DOC_PIPE) {
              typeExpected = true;
            } else if (!(nextElement instanceof PsiWhiteSpace)) {
              // A non-whitespace element counts as another type only right after a pipe; anything
              // else ends the type list.
              if (typeExpected) {
                typeStrings.add(nextElement.getText());
                typeExpected = false;
              } else {
                break;
              }
            }
            nextElement = nextElement.getNextSibling();
          }
        }
      }
    }
    if (typeStrings.isEmpty()) {
      typeStrings.add("mixed");
    }

    return ArrayUtilRt.toStringArray(typeStrings);
  }

  /** Retrieves type of the parametere, expanded to FQN. */
  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // A param tag that names a variable uses its own resolved global type when that is non-empty.
    // Otherwise each raw type string is resolved against the function and the results are unioned.
    if (docTag instanceof PhpDocParamTag && docTag.textContains('$')) {
      PhpType docType = ((PhpDocParamTag)docTag).getGlobalType();
      if (!docType.isEmpty()) {
        return docType;
      }
    }
    final String[] typeStrings = getRawParamTypeStrings(docTag, function);
    PhpType paramType = new PhpType();
    for (String typeString : typeStrings) {
      paramType.add(getTypeString(typeString, function));
    }
    return paramType;
  }

  /**
   * "$this", "self" and "static" are returned unchanged. Class-like names are resolved against the
   * element's namespace, while primitive, plural-primitive and resource or number names only get a
   * leading backslash, so "int" becomes "\int" and "\int" stays as is.
   */
  public static String getTypeString(@NotNull String text, @NotNull PhpPsiElement element) {
    String typeString = text;
    if ("$this".equals(text)) {
      return text;
    }
    else if ("self".equals(text)) {
      return text;
    }
    else if ("static".equals(text)) {
      return text;
    }
    if (!PhpType.isPrimitiveType(typeString) && !PhpType.isPluralPrimitiveType(typeString) && !PhpType.isResourceOrNumberType(typeString)) {
      // type can also be specified with namespace but without leading backslash
      typeString = PhpReferenceImpl.findNamespaceName(typeString, element);
    }
    else {
      if (!StringUtil.startsWithChar(typeString, '\\')) {
        typeString = "\\" + typeString;
      }
    }
    return typeString;
  }

  /** Retrieves the text following the parameter name (or the last type) in a {@code @param} tag. */
  @NotNull
  public static String getParamTagValue(PhpDocTag paramTag, Function function) {
    // The anchor is the parameter name, matched with or without "$"; if there is no name, it is
    // the last raw type. The result is the concatenated text of every tag child after the first
    // child matching the anchor. For example, "@param int $x the count" gives "the count". If
    // nothing matches, the result is empty.
    PsiElement childElement = paramTag.getFirstChild();
    if (childElement != null && PARAM_TAG.equals(childElement.getText())) {
      String afterString = getParamName(paramTag, function);
      String prefixedString = afterString != null ? "$" + afterString : null;
      if (afterString == null) {
        String[] typeStrings = getRawParamTypeStrings(paramTag, function);
        afterString = typeStrings[typeStrings.length - 1];
      }

      StringBuilder result = new StringBuilder();
      boolean isCollecting = false;
      while (childElement != null) {
        String elementText = childElement.getText();
        if (isCollecting) {
          result.append(elementText);
        }
        // The flag is set after the append, so the anchor itself is excluded from the result.
        if (elementText.equals(afterString) || elementText.equals(prefixedString)) {
          isCollecting = true;
        }
        childElement = childElement.getNextSibling();
      }
      return result.toString().trim();
    }
    return "";
  }

  /**
   * True only for a tag that starts a line, meaning the element before it (skipping one
   * whitespace) is a leading asterisk. Such a tag counts if its name is in ALL_TAGS_SET, nothing
   * follows the name, a type, variable or reference follows, or its value is empty or starts with
   * an identifier or text. Inline tags after "{" are therefore never simple.
   */
  public static boolean isSimpleTag(PsiElement element) {
    if (!(element instanceof PhpDocTag)) return false;
    PsiElement prev = element.getPrevSibling();
    if (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
    final IElementType prevType = PsiUtilCore.getElementType(prev);
    if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prevType == PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
      PsiElement child = element.getFirstChild();
      if (child instanceof PsiWhiteSpace) child = child.getNextSibling();

      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TAG_NAME)) {
        if (ALL_TAGS_SET.contains(child.getText())) return true; // known tags are always simple
        child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (child == null) return true;

        IElementType childType = child.getNode().getElementType();

        if (childType == PhpDocElementTypes.phpDocType ||
            childType == PhpDocElementTypes.phpDocVariable ||
            childType == PhpDocElementTypes.phpDocRef
          ) {
          return true;
        }
        else if (childType == PhpDocElementTypes.phpDocTagValue) {
          child = child.getFirstChild();

          // A value node with no children counts as simple.
          if (
            child == null ||
            PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) ||
            PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TEXT)
            ) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Looks at ancestors only, starting at the parent, and stops at the enclosing doc comment or
   * file, so an attribute list outside the current doc comment is never found.
   */
  public static boolean isInsidePhpDocAttributeList(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    while (parent != null && !(parent instanceof PsiFile) && !(parent instanceof PhpDocComment)) {
      if (PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocAttributeList)) {
        return true;
      }
      parent = parent.getParent();
    }

    return false;
  }

  /** Tests whether the given tag name is a variable type declaration. */
  public static boolean isDocVarType(@Nullable String tagName) {
    // A null tag name matches none of the three names and yields false.
    return PhpDocUtil.VAR_TAG.equals(tagName) || PhpDocUtil.GLOBAL_TAG.equals(tagName) || PhpDocUtil.TYPE_TAG.equals(tagName);
  }


  @NotNull
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope) {
    // With no declaration to follow, types are ordered case-insensitively after any null
    // positioning.
    return getTypePresentation(project, phpType, scope, null);
  }

  @NotNull
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope, @Nullable PhpTypeDeclaration sortBy) {
    // The settings are null exactly when scope is null. toQualifiedPresentation relies on this,
    // since it reads the settings only after checking that scope is non-null.
    final PhpCodeStyleSettings codeStyleSettings = scope == null ? null :
                                                   CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);

    final Comparator<String> comparator = docTypesComparator(sortBy, codeStyleSettings);

    // The type is made global first, so the comparators and FQN checks see fully qualified names.
    return toQualifiedPresentation(phpType.global(project), scope, codeStyleSettings, comparator);
  }

  /**
   * The null-position order is the primary key, when settings exist. Ties are broken by the
   * declaration's own order, or by case-insensitive name when no declaration is given.
   */
  public static Comparator<String> docTypesComparator(@Nullable PhpTypeDeclaration sortBy, @Nullable PhpCodeStyleSettings codeStyleSettings) {
    Comparator<String> nullOrder = codeStyleSettings == null ? null : nullOrderSettingsComparator(codeStyleSettings);

    Comparator<String> originalOrder = sortBy == null ? String.CASE_INSENSITIVE_ORDER : typeDeclarationComparator(sortBy);

    return nullOrder == null ? originalOrder : nullOrder.thenComparing(originalOrder);
  }

  /**
   * DONT_FORCE ranks all types equal, leaving the order to the secondary comparator. Otherwise
   * "\null", in any case, sorts first or last: with IN_THE_BEGINNING, comparing "\null" with
   * "\int" gives -1.
   */
  private static Comparator<String> nullOrderSettingsComparator(@NotNull PhpCodeStyleSettings settings) {
    if (settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) {
      return (o1, o2) -> 0;
    }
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

  /**
   * Each class reference in the declaration is mapped to the first type of its global declared
   * type. Types found in that list sort in declaration order, and types not found sort after them.
   * For references [\Foo, \Bar], "\Bar" gets index 1 and "\Foo" index 0, so \Foo comes first, and
   * an unlisted \Baz comes after both.
   */
  private static Comparator<String> typeDeclarationComparator(@NotNull PhpTypeDeclaration element) {
    final List<String> references =
      ContainerUtil.map(element.getClassReferences(),
                        classReference -> classReference.getDeclaredType()
                          .global(classReference.getProject())
                          .getTypes().iterator().next());

    return (o1, o2) -> {
      int i1 = references.indexOf(o1);
      int i2 = references.indexOf(o2);
      // Equal indices mean either the same listed type or two unlisted ones (both -1), which then
      // fall back to case-insensitive order.
      if (i1 == i2) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
      }
      if (i1 < 0) return 1;
      if (i2 < 0) return -1;
      return Integer.compare(i1, i2);
    };
  }

  @NotNull
  public static PhpType getReturnType(@NotNull Function function) {
    // The declared type wins when non-empty. If making it global leaves only unknown types while
    // the raw type was not empty, mixed is reported; an empty raw type stays empty.
    PhpType type = getDeclaredOrInferredType(function);

    PhpType globalInferredType = type.global(function.getProject());
    return globalInferredType.filterUnknown().isEmpty() && !type.isEmpty() ? PhpType.MIXED : globalInferredType;
  }

  public static PhpType getParameterType(@NotNull Parameter parameter) {
    // When the default value is a constant reference whose type does not intersect the parameter's
    // type, that type is added to the union. For example, a declared \Foo with a default typed
    // \null becomes \Foo|\null.
    PhpType declaredOrInferredType = getDeclaredOrInferredType(parameter).global(parameter.getProject());

    ConstantReference defaultValue = ObjectUtils.tryCast(parameter.getDefaultValue(), ConstantReference.class);


    return defaultValue == null || PhpType.intersects(defaultValue.getType(), declaredOrInferredType) ?
           declaredOrInferredType : PhpType.or(declaredOrInferredType, defaultValue.getType());
  }

  private static PhpType getDeclaredOrInferredType(@NotNull PhpTypedElement e) {
    PhpType declaredType = e.getDeclaredType();
    if (!declaredType.isEmpty()) return declaredType;

    return e.getInferredType();
  }

  @NotNull
  public static List<PhpDocTag> collectTagsConsideringInheritance(@NotNull Function function, @NotNull String tagName) {
    // Collects the function's own tags with the name. Only when processFunction asks to continue
    // are super methods visited, each through processFunction with its result handed back to the
    // hierarchy walker.
    List<PhpDocTag> tags = new SmartList<>();

    if (processFunction(function, tagName, tags)) {
      if (function instanceof Method) {
        PhpClassHierarchyUtils.processSuperMethods((Method)function, (classMember, subClass, baseClass) -> processFunction(classMember, tagName, tags));
      }
    }

    return tags;
  }

  /**
   * Returns false, so that inheritance stops, when the function has a doc comment without an
   * inheritDoc tag. Methods declared by doc tags contribute no tags and always continue, as does a
   * function with no comment.
   */
  private static boolean processFunction(@NotNull Function function, @NotNull String name, @NotNull List<@NotNull PhpDocTag> tags) {
    if (!(function instanceof PhpDocMethod)) {
      final PhpDocComment comment = function.getDocComment();
      if (comment != null) {
        tags.addAll(Arrays.asList(comment.getTagElementsByName(name)));
        if (!comment.hasInheritDocTag()) return false;
      }
    }
    return true;
  }

  public static boolean hasOnlyNoInspectionTag(@NotNull PhpDocComment comment) {
    // Cached on the comment and recomputed whenever the comment changes.
    return CachedValuesManager.getCachedValue(comment, () -> CachedValueProvider.Result.createSingleDependency(hasOnlyTagWithName(comment, NOINSPECTION), comment));
  }

  public static boolean hasOnlyTagWithName(@NotNull PhpDocComment comment, String tagName) {
    List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    if (tags.size() != 1) return false;
    PhpDocTag tag = ContainerUtil.getFirstItem(tags);
    if (tag != null && tagName.equalsIgnoreCase(tag.getName())) {
      for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!(child instanceof PsiWhiteSpace) && !(child instanceof PhpDocTag) && !PhpPsiUtil.isOfType(child, ALLOWED_PHP_DOC_TOKENS)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @NotNull
  private static String toQualifiedPresentation(@NotNull PhpType phpType,
                                                @Nullable PhpPsiElement scope,
                                                PhpCodeStyleSettings codeStyleSettings, @Nullable Comparator<String> comparator) {
    // The types are re-sorted with the comparator when one is given. A TreeSet keeps only one of
    // any types the comparator ranks equal, so names that differ only in case collapse into one.
    // Entries starting with "?" are skipped.
    Set<String> types = phpType.getTypesSorted();
    if (comparator != null) {
      Set<String> sortedTypes = new TreeSet<>(comparator);
      sortedTypes.addAll(types);
      types = sortedTypes;
    }

    final StringBuilder typeBuilder = new StringBuilder();
    // The flag puts "|" before every printed type except the first, so skipped entries leave no
    // stray separators.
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
        // An intersection type is parenthesised only when it shares the presentation with other
        // types, keeping it grouped apart from the union's pipes.
        boolean shouldWrap = PhpType.isIntersectionType(type) && types.size() > 1;
        // Fully qualified names are shortened relative to the scope unless the code style asks for
        // fully qualified class names in PHPDoc.
        if (scope != null && !codeStyleSettings.PHPDOC_USE_FQCN && PhpLangUtil.isFqn(normalizedType)) {
          typeBuilder.append(wrapGroupingTypes(
            PhpCodeInsightUtil.createQualifiedName(scope, normalizedType, true, true), shouldWrap
          ));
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
    // Uses the cached name map; the MultiMap returns an empty collection for an absent name.
    return !getTagsByName(docComment).get(tagName).isEmpty();
  }

  /**
   * A null anywhere in the names means every tag in the map's iteration order. Otherwise tags are
   * visited name by name in the given order; a repeated name visits its tags again, and no names
   * visit nothing.
   */
  public static void processTagElementsByNames(@NotNull PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer, String... tagName) {
    MultiMap<String, PhpDocTag> tagsByName = getTagsByName(comment);
    Stream<PhpDocTag> tagsToProcess =
      ContainerUtil.exists(tagName, t -> t == null) ? tagsByName.values().stream() : Arrays.stream(tagName).flatMap(t -> tagsByName.get(t).stream());

    tagsToProcess.forEach(consumer);
  }

  /**
   * The map covers all tags and is cached on the comment, so repeated name lookups reuse it until
   * the comment changes.
   */
  private static MultiMap<String, PhpDocTag> getTagsByName(@NotNull PhpDocComment comment) {
    return CachedValuesManager.getCachedValue(comment, () -> {
      MultiMap<String, PhpDocTag> res = MultiMap.create();
      processTagElementsByPredicate(comment, t -> res.putValue(t.getName(), t), t -> true);
      return CachedValueProvider.Result.createSingleDependency(res, comment);
    });
  }

  public static void processTagElementsByPredicate(@NotNull PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer, @NotNull Predicate<? super PhpDocTag> predicate) {
    // When the comment has a green stub, the tags come from its child stubs rather than the AST.
    // Either way only direct child tags are listed, so inline tags nested in tag values are not
    // included.
    PhpDocCommentStub stub = comment instanceof PhpDocCommentImpl ? (PhpDocCommentStub)((PhpDocCommentImpl)comment).getGreenStub() : null;
    List<PhpDocTag> value = stub != null
                            ? CachedValuesManager.getCachedValue(comment, () -> CachedValueProvider.Result
                              .createSingleDependency(getDocTagsFromStubs((PhpDocCommentStub)((PhpDocCommentImpl)comment).getGreenStub()), comment))
                            : CachedValuesManager.getCachedValue(comment, () -> CachedValueProvider.Result.createSingleDependency(getDocTagsFromAST(comment), comment));
    for (PhpDocTag tag : value) {
      // Checks for cancellation before each tag so that long comments do not block a cancelled
      // read action.
      ProgressManager.checkCanceled();
      if (predicate.test(tag)) {
        consumer.accept(tag);
      }
    }
  }

  private static List<PhpDocTag> getDocTagsFromStubs(@Nullable PhpDocCommentStub stub) {
    List<PhpDocTag> res = new ArrayList<>();
    if (stub != null) {
      for (StubElement child : stub.getChildrenStubs()) {
        if (child instanceof PhpDocTagStub) {
          res.add((PhpDocTag)((PhpDocTagStub)child).getPsi());
        }
      }
    }
    return res;
  }

  private static List<PhpDocTag> getDocTagsFromAST(PhpDocComment comment) {
    List<PhpDocTag> res = new ArrayList<>();
    for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocTag) {
        res.add((PhpDocTag)child);
      }
    }
    return res;
  }

  /** @deprecated use {@link #consumeTagElementsByName(PhpDocComment, String, Consumer)} */
  @Deprecated
  public static boolean processTagElementsByName(@NotNull PhpDocComment comment, @Nullable String tagName, @NotNull Processor<? super PhpDocTag> processor) {
    // Always returns true and ignores the processor's results, so every matching tag is visited.
    consumeTagElementsByName(comment, tagName, processor::process);
    return true;
  }

  public static void consumeTagElementsByName(@NotNull PhpDocComment comment, @Nullable String tagName, @NotNull Consumer<? super PhpDocTag> processor) {
    // A null name reaches processTagElementsByNames as a null entry and so visits every tag.
    processTagElementsByNames(comment, processor, tagName);
  }

  @NotNull
  public static Collection<TextRange> getRangesToHighlight(@NotNull PhpDocComment comment) {
    // The ranges of the first and last children, relative to the comment, which are its opening
    // and closing tokens. The set keeps one range if the two coincide.
    return ContainerUtil.set(comment.getFirstChild().getTextRangeInParent(), comment.getLastChild().getTextRangeInParent());
  }

  /**
   * Does nothing when there is no scope for use statements or when the code style keeps fully
   * qualified names. Each named doc type under the element, the element included, is replaced with
   * its short name only when importIfNeeded returns true.
   */
  public static void replaceFqnsWithImports(@NotNull PsiElement element) {
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return;

    final PhpCodeStyleSettings codeStyleSettings =
      CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);
    if (codeStyleSettings.PHPDOC_USE_FQCN) return;

    for (PhpDocType docType : PsiTreeUtil.findChildrenOfAnyType(element, false, PhpDocType.class)) {
      if (!StringUtil.isEmpty(docType.getName()) && ((PhpDocTypeImpl)docType).getNameIdentifier() != null) {
        final String fqn = docType.getFQN();
        if (PhpCodeEditUtil.importIfNeeded(docType, fqn, scope)) {
          PhpImportClassIntention.replaceClassReference(docType, PhpLangUtil.toShortName(fqn));
        }
      }
    }
  }

  /**
   * A non-empty type is rendered first and separated by a non-breaking space. The tag value is
   * then passed through prepareText, whose escaping keeps the anchors and code tags that
   * getTagValue produced.
   */
  public static String getTagInfo(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    StringBuilder buf = new StringBuilder();
    PhpType type = tag.getType();
    if (!type.isEmpty()) {
      PhpNamedElementDocSource.appendType(buf, tag, isGenerationForRenderedDoc);
      buf.append(HtmlChunk.nbsp());
    }
    String tagValue = PhpDocUtil.getTagValue(tag, isGenerationForRenderedDoc);
    buf.append(PhpDocUtil.prepareText(tagValue));
    return buf.toString();
  }

  /**
   * Empty content writes nothing, not even an empty code element.
   */
  public static void wrapWithCode(final StringBuilder buffer, final String content) {
    if (!content.isEmpty()) {
      buffer.append("<code>");
      buffer.append(content);
      buffer.append("</code>");
    }
  }

  public static String wrapWithCode(final String content) {
    StringBuilder buffer = new StringBuilder();
    wrapWithCode(buffer, content);
    return buffer.toString();
  }

  /**
   * With highlighting off the contents are appended unstyled; with it on, the span uses the global
   * scheme's attributes and the configured saturation.
   */
  public static void appendStyledSpan(boolean doHighlighting,
                               StringBuilder buffer,
                               String contents,
                               TextAttributesKey textAttributesKey) {
    if (doHighlighting) {
      HtmlSyntaxInfoUtil.appendStyledSpan(buffer, getAttributes(textAttributesKey), contents,
                                          DocumentationSettings.getHighlightingSaturation(false));
    }
    else {
      buffer.append(contents);
    }
  }

  public static TextAttributes getAttributes(TextAttributesKey textAttributesKey) {
    return EditorColorsManager.getInstance().getGlobalScheme().getAttributes(textAttributesKey);
  }

  public static boolean unresolvedLink(String linkValue, @Nullable PsiElement context) {
    // A missing context or indexing in progress counts as unresolved, so rendered docs show plain
    // styled text instead of links that cannot be checked.
    if (context == null || DumbService.getInstance(context.getProject()).isDumb()) {
      return true;
    }
    return PhpDocLinkResolver.resolve(linkValue, context).isEmpty();
  }

  @Nullable
  public static PhpDocTag getFinalDocTag(PhpNamedElement element) {
    // Returns the first "@final" tag of the element's own comment, or else one found through
    // processDocs. An element without a doc comment returns null without any search.
    PhpDocComment docComment = element.getDocComment();

    if (docComment == null) {
      return null;
    }

    PhpDocTag tag = (PhpDocTag)ArrayUtil.getFirstElement(docComment.getTagElementsByName(FINAL_TAG));

    if (tag == null) {
      //must be in superclass doc

      tag = getFinalTagFromSuperComments(element);
    }

    return tag;
  }

  @Nullable
  private static PhpDocTag getFinalTagFromSuperComments(PhpNamedElement element) {
    final Ref<PhpDocTag> finalTag = new Ref<>(null);

    // The callback stops on a null comment or once a tag is found, which it stores in the Ref. It
    // returns true only when the comment has no "@final" tag but carries inheritDoc.
    element.processDocs(
      docComment -> {
        if (docComment == null) {
          return false;
        }

        PhpDocTag tag = (PhpDocTag) ArrayUtil.getFirstElement(docComment.getTagElementsByName(FINAL_TAG));

        if (tag == null) {
          return docComment.hasInheritDocTag();
        }

        finalTag.set(tag);
        return false;
      }
    );

    return finalTag.get();
  }
}
