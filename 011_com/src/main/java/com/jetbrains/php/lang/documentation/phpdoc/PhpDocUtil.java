/*
 * Builds the HTML and text that quick documentation and editing code need from PHPDoc comments. It
 * extracts tag values and descriptions, renders element signatures and default values, parses
 * @param tags, formats type unions according to code style, and looks up tags by name. Description
 * and tag-value rendering walk the sibling PSI elements of a comment and append text to a
 * StringBuilder. They render inline {@link}, {@see} and {@code} tags on the way and convert the
 * result from Markdown to HTML. Tag lookups go through cached values keyed on the comment, built
 * from stubs when a green stub exists and from the AST otherwise.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.actions.InspectionElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.documentation.QuickDocHighlightingHelper;
import com.intellij.markdown.utils.doc.DocMarkdownToHtmlConverter;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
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
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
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
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.PhpFunctionDocSource;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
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

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.stubs.StubBuildCachedValuesManager.getCachedValueStubBuildOptimized;

/**
 * Holds only static helpers, constants and cache providers, and has no per-instance state; the
 * private constructor below keeps it from being instantiated.
 */
public final class PhpDocUtil {

  /**
   * Tag names include the leading "@" and are compared with exact case by most callers, except
   * where equalsIgnoreCase is used (inheritDoc, hasOnlyTagWithName).
   */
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

  public static final String[] ALL_TAGS = new String[]{API_TAG, AUTHOR_TAG, CATEGORY_TAG, COPYRIGHT_TAG, DEPRECATED_TAG, EXAMPLE_TAG,
    FILESOURCE_TAG, GLOBAL_TAG, IGNORE_TAG, INTERNAL_TAG, LICENSE_TAG, LINK_TAG, METHOD_TAG, PACKAGE_TAG,
    PARAM_TAG, PROPERTY_TAG, PROPERTY_READ_TAG, PROPERTY_WRITE_TAG,
    RETURN_TAG, SEE_TAG, SINCE_TAG, SUBPACKAGE_TAG,
    THROWS_TAG, TODO_TAG, USES_TAG, USED_BY_TAG, VAR_TAG, VERSION_TAG, INHERITDOC_TAG, MIXIN_TAG, FINAL_TAG};


  public static final Set<String> ALL_TAGS_SET = new HashSet<>();

  static {
    Collections.addAll(ALL_TAGS_SET, ALL_TAGS);
  }

