/*
 * Static helpers that read PhpDoc comment trees and turn them into HTML fragments, parameter data
 * and types. appendDescription is the shared walker. getTagValue and getDescription feed it one
 * sibling at a time and stop at the first false return. Inline {@link}/{@see} tags are rendered as
 * anchors along the way. The @param helpers build on the private getParamName, which tells a
 * parameter name from a type token. getRawParamTypeStrings, getParamType and getParamTagValue then
 * use that split. collectTagsConsideringInheritance gathers tags up the method hierarchy while
 * each doc comment it meets reports an inheritdoc tag.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_END;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_START;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_IDENTIFIER;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LBRACE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LEADING_ASTERISK;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_PIPE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_RBRACE;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_TAG_NAME;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_TEXT;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocAttributeList;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocRef;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocSpecialTag;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocTagValue;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocType;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocVariable;

/**
 * Holds only static members and a private constructor, so it is never instantiated.
 */
public class PhpDocUtil {
  private PhpDocUtil() {
  }

  public static final String API_TAG = "@api";
  public static final String AUTHOR_TAG = "@author";
  public static final String CATEGORY_TAG = "@category";
  public static final String COPYRIGHT_TAG = "@copyright";
  public static final String DEPRECATED_TAG = "@deprecated";
  public static final String EXAMPLE_TAG = "@example";
  public static final String FILESOURCE_TAG = "@filesource";
  public static final String GLOBAL_TAG = "@global";
  public static final String IGNORE_TAG = "@ignore";
  public static final String INTERNAL_TAG = "@internal";
  public static final String LICENSE_TAG = "@license";
  public static final String LINK_TAG = "@link";
  public static final String METHOD_TAG = "@method";
  public static final String PACKAGE_TAG = "@package";
  public static final String PARAM_TAG = "@param";
  public static final String PROPERTY_TAG = "@property";
  public static final String PROPERTY_READ_TAG = "@property-read";
  public static final String PROPERTY_WRITE_TAG = "@property-write";
  public static final String RETURN_TAG = "@return";
  public static final String SEE_TAG = "@see";
  public static final String SINCE_TAG = "@since";
  public static final String SUBPACKAGE_TAG = "@subpackage";
  public static final String THROWS_TAG = "@throws";
  public static final String TODO_TAG = "@todo";
  public static final String USES_TAG = "@uses";
  public static final String USED_BY_TAG = "@used-by";
  public static final String VAR_TAG = "@var";
  public static final String VERSION_TAG = "@version";
  public static final String INHERITDOC_TAG = "@inheritdoc";
  public static final String MIXIN_TAG = "@mixin";
  public static final String[] ALL_TAGS = {API_TAG, AUTHOR_TAG, CATEGORY_TAG, COPYRIGHT_TAG, DEPRECATED_TAG, EXAMPLE_TAG, FILESOURCE_TAG,
    GLOBAL_TAG, IGNORE_TAG, INTERNAL_TAG, LICENSE_TAG, LINK_TAG, METHOD_TAG, PACKAGE_TAG, PARAM_TAG,
    PROPERTY_TAG, PROPERTY_READ_TAG, PROPERTY_WRITE_TAG, RETURN_TAG, SEE_TAG, SINCE_TAG, SUBPACKAGE_TAG, THROWS_TAG, TODO_TAG, USES_TAG,
    USED_BY_TAG, VAR_TAG, VERSION_TAG, INHERITDOC_TAG, MIXIN_TAG};

  /**
   * Set view of ALL_TAGS for the exact, case-sensitive name lookup in isSimpleTag, filled once by
   * the static block below.
   */
  private static final Set<String> ALL_TAGS_MAP = new HashSet<>();

  static {
    Collections.addAll(ALL_TAGS_MAP, ALL_TAGS);
  }

