package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class PhpClassReferenceExtractor {
  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      String fqn = classReference.getFQN();
      String name = classReference.getName();
      // References without a resolved FQN or a name are skipped, and so are primitive types.
      if (fqn != null && name != null && !PhpType.isPrimitiveType(fqn)) {
        processReferenceInternal(fqn, classReference.getText(), classReference);
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      PhpType phpType = docType.getType();
      for (String type : phpType.getTypes()) {
        // we are not interested in primitive types
        if (PhpType.isPrimitiveType(type)) {
          continue;
        }

        if (PhpType.isPluralType(type)) {
          // strip array braces
          type = StringUtil.trimEnd(type, "[]");
        }

        String fqn = type;
        // Each non-primitive type in a doc union such as "Foo|Bar" is reported separately against
        // the same doc type element.
        processReferenceInternal(fqn, StringUtil.notNullize(docType.getName()), docType);
      }
    }

    @Override
    public void visitPhpUse(PhpUse expression) {
      ClassReference reference = expression.getClassReference();
      String fqn = reference == null ? null : reference.getFQN();
      if (reference != null && fqn != null) {
        // The class reference text is passed, so the clause is handled like any other reference.
        processReferenceInternal(fqn, reference.getText(), reference);
      }
    }
  };

  /**
   * Process some <code>reference</code>, skipping special class names and fully qualified references.
   *
   * @param reference FQN of the referenced class
   * @param text      text, used in reference
   * @param context   reference element being processed
   */
  private void processReferenceInternal(@NotNull String reference, @NotNull String text, @NotNull PhpReference context) {
    // Special names such as self, static and parent are not real class references. Names whose
    // resolved value is not an FQN cannot be mapped to a namespace either.
    if (PhpLangUtil.isClassNameSpecial(text) || !PhpLangUtil.isFqn(reference)) {
      return;
    }
    // References written with a leading backslash do not depend on imports, so they are left out.
    if (PhpCodeInsightUtil.isFullyQualified(context)) {
      return;
    }
    if (isAliasedName(text, reference)) {
      processAliasedRef(text, reference, context);
    }
    else {
      String preparedReference = trimReference(context.getText(), reference);
      processReference(preparedReference, context);
    }
  }

  /**
   * Receives the namespace part of a non-aliased reference.
   */
  protected abstract void processReference(@NotNull String fqn, @NotNull PsiElement context);

  /**
   * Process alias for reference.
   *
   * @param resultReference    result reference, which will be used in code, after refactoring 
   * @param context            reference or other element, which initiates processing reference
   */
  protected abstract void processReference(@NotNull String refactoredText, @NotNull String resultReference, @NotNull PsiElement context);

  /**
   * @param ref     full alias name (can be just an alias of FQN or some path with alias inside)
   * @param fqn     full FQN of class/namespace
   */
  private void processAliasedRef(@NotNull String ref, @NotNull String fqn, @NotNull PsiElement context) {
    int indexOfSlash = ref.indexOf("\\");
    if (indexOfSlash == -1 || indexOfSlash == ref.length() - 1) {
      processReference(StringUtil.trimEnd(ref, "\\"), fqn, context);
    }
    else {
      String resultRef = ref.substring(0, indexOfSlash);
      String aliasedName = ref.substring(indexOfSlash + 1);

      int index = fqn.lastIndexOf(aliasedName);
      // For ref "X\C" and fqn "\A\B\C", aliasedName "C" is found at 5, giving "\A\B". The alias
      // "X" is then reported as standing for that namespace.
      String resultFqn = fqn.substring(0, index - 1);
      processReference(resultRef, resultFqn, context);
    }
  }

  /**
   * Process all namespace references, used in element by passing it
   *
   * @param element element to be processed
   */
  public void processElement(@NotNull PsiElement element) {
    // the doc comment of a named element is visited as well
    if (element instanceof PhpNamedElement) {
      PhpDocComment docComment = ((PhpNamedElement)element).getDocComment();
      if (docComment != null) {
        // The doc comment is collected before the element body, so its references are reported
        // first.
        docComment.accept(myCollectorVisitor);
      }
    }
    element.accept(myCollectorVisitor);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> originalElements) {
    for (PsiElement element : originalElements) {
      processElement(element);
    }
  }

  private static String trimReference(@NotNull String text, @NotNull String fullRef) {
    int indexOfSlash = text.indexOf("\\");
    // A single-segment name keeps the whole FQN.
    if (indexOfSlash == -1) {
      return fullRef;
    }
    // For text "B\C" and fullRef "\A\B\C", indexOfSlash is 1 and lastIndexOf is 3, so this returns
    // "\A\B". That is the FQN up to the first segment written in code.
    int lastIndexOf = fullRef.lastIndexOf(text);
    if (lastIndexOf == -1) {
      return fullRef;
    }
    return fullRef.substring(0, lastIndexOf + indexOfSlash);
  }

  private static boolean isAliasedName(@NotNull String text, @NotNull String fullRef) {
    // Text that does not occur inside the FQN was written through an alias. For example, "C"
    // occurs in "\A\B\C", but an alias "X" does not.
    return fullRef.lastIndexOf(text) == -1;
  }
}
