/*
 * Static helpers that turn PhpDoc PSI trees into HTML-like documentation text and into parameter
 * type information. getTagValue and getDescription walk sibling elements through
 * appendDescription, which decides where the free text ends. Inline tags are rendered by
 * processInlineTag, and text is escaped by prepareText. The parameter helpers build on one
 * another: getParamName and getRawParamTypeStrings read the tokens that follow "@param".
 * getParamType and getParamTagValue then use those results for types and for the text after the
 * name.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocUtil {


  private PhpDocUtil() {
  }

  /**
   * Starts with the trimmed text of the tag's own value node, if its last child is one. It then
   * appends the following siblings until appendDescription refuses one, such as the next block tag
   * or the comment end.
   */
  public static String getTagValue(PsiElement tagElement) {
    final StringBuffer valueBuf = new StringBuffer();
    final PsiElement lastChild = tagElement.getLastChild();
    if (lastChild != null) {
      final ASTNode lastNode = lastChild.getNode();
      if (lastNode != null && lastNode.getElementType() == PhpDocElementTypes.phpDocTagValue) {
        valueBuf.append(lastNode.getText().trim());
      }
    }
    PsiElement nextElement = tagElement.getNextSibling();
    while (nextElement != null) {
      if (!appendDescription(valueBuf, nextElement)) break;
      nextElement = nextElement.getNextSibling();
    }

    return valueBuf.toString().trim();
  }

  /**
   * Walks the comment from its first child, so only the free text before the first block tag or
   * special tag is kept, and then escapes it with prepareText.
   */
  public static String getDescription(PhpDocComment docComment) {
    final StringBuffer descBuf = new StringBuffer();
    PsiElement child = docComment.getFirstChild();
    while (child != null) {
      if (!appendDescription(descBuf, child)) break;
      child = child.getNextSibling();
    }

    return prepareText(descBuf.toString().trim());
  }

  /**
   * Returns false to stop the caller's walk, and true to continue. A tag preceded by '{' is an
   * inline tag and is appended as rendered HTML. A tag preceded by anything else ends the text. A
   * tag with no previous sibling, or whose previous sibling has no node, falls through and is
   * appended as plain text.
   */
  private static boolean appendDescription(final StringBuffer buf, final PsiElement element) {
    final ASTNode childNode = element.getNode();
    if (childNode == null) return false;
    IElementType currType = childNode.getElementType();
    if (currType == PhpDocTokenTypes.DOC_COMMENT_END) return false;
    if (currType == PhpDocElementTypes.phpDocSpecialTag) return false;
    if (currType == PhpDocElementTypes.phpDocTag) {
      final PsiElement prevChild = element.getPrevSibling();
      if (prevChild != null) {
        final ASTNode prevNode = prevChild.getNode();
        if (prevNode != null) {
          if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) return false;

          buf.append(processInlineTag(element));
          return true;
        }
      }
    }

    // Leading asterisks, the comment opener and the '{' of an inline tag carry no text and are
    // dropped.
    if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START && currType != PhpDocTokenTypes.DOC_LBRACE) {
      String elementText = element.getText();
      // Whitespace that spans lines is cut just after its last newline, so the indentation before
      // the next asterisk is lost: "\n   " becomes "\n".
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
    final ASTNode node = tagElement.getNode();
    final StringBuilder outBuf = new StringBuilder();
    if (node != null) {
      String tagName = null;
      String tagValue = null;
      StringBuffer textBuf = new StringBuffer();
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
          tagName = child.getText();
        }
        else if (child.getElementType() == PhpDocElementTypes.phpDocTagValue) {
          for (ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
            final IElementType valueType = valueChild.getElementType();
            if (valueType == PhpDocTokenTypes.DOC_RBRACE) {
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
      if (tagValue != null && "@link".equals(tagName)) {
        String[] chunks = tagValue.split(" ");
        if (chunks.length > 0) {
          String linkValue = chunks[0].trim();
          String linkDesc = tagValue.replace(linkValue, "").trim();
          outBuf.append("<a href='");
          if (!linkValue.startsWith("http://") && !linkValue.startsWith("https://")) {
            outBuf.append("psi_element://");
          }
          outBuf.append(linkValue);
          outBuf.append("'>");
          outBuf.append(linkDesc.length() > 0 ? linkDesc : linkValue).append("</a>");
          outBuf.append(textAfter);
          return outBuf.toString();
        }
      }
    }
    return markAsError(tagElement.getText());
  }

  private static String markAsError(String text) {
    return "<u color='red'>" + text + "</u>";
  }

  /**
   * Renders a declaration up to its body, stopping at a group statement or '{'. The identifier
   * becomes a link to the element's FQN with '.' turned into '::'. Extends and implements lists
   * become comma-separated class links, and every other child is appended as escaped text.
   */
  public static String extractDefinition(PhpNamedElement psiElement) {
    final StringBuilder buf = new StringBuilder();

    PsiElement child = psiElement.getFirstChild();
    while (child != null) {
      final ASTNode node = child.getNode();
      if (node != null &&
          (node.getElementType() == PhpElementTypes.GROUP_STATEMENT || 
          node.getElementType() == PhpTokenTypes.chLBRACE)) break;
      if (child.getNode().getElementType() == PhpTokenTypes.IDENTIFIER) {
        PhpNamedElementDocSource.appendLink(buf, psiElement.getFQN().replace(".", "::"), psiElement.getNamespaceName());
      } else if (child instanceof ExtendsList || child instanceof ImplementsList) {
        ClassReference[] elements = child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements() : ((ImplementsList)child).getReferenceElements();
        if (elements.length > 0) {
          buf.append(child instanceof ExtendsList ? "extends " : "implements ");
          for (ClassReference element : elements) {
            PhpNamedElementDocSource.appendLink(buf, element.getFQN(), element.getNamespaceName());
            buf.append(", ");
          }
          // Removes the ", " left after the last class link.
          buf.delete(buf.length() - 2, buf.length());

        }
      } else {
        buf.append(prepareText(child.getText()));
      }
      child = child.getNextSibling();
    }

    return buf.toString().trim();
  }


  /**
   * Turns <code> into <pre>, escapes script tags, and turns blank lines into <br>. It then escapes
   * any '<' not followed by a letter or '/', including one at the end. For example, "a < b"
   * becomes "a &lt; b".
   */
  public static String prepareText(String text) {
    String result = text.replace("<code>", "<pre>").replace("</code>", "</pre>");
    result = result.replace("<script", "&lt;script").replace("</script>", "&lt;/script&gt;").replaceAll("\n\\s*\n", "<br>");
    result = result.replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
    return result;
  }

  @Nullable
  public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
    final PsiElement tagName = docTag.getFirstChild();
    if (tagName != null && "@param".equals(tagName.getText())) {
      PsiElement nextElement = tagName;
      while (nextElement != null) {
        String text = nextElement.getText();
        if (StringUtil.startsWithChar(text, '$')) {
          return text.substring(1);
        }
        if (text.startsWith("&$")) {
          return text.substring(2);
        }
        nextElement = nextElement.getNextSibling();
      }

      nextElement = docTag.getNextPsiSibling();
      if (nextElement != null && nextElement instanceof PsiWhiteSpace) {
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
    }

    return null;
  }

  @NotNull
  public static String[] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
    final PsiElement tagName = docTag.getFirstChild();
    List<String> typeStrings = new ArrayList<String>();
    if (tagName != null && "@param".equals(tagName.getText())) {
      String paramName = getParamName(docTag, function);

      PsiElement nextElement = tagName.getNextSibling();
      if (nextElement != null && nextElement instanceof PsiWhiteSpace) {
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
            if (currType == PhpDocTokenTypes.DOC_PIPE) {
              typeExpected = true;
            }
            else if (!(nextElement instanceof PsiWhiteSpace)) {
              if (!typeExpected) break;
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

    return ArrayUtil.toStringArray(typeStrings);
  }

  /**
   * The tag's own resolved type is used only for a PhpDocParamTag whose text contains '$'. An
   * empty resolved type falls back to resolving each raw type string against the function.
   */
  public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
    // prefer the type the param tag resolves itself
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
   * "$this", "self" and "static" pass through unchanged. Primitive names gain a leading backslash,
   * so "int" becomes "\int". Any other name is resolved to a namespace-qualified form relative to
   * the given element.
   */
  public static String getTypeString(String text, PhpPsiElement element) {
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

    if (PhpType.isPrimitiveType(typeString) || PhpType.isPluralPrimitiveType(typeString)) {
      return StringUtil.startsWithChar(typeString, '\\') ? typeString : "\\" + typeString;
    }
    typeString = PhpReferenceImpl.findNamespaceName(typeString, element);

    return typeString;
  }

  @NotNull
  public static String getParamTagValue(final PhpDocTag paramTag, final Function function) {
    final PsiElement childs = paramTag.getFirstChild();
    if (childs != null && "@param".equals(childs.getText())) {
      String afterString = PhpDocUtil.getParamName(paramTag, function);
      String prefixedString = afterString != null? '$'+afterString:null;
      if (afterString == null) {
        String[] typeStrings = PhpDocUtil.getRawParamTypeStrings(paramTag, function);
        afterString = typeStrings[typeStrings.length-1];
      }
      StringBuilder result = new StringBuilder();
      boolean isCollectng = false;
      PsiElement childElement = childs;
      while (childElement != null) {
        String elementText = childElement.getText();
        if (isCollectng) {
          result.append(elementText);
        }

        if (elementText.equals(afterString)|| elementText.equals(prefixedString)) {
          isCollectng = true;
        }
        childElement = childElement.getNextSibling();
      }
      return result.toString().trim();
    }
    return "";
  }
  
  /**
   * Only return and param tags count; other tags leave this false.
   */
  private static boolean hasPHPDocTags(@NotNull PhpDocComment phpDocComment) {
    if (phpDocComment.getReturnTag() != null) {
      return true;
    }
    if (phpDocComment.getParamTags().size()>0) {
      return true;
    }
    return false;
  }
  
  /**
   * An element with no doc comment has no tags, so the result is false.
   */
  public static boolean hasDocCommentWithPHPDocTags(@NotNull PhpNamedElement phpNamedElement) {
    final PhpDocComment phpDocComment = phpNamedElement.getDocComment();
    if (phpDocComment == null) {
      return false;
    }
    return hasPHPDocTags(phpDocComment);
  }
}