  /**
   * Builds the value from the tag's own trailing value child and then from the siblings after the
   * tag. It stops when appendDescription reports a block tag, a special tag or the comment end.
   * The result is trimmed.
   */
  public static String getTagValue(PsiElement tagElement) {
    StringBuilder valueBuf = new StringBuilder();
    PsiElement lastChild = tagElement.getLastChild();

    // A tag whose last child is not a value node contributes only its following siblings.
    if (lastChild != null && PhpPsiUtil.isOfType(lastChild, phpDocTagValue)) {
      appendDescription(valueBuf, lastChild);
    }
    for (PsiElement nextElement = tagElement.getNextSibling(); nextElement != null; nextElement = nextElement.getNextSibling()) {
      if (!appendDescription(valueBuf, nextElement)) break;
    }

    return valueBuf.toString().trim();
  }

  @NotNull
  public static String getDescription(@Nullable PhpDocComment docComment) {
    if (docComment == null) {
      return "";
    }
    StringBuilder descBuf = new StringBuilder();
    for (PsiElement child = docComment.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!appendDescription(descBuf, child)) break;
    }

    String html = PhpDocMarkdownUtil.markdown2Html(descBuf.toString().trim());

    return html;
  }

  /**
   * Returns true when the caller should go on to the next sibling, false when the description
   * ends. A null AST node also ends it.
   */
  private static boolean appendDescription(StringBuilder buf, PsiElement element) {
    ASTNode childNode = element.getNode();
    if (childNode == null) {
      return false;
    }
    IElementType currType = childNode.getElementType();
    if (currType == DOC_COMMENT_END || currType == phpDocSpecialTag) {
      return false;
    }

    // A tag whose previous sibling is '{' is inline. The generic branch below already appended
    // that brace as the last character, so it is removed before the rendered tag is added. Any
    // other tag with a previous node stops collection. A tag lacking a previous sibling or node
    // falls through and is appended as plain text.
    if (element instanceof PhpDocTag) {
      final PsiElement prevChild = element.getPrevSibling();
      if (prevChild != null) {
        final ASTNode prevNode = prevChild.getNode();
        if (prevNode != null) {
          if (prevNode.getElementType() != DOC_LBRACE) {
            return false;
          }
          else {
            buf.deleteCharAt(buf.length() - 1);
            buf.append(processInlineTag(element));
            return true;
          }
        }
      }
    }
    else if (currType == phpDocTagValue) {
      // Copies the value's children verbatim, except runs of the form '{' + tag name ... '}',
      // which are rendered through appendInlineTag.
      PsiElement valueChild = element.getFirstChild();
      while (valueChild != null) {
        boolean atInlineTag = false;
        if (PhpPsiUtil.isOfType(valueChild, DOC_LBRACE)) {
          PsiElement next = valueChild.getNextSibling();
          if (PhpPsiUtil.isOfType(next, DOC_TAG_NAME)) {
            atInlineTag = true;
            String tagName = next.getText();
            StringBuilder valueBuf = new StringBuilder();
            next = next.getNextSibling();
            while (next != null && !PhpPsiUtil.isOfType(next, DOC_RBRACE)) {
              valueBuf.append(next.getNode().getChars());
              next = next.getNextSibling();
            }
            appendInlineTag(buf, tagName, valueBuf.toString().trim());
            // No closing brace before the value ends: the tag has already been rendered with all
            // remaining text, so the loop stops.
            if (next == null) {
              break;
            }
            // Moving onto the '}' lets the getNextSibling below step past it, and atInlineTag
            // keeps the brace itself out of the output.
            valueChild = next;
          }
        }
        if (!atInlineTag) {
          buf.append(valueChild.getNode().getChars());
        }
        valueChild = valueChild.getNextSibling();
      }
      return true;
    }

    // Comment start markers and leading asterisks are dropped; every other element's text is kept.
    if (currType != DOC_LEADING_ASTERISK && currType != DOC_COMMENT_START) {
      String elementText = element.getText();
      // Whitespace spanning lines is cut just after its last newline, which drops the indentation
      // before the next asterisk; "\n   " becomes "\n".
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

  private static String processInlineTag(PsiElement tagElement) {
    ASTNode node = tagElement.getNode();
    StringBuilder outBuf = new StringBuilder();

    if (node != null) {
      String tagName = null;
      String tagValue = null;
      StringBuffer textBuf = new StringBuffer();

      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == DOC_TAG_NAME) {
          tagName = child.getText();
        }
        else if (child.getElementType() == phpDocTagValue) {
          for (ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
            IElementType valueType = valueChild.getElementType();
            if (valueType == DOC_RBRACE) {
              tagValue = textBuf.toString().trim();
              textBuf = new StringBuffer();
            }
            else {
              textBuf.append(valueChild.getText());
            }
          }
        }
      }

      String textAfter = textBuf.toString();
      if (tagName == null || tagValue == null) {
        return markAsError(tagElement.getText());
      }

      appendInlineTag(outBuf, tagName, tagValue);
      outBuf.append(textAfter);
      return outBuf.toString();
    }

    return markAsError(tagElement.getText());
  }

  private static void appendInlineTag(@NotNull StringBuilder outBuf,
                                      @NotNull String tagName,
                                      @NotNull String tagValue) {
    if (LINK_TAG.equals(tagName) || SEE_TAG.equals(tagName)) {
      // The first space-separated chunk is the target. The description is the value with that
      // target text removed and trimmed. For "\Foo::bar the method" the target is "\Foo::bar" and
      // the text is "the method". An empty description falls back to the target.
      String[] chunks = tagValue.split(" ");
      if (chunks.length > 0) {
        String linkValue = chunks[0].trim();
        String linkDesc = tagValue.replace(linkValue, "").trim();
        outBuf.append("<a href='");
        if (!linkValue.startsWith("http://") && !linkValue.startsWith("https://")) {
          outBuf.append("psi_element://");
        }
        outBuf.append(linkValue).append("'>").append(linkDesc.length() > 0 ? linkDesc : linkValue).append("</a>");
      }
    }
    else if (INHERITDOC_TAG.equals(tagName)) {
      outBuf.append(tagName);
    }
  }

  /**
   * Wraps the raw tag text in red underline markup so a malformed inline tag stays visible in the
   * rendered description.
   */
  private static String markAsError(String text) {
    return "<u color='red'>" + text + "</u>";
  }

  /**
   * Renders only the declaration header. It walks the element's children until a group statement,
   * '{' or ':' appears, which excludes the body and any return type. The name becomes a link,
   * extends/implements lists become linked, comma-separated references, and other children pass
   * through prepareText.
   */
  public static String extractDefinition(PhpNamedElement psiElement) {
    StringBuilder buf = new StringBuilder();

    for (PsiElement child = psiElement.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode node = child.getNode();

      if (node != null) {
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(node.getElementType()) || node.getElementType() == PhpTokenTypes.chLBRACE ||
            node.getElementType() == PhpTokenTypes.opCOLON) {
          break;
        }
      }

      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.IDENTIFIER)) {
        // Member FQNs use '.' between class and member; rewriting gives the PHP form, so
        // "\A\B.foo" becomes "\A\B::foo".
        PhpNamedElementDocSource.appendLink(buf, psiElement.getFQN().replace(".", "::"), psiElement.getNamespaceName());
      }
      else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        List<ClassReference> elements =
          child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements() : ((ImplementsList)child).getReferenceElements();
        // An empty list writes nothing, not even the keyword.
        if (!elements.isEmpty()) {
          buf.append(child instanceof ExtendsList ? "extends " : "implements ");
          for (ClassReference element : elements) {
            PhpNamedElementDocSource.appendLink(buf, element.getFQN(), element.getNamespaceName());
            buf.append(", ");
          }
          // Drops the ", " left after the last reference.
          buf.delete(buf.length() - 2, buf.length());
        }
      }
      else {
        buf.append(prepareText(child.getText()));
      }
    }

    return buf.toString().trim();
  }

  /**
   * Maps <code> to <pre> and escapes script tags. Each blank line with its surrounding newlines
   * collapses to <br>. Finally any '<' not followed by a letter or '/' is escaped, so "a < b"
   * becomes "a &lt; b" and a trailing "<" becomes "&lt;". The script replacements come first, so
   * the final pattern never sees "<script".
   */
  public static String prepareText(String text) {
    String result = text.replace("<code>", "<pre>").replace("</code>", "</pre>").replace("<script", "&lt;script")
      .replace("</script>", "&lt;/script&gt;").replaceAll("\n\\s*\n", "<br>")
      .replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
    return result;
  }

  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    PsiElement tagName = docTag.getFirstChild();
    if (tagName == null) {
      return null;
    }
    if (!"@param".equals(tagName.getText())) {
      return null;
    }

    String name;
    PsiElement nextElement = tagName;
    while (nextElement != null) {
      name = getParamName(nextElement);
      if (name != null) {
        return name;
      }
      nextElement = nextElement.getNextSibling();
    }

    // Fallback for a name written without "$": the next non-whitespace sibling after the tag name
    // counts only if it equals a real parameter name.
    nextElement = tagName.getNextSibling();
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

    int unlimitedPos = text.indexOf(",...");  // consider: /** foo @param $x,... */
    if (unlimitedPos > 0) {
      text = text.substring(0, unlimitedPos);
    }
    return text;
  }

  @NotNull
  public static String[] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
    PsiElement tagName = docTag.getFirstChild();
    List<String> typeStrings = new ArrayList<>();

    if (tagName != null && "@param".equals(tagName.getText())) {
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
          boolean typeExpected = false;

          while (nextElement != null) {
            IElementType currType = nextElement.getNode().getElementType();

            if (currType == DOC_PIPE) {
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

    // The result is never empty: no type yields ["mixed"], which getParamTagValue relies on when
    // it takes the last element.
    if (typeStrings.isEmpty()) {
      typeStrings.add("mixed");
    }

    String[] typeArray = ArrayUtil.toStringArray(typeStrings);

    return typeArray;
  }

  /**
   * Prefers the type parsed by a PhpDocParamTag whose text contains '$', when that type is
   * non-empty. Otherwise it unions the raw type strings, each qualified through getTypeString
   * against the function.
   */
  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    if (docTag instanceof PhpDocParamTag && docTag.textContains('$')) {
      PhpType docType = docTag.getType();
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

  /**
   * "$this", "self" and "static" are returned unchanged. Class names are resolved through
   * findNamespaceName in the element's context. Primitive names are made global, so "int" becomes
   * "\int" and "\int" stays as is.
   */
  public static String getTypeString(@NotNull String text, @NotNull PhpPsiElement element) {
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

    if (!PhpType.isPrimitiveType(typeString) && !PhpType.isPluralPrimitiveType(typeString)) {
      typeString = PhpReferenceImpl.findNamespaceName(typeString, element);
    }
    else if (!StringUtil.startsWithChar(typeString, '\\')) {
      typeString = "\\" + typeString;
    }

    return typeString;
  }

  @NotNull
  public static String getParamTagValue(PhpDocTag paramTag, Function function) {
    PsiElement childElement = paramTag.getFirstChild();
    if (childElement != null && "@param".equals(childElement.getText())) {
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
        if (elementText.equals(afterString) || elementText.equals(prefixedString)) {
          isCollecting = true;
        }
        childElement = childElement.getNextSibling();
      }

      String trimmed = result.toString().trim();

      return trimmed;
    }

    return "";
  }

  /**
   * True only for a tag that starts a comment line, meaning a leading asterisk precedes it,
   * allowing one whitespace in between. It must then have a known tag name, nothing after the
   * name, a type/variable/reference next, or a value that is empty or begins with an identifier or
   * plain text. Inline tags after '{' fail the asterisk check.
   */
  public static boolean isSimpleTag(PsiElement element) {
    if (!(element instanceof PhpDocTag)) {
      return false;
    }

    PsiElement prev = element.getPrevSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    IElementType prevType = PsiUtilCore.getElementType(prev);
    if (prevType == DOC_LEADING_ASTERISK || prevType == DOC_COMMENT_LEADING_ASTERISK) {
      PsiElement child = element.getFirstChild();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      if (PhpPsiUtil.isOfType(child, DOC_TAG_NAME)) {
        if (ALL_TAGS_MAP.contains(child.getText())) {
          return true;
        }
        child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (child == null) {
          return true;
        }
        IElementType childType = child.getNode().getElementType();
        if (childType == phpDocType || childType == phpDocVariable || childType == phpDocRef) {
          return true;
        }
        if (childType == phpDocTagValue) {
          child = child.getFirstChild();
          if (child == null || PhpPsiUtil.isOfType(child, DOC_IDENTIFIER) || PhpPsiUtil.isOfType(child, DOC_TEXT)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Climbs the ancestors and stops at the enclosing file or doc comment, so an attribute list
   * outside the current comment is never reported.
   */
  public static boolean isInsidePhpDocAttributeList(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();

    while (parent != null && !(parent instanceof PsiFile) && !(parent instanceof PhpDocComment)) {
      if (PhpPsiUtil.isOfType(parent, phpDocAttributeList)) {
        return true;
      }
      parent = parent.getParent();
    }

    return false;
  }

  public static boolean isDocVarType(@Nullable String tagName) {
    // "@type" is treated like @var and @global here even though it has no constant.
    return VAR_TAG.equals(tagName) || GLOBAL_TAG.equals(tagName) || "@type".equals(tagName);
  }

  /**
   * The type is first made global. Without a scope, or with the PHPDOC_USE_FQCN setting on, it is
   * printed fully qualified; otherwise it is shortened relative to the scope.
   */
  public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope) {
    PhpCodeStyleSettings phpCodeStyleSettings = CodeStyleSettingsManager.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
    PhpType globalType = phpType.global(project);
    return scope != null && !phpCodeStyleSettings.PHPDOC_USE_FQCN
           ? PhpCodeInsightUtil.toQualifiedPresentation(globalType, scope)
           : globalType.toStringResolved();
  }

  public static PhpType getReturnType(@NotNull Function function) {
    return getDeclaredOrInferredType(function);
  }

  public static PhpType getParameterType(@NotNull Parameter parameter) {
    return getDeclaredOrInferredType(parameter);
  }

  /**
   * A non-empty declared type wins; otherwise the inferred type is made global relative to the
   * element's own location.
   */
  private static PhpType getDeclaredOrInferredType(@NotNull PhpTypedElement e) {
    PhpType declaredType = e.getDeclaredType();
    if (!declaredType.isEmpty()) {
      return declaredType;
    }
    return e.getInferredType().globalLocationAware(e);
  }

  @NotNull
  public static List<PhpDocTag> collectTagsConsideringInheritance(@NotNull Function function, @NotNull String tagName) {
    final List<PhpDocTag> tags = ContainerUtil.newSmartList();
    if (processFunction(function, tagName, tags) && function instanceof Method) {
      PhpClassHierarchyUtils.processSuperMembers((Method)function, (classMember, subClass, baseClass) -> {
        // The callback returns processFunction's result, which is false once a super member's doc
        // comment lacks an inheritdoc tag, signalling that no further ancestors are needed.
        return processFunction((Method)classMember, tagName, tags);
      });
    }
    return tags;
  }

  /**
   * Adds the comment's tags with the given name and returns whether inheritance continues.
   * Comments without an inheritdoc tag still add their tags but return false. A missing comment,
   * or a PhpDocMethod, adds nothing and returns true.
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
}
