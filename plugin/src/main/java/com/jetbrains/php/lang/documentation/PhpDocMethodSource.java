/*
 * Documents a PhpDocMethod, a method declared inside a doc comment. The constructor scans that
 * comment once and keeps the signature, return type and description from the tag whose method name
 * matches. When no tag matched, the getters fall back to the element's own definition, null and an
 * empty string.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodSource extends PhpClassMemberDocSource {

  private final PhpDocMethod myMethod;

  private String myType;
  private String mySignature;
  private String myDescription;

  public PhpDocMethodSource(@NotNull PhpDocMethod method, boolean isGenerationForRenderedDoc) {
    super(method, isGenerationForRenderedDoc);
    myMethod = method;
    // processDocComment reads myMethod, so it runs only after that field is set.
    processDocComment();
  }

  private void processDocComment() {
    final PhpDocComment comment = myMethod.getDocComment();
    if (comment == null) return;
    final String methodName = myMethod.getName();

    PsiElement child = comment.getFirstChild();
    // Only the direct children of the comment are scanned, and among them only special-tag nodes;
    // a later matching tag overwrites what an earlier one set.
    while (child != null) {
      final ASTNode node = child.getNode();
      if (node != null && node.getElementType() == PhpDocStubElementTypes.phpDocSpecialTag) {
        boolean found = false;
        // Type text is gathered for each tag across all its children, including those before the
        // method element, and is kept only if that tag names this method.
        final StringBuilder typeBuilder = new StringBuilder();
        PsiElement inner = child.getFirstChild();
        while (inner != null) {
          if (inner instanceof PhpDocMethod) {
            final PsiElement identifier = inner.getFirstChild();
            // A tag matches when the text of its method element's first child equals this method's
            // name.
            if (identifier != null && identifier.getText().equals(methodName)) {
              mySignature = PhpDocUtil.extractDefinition((PhpDocMethod)inner, myIsGenerationForRenderedDoc);
              found = true;
            }
          }
          else {
            final ASTNode innerNode = inner.getNode();
            if (innerNode != null) {
              if (innerNode.getElementType() == PhpDocTokenTypes.DOC_METHOD_DESCRIPTION) {
                // Description text is taken only after a matching method element has been seen
                // earlier in the same tag.
                if (found) myDescription = inner.getText();
              }
              else if (innerNode.getElementType() == PhpDocElementTypes.phpDocMethodType ||
                       innerNode.getElementType() == PhpTokenTypes.opBIT_OR) {
                final PsiElement classReference = innerNode.getPsi().getFirstChild();
                // Class references are formatted through appendType in the method's context; other
                // type parts, such as the '|' separator, are added as their raw text.
                if (classReference instanceof ClassReference) {
                  final StringBuilder sb = new StringBuilder();
                  appendType(sb, ((ClassReference)classReference).getType(), myMethod.getContext(), myIsGenerationForRenderedDoc);
                  typeBuilder.append(sb);
                }
                else {
                  typeBuilder.append(inner.getText());
                }
              }
            }
          }
          inner = inner.getNextSibling();
        }
        if (found) myType = typeBuilder.toString();
      }
      child = child.getNextSibling();
    }
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    return mySignature != null ? mySignature : PhpDocUtil.extractDefinition(myMethod, myIsGenerationForRenderedDoc);
  }

  @Override
  public String getReturnType() {
    return myType;
  }

  @Override
  public @NotNull String getDescription() {
    return myDescription != null ? myDescription : "";
  }
}
