/*
 * Extracts documentation for a method declared in a PHPDoc method tag by walking the doc comment
 * that owns the method element. All of this runs in the constructor, so the fields are filled
 * before any getter is called. Each special tag whose method child's first element text equals the
 * method name supplies the signature, the description and the return type. The getters hand these
 * back, and the title falls back to the element's own text.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodSource extends PhpClassMemberDocSource {
  private final PhpDocMethod myMethod;

  /**
   * These three stay null when there is no doc comment, the method has no name, or no tag matches;
   * a later matching tag overwrites an earlier one.
   */
  private String myType;
  private String mySignature;
  private String myDescription;

  public PhpDocMethodSource(@NotNull PhpDocMethod method) {
    super(method);

    this.myMethod = method;
    processDocComment();
  }

  private void processDocComment() {
    final PhpDocComment docComment = myMethod.getDocComment();
    if (docComment == null) {
      return;
    }

    final String methodName = myMethod.getName();
    if (methodName == null) {
      return;
    }

    PsiElement child = docComment.getFirstChild();
    while (child != null) {
      final ASTNode childNode = child.getNode();
      // Only special tag nodes are inspected; other children, including ones without an AST node,
      // are stepped over.
      if (childNode == null || childNode.getElementType() != PhpDocElementTypes.phpDocSpecialTag) {
        child = child.getNextSibling();
        continue;
      }

      // Per-tag state: a description counts only if it comes after the matching method child
      // within the same tag, while the text of the last type node in the tag is kept and copied
      // out only on a match.
      boolean matchFound = false;
      String retType = "";

      PsiElement methodTagChild = child.getFirstChild();
      while (methodTagChild != null) {
        if (methodTagChild instanceof PhpDocMethod) {
          final PsiElement identifierElement = methodTagChild.getFirstChild();
          if (identifierElement != null && identifierElement.getText().equals(methodName)) {
            mySignature = methodTagChild.getText();
            matchFound = true;
          }
        }
        else {
          final ASTNode node = methodTagChild.getNode();
          if (node != null) {
            if (node.getElementType() == PhpDocElementTypes.DOC_METHOD_DESCRIPTION) {
              if (matchFound) {
                myDescription = methodTagChild.getText();
              }
            }
            else if (node.getElementType() == PhpDocElementTypes.phpDocMethodType) {
              retType = methodTagChild.getText();
            }
          }
        }

        methodTagChild = methodTagChild.getNextSibling();
      }

      if (matchFound) {
        myType = retType;
      }

      child = child.getNextSibling();
    }
  }

  @NotNull
  @Override
  public String getTitle() {
    // Falls back to the method element's own text when no matching tag was found.
    return mySignature != null ? mySignature : myMethod.getText();
  }

  @Override
  public String getReturnType() {
    return myType;
  }

  @NotNull
  @Override
  public String getDescription() {
    return myDescription;
  }
}
