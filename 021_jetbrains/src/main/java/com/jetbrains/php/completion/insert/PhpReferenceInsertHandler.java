/*
 * Insert handler that writes the namespace of a chosen PHP class at the start offset of the
 * completed reference when the reference lacks it. A use import of the class's FQN inside the
 * enclosing namespace, or a lookup object that is not a class, leaves the namespace empty and
 * nothing is inserted. The document is then committed so the PSI matches the new text.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

public class PhpReferenceInsertHandler implements InsertHandler<LookupElement> {
  @Override
  public void handleInsert(InsertionContext context, LookupElement lookupElement) {
    final PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());
    final PhpReference ref = PsiTreeUtil.getParentOfType(element, PhpReference.class);

    Object object = lookupElement.getObject();
    // A one-element array, so the anonymous visitor below can overwrite the value.
    final String[] classNamespace = new String[1];
    if (object instanceof PhpClass) {
      classNamespace[0] = ((PhpClass)object).getNamespaceName();
      final PhpNamespace namespace = PsiTreeUtil.getParentOfType(ref, PhpNamespace.class);
      if (namespace != null) {
        final String current = ((PhpClass)object).getFQN();
        assert current != null;
        namespace.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpUse(PhpUse use) {
            final String used = use.getFQN();
            if (current.equals(used)) {
              // A use whose FQN matches the class means the short name already resolves, so no
              // prefix is needed.
              classNamespace[0] = "";
            }
          }
        });
      }
    } else {
      classNamespace[0] = "";
    }

    // Text is inserted only when there is a reference, no namespace reference directly precedes
    // the element, and the namespace is non-empty and differs from the reference's own.
    if (ref != null && !(element.getPrevSibling() instanceof PhpNamespaceReference)
        && !StringUtil.equals(ref.getNamespaceName(), classNamespace[0]) && !classNamespace[0].isEmpty()) {
      String fqn = classNamespace[0];

      // Inside a use list, or inside a PHPDoc type when the namespace is just the root backslash,
      // the leading backslash is dropped. For example, the root namespace becomes an empty string
      // there.
      if (fqn.startsWith("\\") &&
          (PsiTreeUtil.getParentOfType(element, PhpUseList.class) != null ||
           (classNamespace[0].equals("\\") && PsiTreeUtil.getParentOfType(element, PhpDocType.class) != null)))
      {
        fqn = fqn.substring(1);
      }

      context.getDocument().insertString(context.getStartOffset(), fqn);
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
    }
  }

  private static final PhpReferenceInsertHandler instance = new PhpReferenceInsertHandler();

  public static PhpReferenceInsertHandler getInstance() {
    return instance;
  }

  /**
   * Protected so subclasses can extend the handler; other callers use the shared instance.
   */
  protected PhpReferenceInsertHandler() {}
}
