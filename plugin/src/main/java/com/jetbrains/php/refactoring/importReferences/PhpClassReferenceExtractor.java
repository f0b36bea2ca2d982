package com.jetbrains.php.refactoring.importReferences;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks class references and PhpDoc types under an element, works out the alias each one is
 * written with and the FQN behind it, and passes the pair to processReference.
 */
public abstract class PhpClassReferenceExtractor {
  /**
   * Whether references that use the parent keyword as alias are processed
   */
  protected boolean myProcessKwParent = true;

  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(final ClassReference classReference) {

      PsiElement resolved = classReference.resolve();
      String resolvedFqn = null;

      // if this is $this->member or ClassName::CONST we need to grab the Class
      if (!(resolved instanceof PhpClass)) {
        resolved = PhpPsiUtil.getParentByCondition(resolved, PhpClass.INSTANCEOF);
      }

      // special class names take the FQN of the resolved class
      if (resolved != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
        resolvedFqn = ((PhpClass) resolved).getFQN();
      }
      else if (PhpPsiUtil.isOfType(classReference.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        String text = classReference.getText();
        text = PhpType.isPluralType(text) ? StringUtil.trimEnd(text, "[]") : text;
        if (!PhpType.isPrimitiveType(text)) {
          resolvedFqn = classReference.getFQN();
        }
      }
      else if (!PhpType.isPrimitiveType(classReference.getFQN())) {
        resolvedFqn = classReference.getFQN();
      }

      if (StringUtil.isNotEmpty(resolvedFqn)) {
        processReferenceInternal(classReference, resolvedFqn);
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      for (String type : docType.getType().getTypes()) {
        // Strips every trailing [] pair, so Foo[][] becomes Foo before the primitive check.
        type = trimPluralSuffix(type);
        if (!PhpType.isPrimitiveType(type)) {
          processReferenceInternal(docType, type);
        }
      }
    }

    private String trimPluralSuffix(@NotNull String type) {
      if (PhpType.isPluralType(type)) {
        return trimPluralSuffix(StringUtil.trimEnd(type, "[]"));
      }
      else {
        return type;
      }
    }
  };

  /**
   * Splits a relative reference into its first segment (the alias) and the part of the FQN that this alias stands for.
   * Returns null for null or fully qualified references.
   * @param reference params FQN
   * @param fqn resolved params FQN
   * @return the alias and the FQN it stands for
   */
  @Nullable private static Pair<String, String> splitReference(@Nullable String reference, @NotNull final String fqn) {
    String alias = null;
    String aliasFQN;

    if (reference != null && !PhpLangUtil.isFqn(reference)) {
      final int firstBackSlash = reference.indexOf("\\");
      alias = firstBackSlash > -1 ? reference.substring(0, firstBackSlash) : reference;

      // If the rest of the reference does not occur in the fqn, the alias stands for the full fqn.
      final int index = firstBackSlash > -1 ? fqn.lastIndexOf(reference.substring(firstBackSlash)) : -1;
      aliasFQN = index > -1 ? fqn.substring(0, index) : fqn;
    }
    else {
      return null;
    }
    return Pair.create(alias, aliasFQN);
  }

  @Nullable
  private static String getReferenceText(@NotNull PhpReference reference) {
    // A qualified reference keeps its namespace prefix in a child element; joining it with the
    // name restores the text as written.
    final PhpNamespaceReference namespaceElement = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespaceElement == null) {
      return reference.getName();
    }
    return namespaceElement.getText() + reference.getName();
  }

  /**
   * Process the class reference if needed: find the alias and pass it to processReference
   * @param reference any reference, like a class constant call, class type, phpdoc reference
   */
  private void processReferenceInternal(@NotNull final PhpReference reference, @NotNull String fqn) {
    final String referenceText = getReferenceText(reference);
    Pair<String, String> parts = splitReference(referenceText, fqn);
    final String alias = parts == null ? null : parts.first;
    final String aliasFQN = parts == null ? fqn : parts.second;
    // ignore aliases to kewords
    if (alias != null && !alias.equalsIgnoreCase("static") &&
        (myProcessKwParent || !alias.equalsIgnoreCase("parent")) &&
        (!(reference instanceof PhpDocType) || !alias.equalsIgnoreCase("self"))) {

      // Ordinary aliases report the identifier as written; special class names and $this go to the
      // else branch and report the resolved class's own name.
      if (alias.equalsIgnoreCase("static") || (!PhpLangUtil.isClassNameSpecial(alias) && !alias.equalsIgnoreCase("$this"))) {
        assert PhpLangUtil.isFqn(fqn);
        final PsiElement aliasIdentifierElement = getAliasedIdentifier(reference);
        if (aliasIdentifierElement != null) {
          processReference(alias, aliasFQN, aliasIdentifierElement);
        }
      }
      else {
        // special class names and $this
        String name = null;
        PsiElement parameterizedProxy = reference.resolve();
        PhpClass resolve = null;
        // If the reference does not resolve to a class, nothing is reported.
        if (parameterizedProxy instanceof PhpClass) {
          resolve = (PhpClass)parameterizedProxy;
          name = resolve.getName();
        }
        if (name != null) {
          //keywords $this and parent
          if (aliasFQN.equalsIgnoreCase("$this") || aliasFQN.equalsIgnoreCase("parent")) {
            fqn = resolve.getFQN();
          }
          else {
            fqn = aliasFQN;
          }
          processReference(name, fqn, reference);
        }
      }
    }
  }

  @Nullable
  protected static PsiElement getAliasedIdentifier(@NotNull PhpReference reference) {
    final PhpNamespaceReference namespaceElement =
      (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    // Code references hold a PHP identifier token and PhpDoc references a doc identifier token;
    // for a qualified name the token is searched under the namespace part.
    final IElementType type = reference instanceof ClassReference ? PhpTokenTypes.IDENTIFIER : PhpDocTokenTypes.DOC_IDENTIFIER;
    return PhpPsiUtil.getChildOfType(namespaceElement == null ? reference : namespaceElement, type);
  }

  /**
   * Process the found class reference
   * @param alias the alias to use (it is possible that the alias is
   *              different from the name, but the name is a valid identifier
   * @param fqn the fully qualified name
   * @param aliasElement sementic element for alias calculation, like an original identifier
   */
  protected abstract void processReference(@NotNull final String alias, @NotNull final String fqn,
                                           @NotNull final PsiElement aliasElement);

  public void processElement(@NotNull final PsiElement element, boolean processPhpDoc) {
    // In field and constant groups each field's own doc comment is visited when processPhpDoc is
    // set; the group's contents are visited once, below.
    if (processPhpDoc && (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS))) {
      final List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      for (PsiElement field : fields) {
        final PhpDocComment fieldDoc = ((Field)field).getDocComment();
        if (fieldDoc != null) fieldDoc.accept(myCollectorVisitor);
      }
    }
    if (processPhpDoc && element instanceof PhpNamedElement) {
      final PhpDocComment phpDoc = ((PhpNamedElement)element).getDocComment();
      if (phpDoc != null) {
        // The doc comment is visited separately from the element itself, and only when
        // processPhpDoc is true.
        phpDoc.accept(myCollectorVisitor);
      }
    }
    element.accept(myCollectorVisitor);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> originalElements, boolean processPhpDoc) {
    for (PsiElement element : originalElements) {
      processElement(element, processPhpDoc);
    }
  }
}