  /**
   * Tokens that hasOnlyTagWithName tolerates besides whitespace and tags: the comment opener, the
   * closer and the leading asterisks.
   */
  public static final TokenSet ALLOWED_PHP_DOC_TOKENS =
    TokenSet.create(PhpDocTokenTypes.DOC_COMMENT_START, PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpDocTokenTypes.DOC_COMMENT_END);

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Boolean, PhpDocComment> NO_INSPECTION_TAG_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.stub.no.inspection.tag",
                                                                    element -> CachedValueProvider.Result.createSingleDependency(
                                                                      hasOnlyTagWithName(element, NOINSPECTION), element));

  /**
   * Groups every tag of a comment under its getName() value, in the order
   * processTagElementsByPredicate yields them; MultiMap.get on an absent name returns an empty
   * collection, which hasDocTagWithName relies on.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<String, PhpDocTag>, PhpDocComment>
    GET_TAGS_BY_NAME_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.stub.get.tags.by.name", element -> {
      MultiMap<String, PhpDocTag> res = MultiMap.create();
      processTagElementsByPredicate(element, t -> res.putValue(t.getName(), t), t -> true);
      return CachedValueProvider.Result.createSingleDependency(res, element);
    });

  /**
   * Fallback tag list, scanned from the comment's direct AST children, used when the comment has
   * no green stub.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<List<PhpDocTag>, PhpDocComment> AST_DOC_TAGS_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.phpdoc.astDocTags", element -> CachedValueProvider.Result
      .createSingleDependency(getDocTagsFromAST(element), element));

  private PhpDocUtil() {
  }

  /**
   * Returns the value of PHPDoc tag.
   */
  public static String getTagValue(final PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    // Text is gathered from the tag's value child first and then from the elements after the tag
    // until appendDescription refuses one, which happens at the next block tag or the comment end,
    // so multi-line tag values are included.
    StringBuilder valueBuf = new StringBuilder();
    PsiElement lastChild = tagElement.getLastChild();

    // The tag's own value, if any, is its last child; a tag without one starts with an empty
    // buffer.
    if (lastChild != null && PhpPsiUtil.isOfType(lastChild, PhpDocElementTypes.phpDocTagValue)) {
      appendDescription(valueBuf, lastChild, isRenderedDocGeneration);
    }
    for (PsiElement nextElement = tagElement.getNextSibling(); nextElement != null; nextElement = getNextSiblingIgnoringInlineDocTagRBrace(nextElement)) {
      // A code section starting here is appended to the buffer by PhpDocCodeUtil and skipped; null
      // means nothing follows it, which ends the loop.
      nextElement = PhpDocCodeUtil.getNextSiblingAfterCodeSection(nextElement, valueBuf);
      if (nextElement == null || !appendDescription(valueBuf, nextElement, isRenderedDocGeneration)) {
        break;
      }
    }
    // Trimming drops the whitespace and newline that precede the value and the trailing line break
    // before the next tag.
    return valueBuf.toString().trim();
  }

  /**
   * Returns the value of PHPDoc tag.
   */
  public static String getTagValue(final PhpDocTag tagElement) {
    return getTagValue(tagElement, false);
  }

  private static PsiElement getNextSiblingIgnoringInlineDocTagRBrace(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    PsiElement nextSibling = element.getNextSibling();
    if (!(element instanceof PhpDocTag)) {
      return nextSibling;
    }
    // Relies on an inline tag always having a following sibling (its closing brace); a block tag
    // just steps to its next sibling.
    return PhpDocTagImpl.isInline(((PhpDocTag)element)) ? nextSibling.getNextSibling() : nextSibling;
  }

  @NotNull
  public static String getDescription(final @Nullable PhpDocComment docComment) {
    return getDescription(docComment, false);
  }

  @NotNull
  public static String getDescription(final @Nullable PhpDocComment docComment, boolean isRenderedDocGeneration) {
    // Null comments produce an empty string rather than an empty paragraph.
    if (docComment == null) {
      return "";
    }
    StringBuilder descBuf = new StringBuilder();
    StringBuilder todoBuffer = new StringBuilder();
    List<TextRange> todoRanges = getAllToDo(docComment);
    for (PsiElement child = docComment.getFirstChild(); child != null; child = getNextSiblingIgnoringInlineDocTagRBrace(child)) {
      child = PhpDocCodeUtil.getNextSiblingAfterCodeSection(child, descBuf);
      if (child == null) {
        break;
      }

      if (appendTodo(todoRanges, child, todoBuffer) || appendDescription(descBuf, child, isRenderedDocGeneration)) {
        continue;
      }
      break;
    }

    if (!todoBuffer.isEmpty()) {
      String description = StringsKt.trimIndent(descBuf.toString()).trim();
      descBuf.setLength(0);
      descBuf.append(description);

      if (!description.isEmpty()) {
        todoBuffer.append("<br>");
      }
      String @NotNull [] lines = StringUtil.splitByLines(todoBuffer.toString());
      QuickDocHighlightingHelper.appendStyledFragment(descBuf, StringUtil.join(lines, line -> line.trim(), "\n"),
                                                      CodeInsightColors.TODO_DEFAULT_ATTRIBUTES);
    }
    @NlsSafe
    String string = descBuf.toString();
    String s = DocMarkdownToHtmlConverter.convert(docComment.getProject(), string, PhpLanguage.INSTANCE)
      .replace("\u00A0", "&nbsp;");
    return s;
  }

  /**
   * Returns false to tell the caller's walk to stop: at the comment end, at a special tag, at a
   * node-less element, or at a block tag (a tag not preceded by "{"). Otherwise it appends the
   * element's rendered text and returns true.
   */
  private static boolean appendDescription(final StringBuilder buf, final PsiElement element, boolean isRenderedDocGeneration) {
    final ASTNode childNode = element.getNode();
    if (childNode == null) return false;

    IElementType currType = childNode.getElementType();
    if (currType == PhpDocTokenTypes.DOC_COMMENT_END || currType == PhpDocStubElementTypes.phpDocSpecialTag) {
      return false;
    }

    if (element instanceof PhpDocTag) {
      PsiElement prevChild = element.getPrevSibling();
      ASTNode prevNode = prevChild != null ? prevChild.getNode() : null;
      if (prevNode != null) {
        // A tag whose previous sibling is not "{" is a block tag such as @param, which ends a
        // description; a tag with no previous sibling skips this branch and is appended as plain
        // text below.
        if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {
          return false;
        }
        // The "{" was already appended as plain text on the previous step of the walk, so it is
        // removed before the inline tag is rendered.
        buf.deleteCharAt(buf.length() - 1);
        appendInlineTag(buf, (PhpDocTag)element, isRenderedDocGeneration);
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
      while (valueChild != null) {
        valueChild = PhpDocCodeUtil.getNextSiblingAfterCodeSection(valueChild, buf);
        if (valueChild == null) {
          return true;
        }
        PsiElement next = valueChild.getNextSibling();
        if (PhpPsiUtil.isOfType(valueChild, PhpDocTokenTypes.DOC_LBRACE) && next instanceof PhpDocTag && PhpDocTagImpl.isInline(((PhpDocTag)next))) {
          appendInlineTag(buf, ((PhpDocTag)next), isRenderedDocGeneration);
          valueChild = getNextSiblingIgnoringInlineDocTagRBrace(next);
        }
        else {
          buf.append(valueChild.getNode().getChars());
          valueChild = valueChild.getNextSibling();
        }
      }
      return true;
    }
    // Leading asterisks and the comment opener are dropped; a whitespace run containing a newline
    // is cut just after its last newline, so "\n   " becomes "\n" and the indentation before the
    // next asterisk disappears.
    if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START) {
      String elementText = element.getText();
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

  private static void appendInlineTag(final StringBuilder buf, final PhpDocTag tagElement, boolean isRenderedDocGeneration) {
    final ASTNode node = tagElement.getNode();
    if (node != null) {
      String tagName = null;
      final StringBuilder textBuf = new StringBuilder();
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        final IElementType type = child.getElementType();
        if (type == PhpDocTokenTypes.DOC_TAG_NAME) {
          tagName = child.getText();
        }
        else if (type == PhpDocElementTypes.phpDocRef) {
          textBuf.append(child.getText()).append(" ");
        }
        else if (type == PhpDocElementTypes.phpDocTagValue) {
          for (ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
            textBuf.append(valueChild.getText());
          }
        }
      }
      if (tagName != null) {
        appendInlineTag(buf, tagName, textBuf.toString(), tagElement, isRenderedDocGeneration);
        return;
      }
    }
    buf.append(markAsError(tagElement.getText()));
  }

  private static void appendInlineTag(final @NotNull StringBuilder outBuf, final @NotNull String tagName, final @NlsSafe @NotNull String tagValue,
                                      final @NotNull PhpDocTag tag, boolean isRenderedDocGeneration) {
    // The first space-separated word is the link target and the remainder is the label; the label
    // falls back to the target when empty.
    if (LINK_TAG.equals(tagName) || SEE_TAG.equals(tagName)) {
      @NlsSafe String[] chunks = tagValue.split(" ");
      if (chunks.length > 0) {
        String linkValue = chunks[0].trim();
        // Only the first occurrence of the target text is removed. A label that repeats the target
        // therefore keeps those words.
        String linkDesc = tagValue.replaceFirst(Pattern.quote(linkValue), "").trim();
        String target;
        if (!linkValue.startsWith("http://") && !linkValue.startsWith("https://")) {
          // In rendered-doc mode a reference that does not resolve, which includes every reference
          // while indexing is in progress, is shown as a styled identifier with no link.
          if (isRenderedDocGeneration && unresolvedLink(linkValue, tag.getContext())) {
            QuickDocHighlightingHelper.appendStyledSignatureFragment(outBuf, linkValue, PhpHighlightingData.DOC_IDENTIFIER);
            return;
          }

          target = "psi_element://" + linkValue;
        }
        else {
          target = linkValue;
        }
        outBuf.append(HtmlChunk.link(target, !linkDesc.isEmpty() ? linkDesc : linkValue));
      }
    }
    else {
      // @inheritDoc prints only its name (any case); @code is rendered as a highlighted snippet;
      // other inline tags add nothing to the output.
      if (INHERITDOC_TAG.equalsIgnoreCase(tagName)) {
        outBuf.append(tagName);
      }
      else if (CODE_TAG.equals(tagName)) {
        PhpDocCodeUtil.appendCodeSnippet(tagValue, outBuf, tag.getProject(), true);
      }
    }
  }

  /**
   * Wraps text in red underline markup; the text is inserted as is.
   */
  private static String markAsError(final String text) {
    return "<u color='red'>" + text + "</u>";
  }

  /**
   * Renders an element's signature as HTML by walking its direct children up to the body, a "{" or
   * a ":" token; stopping at ":" leaves a return type out. Names are styled by element kind,
   * extends/implements entries become links, parameters are laid out and attributes precede the
   * signature on their own line.
   */
  public static String extractDefinition(final PhpNamedElement psiElement, boolean isGenerationForRenderedDoc) {
    final StringBuilder buf = new StringBuilder();

    PsiElement child = psiElement.getFirstChild();
    // Pseudo-methods declared by @method get an "@method" prefix, but only in the non-rendered
    // view.
    if (psiElement instanceof PhpDocMethod && !isGenerationForRenderedDoc) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, METHOD_TAG, PhpHighlightingData.DOC_COMMENT);
      buf.append(HtmlChunk.nbsp());
    }
    // When the element carries attributes, its doc comment child is skipped below so the comment
    // does not leak into the signature.
    final boolean hasAttribute = psiElement instanceof PhpAttributesOwner && !((PhpAttributesOwner)psiElement).getAttributes().isEmpty();

    while (child != null) {
      ASTNode node = child.getNode();
      if (node != null && (PhpElementTypes.ANY_GROUP_STATEMENT.contains(node.getElementType()) ||
                           node.getElementType() == PhpTokenTypes.chLBRACE ||
                           node.getElementType() == PhpTokenTypes.opCOLON)) break;

      // Only functions and classes get a styled name; for other element kinds the identifier token
      // adds nothing.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        String name = psiElement.getName();
        if (psiElement instanceof Function) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, name, PhpHighlightingData.FUNCTION);
        }
        else if (psiElement instanceof PhpClass) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, name, PhpHighlightingData.CLASS);
        }
      }
      else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        List<ClassReference> elements = child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements()
                                                                     : ((ImplementsList)child).getReferenceElements();
        if (!elements.isEmpty()) {
          QuickDocHighlightingHelper
            .appendStyledSignatureFragment(buf, child instanceof ExtendsList ? "extends " : "implements ", PhpHighlightingData.KEYWORD);

          for (final ClassReference element : elements) {
            PhpNamedElementDocSource.appendLink(buf, element.getFQN(), true);
            buf.append(", ");
          }
          // Removes the trailing ", " left after the last reference link.
          buf.setLength(buf.length() - 2);
        }
      }
      else if (child instanceof ParameterList) {
        final PsiElement[] parameters = ((ParameterList)child).getParameters();

        // @method pseudo-methods keep their parameter list on one line, including the raw
        // separators between parameters, with each parameter rendered in its short form.
        if (psiElement instanceof PhpDocMethod) {
          PsiElement parameterListChild = child.getFirstChild();
          while (parameterListChild != null) {
            if (parameterListChild instanceof Parameter) {
              PhpFunctionDocSource.appendParameterSignature((Parameter)parameterListChild, buf, true, isGenerationForRenderedDoc);
            }
            else {
              buf.append(prepareText(parameterListChild.getText()));
            }
            parameterListChild = parameterListChild.getNextSibling();
          }
        }
        else {
          // Real functions list one parameter per line, each indented by the file's code-style
          // indent size and followed by a styled comma except the last, with "<br>" before and
          // after the list; an empty list adds nothing here.
          if (parameters.length > 0) {
            buf.append("<br>");
            for (final PsiElement parameter : parameters) {
              if (parameter instanceof Parameter) {
                buf.append(StringUtil.repeatSymbol(' ', CodeStyle.getIndentSize(psiElement.getContainingFile())));
                PhpFunctionDocSource.appendParameterSignature((Parameter)parameter, buf, false, isGenerationForRenderedDoc);

                // The last parameter is found by identity against the array's final entry.
                if (parameters[parameters.length - 1] != parameter) {
                  QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, ",", PhpHighlightingData.COMMA);
                  buf.append("<br>");
                }
              }
            }
            buf.append("<br>");
          }
        }
      }
      else if (child instanceof PhpAttributesList) {
        // Attributes are rendered into a separate buffer so the "<br>" is added only when at least
        // one attribute was printed.
        final StringBuilder attributes = new StringBuilder();
        appendAttributeListDoc(attributes, (PhpAttributesList)child);
        if (!attributes.isEmpty()) {
          attributes.append("<br>");
          buf.append(attributes);
        }
      }
      else {
        // Whitespace next to the parameter list or right after the attribute list is dropped
        // because line breaks there come from the explicit "<br>" tags above.
        if (child instanceof PsiWhiteSpace && skipWhiteSpace(child)) {
          child = child.getNextSibling();
          continue;
        }
        if (hasAttribute && child instanceof PhpDocComment) {
          child = child.getNextSibling();
          continue;
        }

        // Remaining tokens are escaped by prepareText; keywords and modifier lists and parentheses
        // are styled, and semicolons are omitted.
        String text = prepareText(child.getText());
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsKEYWORDS) || child instanceof PhpModifierList) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.KEYWORD);
        }
        else if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsPARENTHESES)) {
          QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, text, PhpHighlightingData.PARENTHESES);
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
   * True when the whitespace element sits just before or after a parameter list or just after an
   * attribute list.
   */
  public static boolean skipWhiteSpace(PsiElement child) {
    final PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
    final PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(child, true);
    return next instanceof ParameterList || prev instanceof ParameterList || prev instanceof PhpAttributesList;
  }

  public static void appendAttributeListDoc(final StringBuilder buf, PhpAttributesList child) {
    // Internal attributes are hidden; if none remain nothing is written. Output looks like "#[A(1,
    // 'x'), B] " with each parameter rendered through getDefaultValue.
    Collection<@NotNull PhpAttribute> attributes = ContainerUtil.filter(child.getAttributes(), attribute -> !isInternalAtribute(attribute));
    if (!attributes.isEmpty()) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, "#[", PhpHighlightingData.ATTRIBUTE);
      for (PhpAttribute attribute : attributes) {
        final String fqn = attribute.getFQN();
        // Attributes whose FQN cannot be determined are skipped.
        if (fqn == null) continue;
        PhpNamedElementDocSource.appendAttributeLink(buf, fqn, true);
        final PsiElement[] parameters = attribute.getParameters();

        if (parameters.length > 0) {
          buf.append("(");
          buf.append(StringUtil.join(parameters, parameter -> getDefaultValue(parameter), ", "));
          buf.append(")");
        }
        buf.append(", ");
      }
      // Strips the trailing ", " before the closing "] ".
      buf.setLength(buf.length() - 2);
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, "] ", PhpHighlightingData.ATTRIBUTE);
    }
  }

  /**
   * Recursively renders a PSI value as styled HTML: parentheses are kept around the extracted
   * inner value, non-expression wrappers descend into their first child, and null yields "".
   * String literals are escaped, numbers styled, and arrays, references and binary expressions
   * delegate to helpers, so "[1, A::B] + 2" is rebuilt part by part.
   */
  public static String getDefaultValue(@Nullable final PsiElement element) {
    StringBuilder buf = new StringBuilder();
    if (element instanceof ParenthesizedExpression parenthesizedExpression) {
      return "(" + getDefaultValue(parenthesizedExpression.extract()) + ")";
    }
    if (element == null) return "";
    if (!(element instanceof PhpExpression)) {
      return getDefaultValue(element.getFirstChild());
    }
    if (element instanceof StringLiteralExpression) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, XmlStringUtil.escapeString(element.getText()), PhpHighlightingData.STRING);
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, element.getText(), PhpHighlightingData.NUMBER);
    }
    else if (element instanceof ArrayCreationExpression arrayCreation) {
      appendArrayCreation(arrayCreation, buf);
    }
    else if (element instanceof PhpReference reference) {
      appendReference(reference, buf);
    }
    else if (element instanceof BinaryExpression binaryExpression) {
      appendBinaryExpression(binaryExpression, buf);
    }
    else {
      QuickDocHighlightingHelper.appendStyledSignatureFragment(buf, element.getText(), PhpHighlightingData.IDENTIFIER);
    }
    return buf.toString();
  }

  private static void appendReference(@NotNull PhpReference reference, @NotNull StringBuilder buf) {
    // Text holding both "::" and "->", such as "Suit::Hearts->value", marks an enum case value; it
    // links to the class reference text and its name gets no "$".
    String refText = reference.getText();
    boolean enumValueRef = refText.contains("::") && refText.contains("->");
    StringBuilder builder = new StringBuilder();
    String classRefText = "";
    if (reference instanceof MemberReference memberReference) {
      PsiElement classRef = memberReference.getClassReference();
      if (classRef != null) {
        classRefText = classRef.getText();
        builder.append(classRefText);
        // Member references keep their qualifier, joined with "::" for static access and "->"
        // otherwise.
        builder.append(memberReference.isStatic() ? "::" : "->");
      }
    }
    // Field names other than enum values get a "$" prefix so properties read as variables; the
    // whole reference text picks primitive-type or constant styling.
    String name = reference instanceof FieldReference && !enumValueRef ? "$" + reference.getName() : reference.getName();
    QuickDocHighlightingHelper.appendStyledSignatureFragment(
      builder,
      name,
      PhpType.isPrimitiveType(refText) ? PhpHighlightingData.PRIMITIVE_TYPE_HINT : PhpHighlightingData.CONSTANT);

    // The link target is the full reference text (or only the class text for enum values) and the
    // visible text is the styled qualifier plus name.
    PhpNamedElementDocSource.appendLink(buf, enumValueRef ? classRefText : refText, builder.toString(), true);
  }

  /**
   * Renders "[k => v, w]", taking keys and values from hash elements and other children through
   * getDefaultValue.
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
    // Removes the separator left after the last element before closing the bracket.
    if (buf.length() >= 2) {
      buf.setLength(buf.length() - 2);
    }
    buf.append("]");
  }

  private static void appendBinaryExpression(@NotNull BinaryExpression binaryExpression, @NotNull StringBuilder buf) {
    buf.append(getDefaultValue(binaryExpression.getLeftOperand()));
    PsiElement operation = binaryExpression.getOperation();
    if (operation != null) {
      // The operator text is escaped because operators such as "<" or "&" would otherwise be read
      // as markup.
      buf.append(" ").append(XmlStringUtil.escapeString(operation.getText())).append(" ");
    }
    buf.append(getDefaultValue(binaryExpression.getRightOperand()));
  }

  /**
   * Attributes are internal when their FQN lies under a fixed internal-attribute namespace prefix;
   * such attributes are omitted from rendered signatures.
   */
  public static boolean isInternalAtribute(@NotNull final PhpAttribute attribute) {
    return isInternalAttributeFQN(attribute.getFQN());
  }

  public static boolean isInternalAttributeFQN(final @Nullable String fqn) {
    // A null FQN becomes "" and so never counts as internal.
    return StringUtil.startsWith(StringUtil.notNullize(fqn), "\\JetBrains\\PhpStorm\\Internal\\");
  }

  /**
   * Escapes script tags and any '<' that does not start a tag name or closing tag, and turns blank
   * lines into "<br>". For example "a < b" becomes "a &lt; b".
   */
  public static String prepareText(String text) {
    // "<script" starts with a letter, so the final regex would leave it alone; script tags are
    // therefore escaped explicitly first.
    String result = text.replace("<script", "&lt;script").replace("</script>", "&lt;/script&gt;");
    // Whitespace-only lines count as blank, so "a\n  \nb" becomes "a<br>b".
    result = result.replaceAll("\n\\s*\n", "<br>");
    return result.replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
  }

  public static String convertFromMarkdown(@NotNull Project project, @NotNull @NlsSafe String text) {
    // The converter's leading "<p>" is removed so the text can follow other content on the same
    // line, as getTagInfo does after a type.
    return StringUtil.trimStart(DocMarkdownToHtmlConverter.convert(project, text), "<p>");
  }

  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    PsiElement tagName = docTag.getFirstChild();
    if (tagName == null || !PARAM_TAG.equals(tagName.getText())) {
      return null;
    }

    PsiElement nextElement;
    for (nextElement = tagName; nextElement != null; nextElement = nextElement.getNextSibling()) {
      String paramName = getParamName(nextElement);
      if (paramName != null) {
        return paramName;
      }
    }
    // This fallback handles a name that was not parsed into the tag; at most one whitespace
    // element is skipped.
    nextElement = docTag.getNextPsiSibling();
    if (nextElement instanceof PsiWhiteSpace) {
      nextElement = nextElement.getNextSibling();
    }
    if (nextElement != null) {
      String candidateName = nextElement.getText();
      for (Parameter parameter : function.getParameters()) {
        if (candidateName.equals(parameter.getName())) {
          return candidateName;
        }
      }
    }
    return null;
  }

  @Nullable
  private static String getParamName(final PsiElement element) {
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
      String paramName = getParamName(docTag, function);
      PsiElement nextElement = tagName.getNextSibling();
      if (nextElement instanceof PsiWhiteSpace) {
        nextElement = nextElement.getNextSibling();
      }
      if (nextElement != null) {
        String text = nextElement.getText();
        if (!StringUtil.startsWithChar(text, '$') && !text.startsWith("&$") && (paramName == null || !paramName.equals(text))) {
          typeStrings.add(text);
          nextElement = nextElement.getNextSibling();
          // typeExpected is set by a "|" and cleared by the type that follows it.
          boolean typeExpected = false;
          while (nextElement != null) {
            IElementType currType = nextElement.getNode().getElementType();
            if (currType == PhpDocTokenTypes.DOC_PIPE) {
              typeExpected = true;
            }
            else if (!(nextElement instanceof PsiWhiteSpace)) {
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
    if (typeStrings.isEmpty()) {
      typeStrings.add("mixed");
    }
    return ArrayUtilRt.toStringArray(typeStrings);
  }

  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // A @param tag that names a "$" variable uses its resolved global type when that type is
    // non-empty; otherwise the raw strings are resolved one by one.
    if (docTag instanceof PhpDocParamTag && docTag.textContains('$')) {
      PhpType docType = ((PhpDocParamTag)docTag).getGlobalType();
      if (!docType.isEmpty()) {
        return docType;
      }
    }

    String[] typeStrings = getRawParamTypeStrings(docTag, function);
    PhpType paramType = new PhpType();
    for (String typeString : typeStrings) {
      paramType.add(getTypeString(typeString, function));
    }
    return paramType;
  }

  public static String getTypeString(@NotNull String text, @NotNull PhpPsiElement element) {
    // "$this", "self" and "static" are returned untouched; primitive, plural primitive, resource
    // and number types are made global, so "int" becomes "\int" and "\int" stays as is; any other
    // name is resolved against the namespace context of the element.
    String typeString = text;
    if ("$this".equals(text)) {
      return text;
    }
    if ("self".equals(text)) {
      return text;
    }
    if ("static".equals(text)) {
      return text;
    }

    if (PhpType.isPrimitiveType(typeString) || PhpType.isPluralPrimitiveType(typeString) || PhpType.isResourceOrNumberType(typeString)) {
      return StringUtil.startsWithChar(typeString, '\\') ? typeString : '\\' + typeString;
    }

    typeString = PhpReferenceImpl.findNamespaceName(typeString, element);

    return typeString;
  }

  @NotNull
  public static String getParamTagValue(final PhpDocTag paramTag, final Function function) {
    PsiElement childElement = paramTag.getFirstChild();
    if (childElement != null && PARAM_TAG.equals(childElement.getText())) {
      // The anchor is the parameter name, matched both bare and with "$", or when no name exists
      // the last raw type string.
      final String afterString = getParamName(paramTag, function);
      final String prefixedString = afterString != null ? "$" + afterString : null;
      final String afterTypeString;
      if (afterString == null) {
        String[] typeStrings = getRawParamTypeStrings(paramTag, function);
        afterTypeString = typeStrings[typeStrings.length - 1];
      }
      else {
        afterTypeString = afterString;
      }

      StringBuilder result = new StringBuilder();
      boolean isCollecting = false;
      while (childElement != null) {
        String elementText = childElement.getText();
        // Collection starts with the sibling after the first element matching the anchor and
        // continues to the end of the tag.
        if (isCollecting) {
          result.append(elementText);
        }
        if (elementText.equals(afterTypeString) || elementText.equals(prefixedString)) {
          isCollecting = true;
        }
        childElement = childElement.getNextSibling();
      }
      return result.toString().trim();
    }

    return "";
  }

  /**
   * Indicates if the given PHP element looks like single-line PHPDoc tag.
   */
  public static boolean isSimpleTag(final PsiElement element) {
    // Besides being a tag, the element must follow a leading asterisk, with at most one whitespace
    // element in between. A known tag name is enough; an unknown name qualifies when nothing
    // follows it, when the next element is a type, variable or reference, or when its value is
    // empty or starts with an identifier or text token.
    if (!(element instanceof PhpDocTag)) {
      return false;
    }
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
        if (childType == PhpDocElementTypes.phpDocType || childType == PhpDocElementTypes.phpDocVariable ||
            childType == PhpDocElementTypes.phpDocRef) {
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

  public static boolean isDocVarType(@Nullable String tagName) {
    // True for the tags whose type describes a variable: @var, @global and @type.
    return VAR_TAG.equals(tagName) || GLOBAL_TAG.equals(tagName) || TYPE_TAG.equals(tagName);
  }

  @NotNull
  public static String getTypePresentation(@NotNull Project project,
                                           @NotNull PhpType phpType,
                                           @Nullable PhpPsiElement scope) {
    // Same as the four-argument form without a declared type to sort by.
    return getTypePresentation(project, phpType, scope, null);
  }

  /**
   * Returns type presentation according to provided code style settings and element's declared type.
   * Types will be sorted by order of appearance in inline tag type hint, tag type hint or declared type.
   * <p>
   * Null types will be handled according to {@link PhpCodeStyleSettings#NULL_TYPE_POSITION} settings.
   *
   * @param project  project context (or {@link PhpPsiElement#getProject()} if no dedicated context element).
   * @param phpType  context-specific type with resolved {@code static}, {@code $this}, etc.
   * @param scope    context of the usage (or null if no dedicated scope).
   * @param sortBy   source element which will be used to sort type hints (usually it's tag type element if we generate PhpDoc or
   *                 declared type if we generate inline PhpDoc).
   * @return string representing PhpType presentation with resolved imports.
   */
  @NotNull
  public static String getTypePresentation(@NotNull Project project,
                                           @NotNull PhpType phpType,
                                           @Nullable PhpPsiElement scope,
                                           @Nullable PhpTypeDeclaration sortBy) {
    // Code-style settings are read only when a scope exists; without one there is no null
    // positioning and names stay fully qualified.
    PhpCodeStyleSettings codeStyleSettings =
      scope != null ? CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class) : null;
    var sorting = docTypesComparator(sortBy, codeStyleSettings);
    return toQualifiedPresentation(phpType.global(project), scope, codeStyleSettings, sorting);
  }

  public static Comparator<String> docTypesComparator(@Nullable PhpTypeDeclaration sortBy,
                                                      @Nullable PhpCodeStyleSettings codeStyleSettings) {
    Comparator<String> nullOrder = codeStyleSettings != null ? nullOrderSettingsComparator(codeStyleSettings) : null;
    Comparator<String> originalOrder = sortBy != null ? typeDeclarationComparator(sortBy) : String.CASE_INSENSITIVE_ORDER;
    return nullOrder == null ? originalOrder : nullOrder.thenComparing(originalOrder);
  }

  private static Comparator<String> nullOrderSettingsComparator(@NotNull PhpCodeStyleSettings settings) {
    // DONT_FORCE makes every pair equal here, so only the secondary order decides.
    if (settings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) {
      return (o1, o2) -> 0;
    }
    // "\null" is placed first or last depending on the setting; all other pairs tie and fall
    // through to the secondary comparator.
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

  private static Comparator<String> typeDeclarationComparator(@NotNull PhpTypeDeclaration element) {
    // Positions come from the first global type of each class reference in the declaration; types
    // missing from it go after all present ones, and equal positions (including two missing types)
    // fall back to case-insensitive order.
    List<String> references = ContainerUtil.map(element.getClassReferences(), reference -> reference.getDeclaredType().global(reference.getProject()).getTypes().iterator().next());

    return (o1, o2) -> {
      int i1 = references.indexOf(o1);
      int i2 = references.indexOf(o2);
      if (i1 == i2) {
        return String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
      }
      if (i1 < 0) {
        return 1;
      }
      if (i2 < 0) {
        return -1;
      }
      return Integer.compare(i1, i2);
    };
  }

  @NotNull
  public static PhpType getReturnType(@NotNull Function function) {
    PhpType type = getDeclaredOrInferredType(function);
    PhpType globalInferredType = type.global(function.getProject());
    return globalInferredType.filterUnknown().isEmpty() && !type.isEmpty() ? PhpType.MIXED : globalInferredType;
  }

  public static PhpType getParameterType(@NotNull Parameter parameter) {
    // A constant default whose type is not already in the declared or inferred type is added to
    // it, so a parameter typed Foo with such a default yields the union of Foo and the constant's
    // type.
    PhpType declaredOrInferredType = getDeclaredOrInferredType(parameter).global(parameter.getProject());
    ConstantReference defaultValue = ObjectUtils.tryCast(parameter.getDefaultValue(), ConstantReference.class);
    if (defaultValue != null && !PhpType.intersects(defaultValue.getType(), declaredOrInferredType)) {
      return PhpType.or(declaredOrInferredType, defaultValue.getType());
    }
    return declaredOrInferredType;
  }

  /**
   * A non-empty declared type wins over inference.
   */
  private static PhpType getDeclaredOrInferredType(@NotNull PhpTypedElement e) {
    PhpType declaredType = e.getDeclaredType();
    if (!declaredType.isEmpty()) {
      return declaredType;
    }
    return e.getInferredType();
  }

  @NotNull
  public static List<PhpDocTag> collectTagsConsideringInheritance(@NotNull Function function,
                                                                  @NlsSafe @NotNull final String tagName) {
    final List<PhpDocTag> tags = new SmartList<>();
    if (processFunction(function, tagName, tags)) {
      if (function instanceof Method) {
        PhpClassHierarchyUtils.processSuperMethods((Method)function,
                                                   (classMember, subClass, baseClass) -> processFunction((Method)classMember, tagName, tags));
      }
    }
    return tags;
  }

  private static boolean processFunction(@NotNull final Function function,
                                         @NotNull String name,
                                         @NotNull final List<PhpDocTag> tags) {
    if (!(function instanceof PhpDocMethod)) {
      final PhpDocComment comment = function.getDocComment();
      if (comment != null) {
        tags.addAll(Arrays.asList(comment.getTagElementsByName(name)));

        if (!comment.hasInheritDocTag()) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean hasOnlyNoInspectionTag(@NotNull PhpDocComment comment) {
    // Result is cached through NO_INSPECTION_TAG_PROVIDER.
    return getCachedValueStubBuildOptimized(comment, NO_INSPECTION_TAG_PROVIDER);
  }

  public static TodoItem[] getToDoItems(@NotNull Project project, @NotNull PsiFile file) {
    return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result
      .createSingleDependency(PsiTodoSearchHelper.getInstance(project).findTodoItemsLight(file), file));
  }

  public static boolean hasOnlyTagWithName(@NotNull PhpDocComment comment, @NlsSafe String tagName) {
    final List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    if (tags.size() != 1) {
      return false;
    }
    final PhpDocTag tag = ContainerUtil.getFirstItem(tags);
    if (tag != null && tagName.equalsIgnoreCase(tag.getName())) {
      for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!(child instanceof PsiWhiteSpace) && !(child instanceof PhpDocTag) && !PhpPsiUtil.isOfType(child, ALLOWED_PHP_DOC_TOKENS)) {
          return false;
        }
      }
    }
    else {
      return false;
    }
    return true;
  }

  @NotNull
  private static String toQualifiedPresentation(@NotNull PhpType phpType,
                                                @Nullable PhpPsiElement scope,
                                                PhpCodeStyleSettings codeStyleSettings,
                                                @Nullable Comparator<String> comparator) {
    // The type set is re-sorted when a comparator is given; since it is a TreeSet, types the
    // comparator calls equal, such as names differing only by case under the default order,
    // collapse into one entry.
    Set<String> types = phpType.getTypesSorted();
    if (comparator != null) {
      Set<String> sortedTypes = new TreeSet<>(comparator);
      sortedTypes.addAll(types);
      types = sortedTypes;
    }
    StringBuilder typeBuilder = new StringBuilder();

    boolean flag = false;
    for (String type : types) {
      // Type strings beginning with "?" are left out of the presentation.
      if (type.startsWith("?")) {
        continue;
      }

      // The flag marks that one type has been written, so "|" is placed only between types.
      if (!flag) {
        flag = true;
      }
      else {
        typeBuilder.append("|");
      }

      String normalizedType = PhpType.toString(type);
      // Intersection types are parenthesized only when other types are present, giving
      // "(A&B)|null" but plain "A&B" alone.
      boolean shouldWrap = PhpType.isIntersectionType(type) && types.size() > 1;
      // Assumes codeStyleSettings is non-null whenever scope is, as getTypePresentation
      // guarantees; FQNs are shortened relative to the scope unless the FQCN setting is on.
      if (scope != null && !codeStyleSettings.PHPDOC_USE_FQCN && PhpLangUtil.isFqn(normalizedType)) {
        typeBuilder.append(
          wrapGroupingTypes(PhpCodeInsightUtil.createQualifiedName(scope, normalizedType, true, true), shouldWrap));
      }
      else {
        typeBuilder.append(wrapGroupingTypes(normalizedType, shouldWrap));
      }
    }

    return typeBuilder.toString();
  }

  private static String wrapGroupingTypes(String normalizedType, boolean shouldWrap) {
    final String brackets = "(";
    final String bracketsEnd = ")";
    if (shouldWrap) {
      normalizedType = brackets + normalizedType + bracketsEnd;
    }
    return normalizedType;
  }

  public static boolean hasDocTagWithName(@NotNull PhpDocComment docComment, @NotNull String tagName) {
    // Uses the cached name-to-tags map, so the name must match getName() exactly.
    return !getTagsByName(docComment).get(tagName).isEmpty();
  }

  public static void processTagElementsByNames(@NotNull PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer, String... tagNames) {
    // Any null entry among the names means every tag; otherwise tags are streamed per requested
    // name in argument order, so a repeated name yields its tags twice.
    MultiMap<String, PhpDocTag> tagsByName = getTagsByName(comment);
    Stream<PhpDocTag> tagsToProcess =
      ContainerUtil.exists(tagNames, t -> t == null) ? tagsByName.values().stream() : Arrays.stream(tagNames).flatMap(t -> tagsByName.get(t).stream());
    tagsToProcess.forEach(consumer);
  }

  private static MultiMap<String, PhpDocTag> getTagsByName(@NotNull PhpDocComment comment) {
    return getCachedValueStubBuildOptimized(comment, GET_TAGS_BY_NAME_PROVIDER);
  }


  public static void processTagElementsByPredicate(@NotNull final PhpDocComment comment, @NotNull Consumer<? super PhpDocTag> consumer,
                                                   final @NotNull Predicate<? super PhpDocTag> predicate) {
    PhpDocCommentStub stub = comment instanceof PhpDocCommentImpl ? ((PhpDocCommentStub)((PhpDocCommentImpl)comment).getGreenStub()) : null;
    final List<PhpDocTag> value =
      stub != null
      ? CachedValuesManager
        .getCachedValue(comment, () -> CachedValueProvider.Result.createSingleDependency(getDocTagsFromStubs((PhpDocCommentStub)((PhpDocCommentImpl)comment).getGreenStub()), comment))
      : getCachedValueStubBuildOptimized(comment, AST_DOC_TAGS_PROVIDER);
    for (PhpDocTag tag : value) {
      ProgressManager.checkCanceled();
      if (predicate.test(tag)) {
        consumer.accept(tag);
      }
    }
  }

  private static List<PhpDocTag> getDocTagsFromStubs(final @Nullable PhpDocCommentStub stub) {
    List<PhpDocTag> res = new ArrayList<>();
    if (stub != null) {
      // Only children that are tag stubs are kept, each turned back into its PSI tag.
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
    // Only direct children are scanned; tags nested deeper are not collected.
    for (PsiElement child = comment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocTag) {
        res.add((PhpDocTag)child);
      }
    }
    return res;
  }

  public static void consumeTagElementsByName(@NotNull PhpDocComment comment,
                                              @Nullable String tagName,
                                              @NotNull Consumer<? super PhpDocTag> processor) {
    // A null tag name makes processTagElementsByNames pass every tag to the processor.
    processTagElementsByNames(comment, processor, tagName);
  }

  @NotNull
  public static Collection<TextRange> getRangesToHighlight(@NotNull PhpDocComment comment) {
    // Returns the parent-relative ranges of the comment's first and last child; the set merges
    // them when both children are the same element.
    return ContainerUtil.newHashSet(comment.getFirstChild().getTextRangeInParent(), comment.getLastChild().getTextRangeInParent());
  }

  public static void replaceFqnsWithImports(@NotNull PsiElement element) {
    // Does nothing without a scope that can hold use statements or when the code style keeps FQCNs
    // in PHPDoc.
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) {
      return;
    }

    PhpCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(scope.getContainingFile(), PhpCodeStyleSettings.class);
    if (codeStyleSettings.PHPDOC_USE_FQCN) {
      return;
    }

    // Each doc type with a name and a name identifier is imported if needed and, only when
    // importIfNeeded returns true, replaced by its short name.
    for (final PhpDocType docType : PsiTreeUtil.findChildrenOfAnyType(element, false, PhpDocType.class)) {
      if (StringUtil.isEmpty(docType.getName())) {
        continue;
      }
      if (((PhpDocTypeImpl)docType).getNameIdentifier() == null) {
        continue;
      }

      final String fqn = docType.getFQN();
      if (PhpCodeEditUtil.importIfNeeded(docType, fqn, scope)) {
        PhpImportClassIntention.replaceClassReference(docType, PhpLangUtil.toShortName(fqn));
      }
    }
  }

  public static String getTagInfo(PhpDocTag tag, boolean isGenerationForRenderedDoc) {
    // Produces the type (followed by a non-breaking space when the tag has one) and then the tag
    // value converted from Markdown.
    StringBuilder buf = new StringBuilder();
    PhpType type = tag.getType();
    if (!type.isEmpty()) {
      PhpNamedElementDocSource.appendTypeFromDocTag(buf, tag, isGenerationForRenderedDoc);
      buf.append(HtmlChunk.nbsp());
    }
    String tagValue = getTagValue(tag, isGenerationForRenderedDoc);
    buf.append(PhpDocUtil.convertFromMarkdown(tag.getProject(), tagValue));
    return buf.toString();
  }

  public static TextAttributes getAttributes(TextAttributesKey textAttributesKey) {
    // Reads colors from the global editor scheme, not a per-editor one.
    return EditorColorsManager.getInstance().getGlobalScheme().getAttributes(textAttributesKey);
  }

  public static boolean unresolvedLink(@Nullable String linkValue, @Nullable PsiElement context) {
    // Null input or dumb mode (indexing) counts as unresolved, so no link is produced while
    // indexes are unavailable.
    if (linkValue == null || context == null || DumbService.getInstance(context.getProject()).isDumb()) {
      return true;
    }
    return PhpDocLinkResolver.resolve(linkValue, context).isEmpty();
  }

  public static PhpDocTag getFinalDocTag(final PhpNamedElement element) {
    // Returns the element's own @final tag or one reached through inherited comments; an element
    // without any doc comment returns null at once.
    final PhpDocComment docComment = element.getDocComment();
    if (docComment == null) return null;
    PhpDocTag tag = ArrayUtil.getFirstElement(docComment.getTagElementsByName(FINAL_TAG));
    if (tag == null) {
      tag = getFinalTagFromSuperComments(element);
    }
    return tag;
  }

  @Nullable
  private static PhpDocTag getFinalTagFromSuperComments(final PhpNamedElement element) {
    final Ref<PhpDocTag> finalTag = new Ref<>(null);
    element.processDocs(docComment -> {
      if (docComment == null) {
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

  @Nullable
  public static InspectionElement tryResolveSuppressedInspection(String shortName, PsiElement context) {
    if (StringUtil.isEmpty(shortName)) return null;
    var project = context.getProject();
    var profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    var toolWrapper = profile.getInspectionTool(shortName, project);
    if (toolWrapper == null) return null;
    return new InspectionElement(toolWrapper, PsiManager.getInstance(project));
  }

  private static List<TextRange> getAllToDo(@NotNull PhpDocComment docComment) {
    // Ranges are in file offsets, the same coordinates as element text ranges used by appendTodo.
    PsiFile file = docComment.getContainingFile();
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

  private static @NotNull String getString(@NotNull PsiElement element) {
    String text = element.getText();
    if (text.toLowerCase(Locale.ROOT).equals("todo") || text.toLowerCase(Locale.ROOT).equals("fixme")) {
      text = text.toUpperCase(Locale.ROOT) + ": ";
    }
    if (element instanceof PhpDocTag phpdocTag) {
      String tagName = phpdocTag.getName().toLowerCase(Locale.ROOT);
      PsiElement lastChild = phpdocTag.getLastChild();
      if (lastChild != null) {
        if (tagName.equals(TODO_TAG)) {
          text = "TODO: " + lastChild.getText();
        }
        else if (tagName.equals("@fixme")) {
          text = "FIXME: " + lastChild.getText();
        }
      }
    }
    return text;
  }
}
