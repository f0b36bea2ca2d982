/*
 * Builds documentation for a method declared inside a doc comment. It scans the comment's special
 * tags once, at construction, looking for a method child whose first child's text equals the
 * method name. From the matching tag it keeps the signature text, the description and the return
 * type, which then serve as the title, description and return type.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodSource extends PhpClassMemberDocSource {
  private PhpDocMethod myMethod;
  private String myType;
  private String mySignature;
  private String myDescription;

  public PhpDocMethodSource(@NotNull PhpDocMethod method) {
    super(method);
    myMethod = method;

    // If the comment or the method name is missing, the scan stops early and all three fields stay
    // null.
    processDocComment();
  }

  private void processDocComment() {
    PhpDocComment comment = myMethod.getDocComment();
    if (comment == null) return;

    final String methodName = myMethod.getName();
    if (methodName == null) return;

    PsiElement element = comment.getFirstChild();
    while (element != null) {
      ASTNode node = element.getNode();
      if (node != null && node.getElementType() == PhpDocElementTypes.phpDocSpecialTag) {
        boolean matchFound = false;
        // Reset for each tag, so a type written in one tag is never credited to a method matched
        // in another.
        String retType = "";

        PsiElement childElement = element.getFirstChild();
        while (childElement != null) {
          if (childElement instanceof PhpDocMethod) {
            PsiElement nameElement = childElement.getFirstChild();
            if (nameElement != null && nameElement.getText().equals(methodName)) {
              mySignature = childElement.getText();
              matchFound = true;
            }
          }
          else {
            node = childElement.getNode();
            if (node != null) {
              if (node.getElementType() == PhpDocElementTypes.DOC_METHOD_DESCRIPTION) {
                // A description is kept only when the matching method child came earlier in the
                // same tag; a description placed before it is ignored.
                if (matchFound) {
                  myDescription = childElement.getText();
                }
              }
              else if (node.getElementType() == PhpDocElementTypes.phpDocMethodType) {
                // The type is captured whatever its position in the tag, and is committed below
                // only if the tag matched.
                retType = childElement.getText();
              }
            }
          }
          childElement = childElement.getNextSibling();
        }
        // If several tags match the name, the later tag's values overwrite the earlier ones.
        if (matchFound) {
          myType = retType;
        }
      }
      element = element.getNextSibling();
    }
  }

  @NotNull
  public String getTitle() {
    return mySignature;
  }

  public String getReturnType() {
    return myType;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }
}
