/*
 * Collects class references from PHP elements and, optionally, from their PHPDoc comments,
 * reporting each one through the abstract processReference as an alias, an imported fully
 * qualified name and the PSI element to rewrite. A recursive visitor resolves code and doc class
 * references to fully qualified names and skips primitive types. processReferenceInternal then
 * splits the written text into its leading alias and the namespace that alias imports. Callers
 * drive this through processElement or processElements; the subclass-settable myProcessKwParent
 * controls whether "parent" references are reported.
 */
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

public abstract class PhpClassReferenceExtractor {
  /**
   * When false, references whose alias is "parent" are dropped before reaching processReference.
   */
  protected boolean myProcessKwParent = true;

  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(final ClassReference classReference) {
      // If the reference does not resolve directly to a class, the enclosing class of the resolved
      // element is used; that class supplies the FQN for special class names.
      final PsiElement resolve = classReference.resolve();
      @Nullable String fqn = null;
      PsiElement phpClass = resolve;
      if (!(phpClass instanceof PhpClass)) {
        phpClass = PhpPsiUtil.getParentByCondition(phpClass, PhpClass.INSTANCEOF);
      }

      if (phpClass != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
        fqn = ((PhpClass)phpClass).getFQN();
      }
      else if (PhpPsiUtil.isOfType(classReference.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        // Doc method types may be written as arrays, so one trailing "[]" is trimmed before the
        // primitive check; the FQN itself still comes from the reference.
        String type = classReference.getText();
        type = PhpType.isPluralType(type) ? StringUtil.trimEnd(type, "[]") : type;
        if (!PhpType.isPrimitiveType(type)) {
          fqn = classReference.getFQN();
        }
      }
      else if (!PhpType.isPrimitiveType(classReference.getFQN())) {
        fqn = classReference.getFQN();
      }

      if (StringUtil.isNotEmpty(fqn)) {
        processReferenceInternal(classReference, fqn);
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      // A doc type may list several types; each non-primitive one is reported separately against
      // the same PhpDocType element.
      for (String type : docType.getType().getTypes()) {
        String fqn = trimPluralSuffix(type);
        if (!PhpType.isPrimitiveType(fqn)) {
          processReferenceInternal(docType, fqn);
        }
      }
    }

    private String trimPluralSuffix(@NotNull String type) {
      // Recursion strips every trailing "[]", so "Foo[][]" becomes "Foo".
      return PhpType.isPluralType(type) ? trimPluralSuffix(StringUtil.trimEnd(type, "[]")) : type;
    }
  };

  @Nullable
  private static Pair<String, String> splitReference(@Nullable String reference, @NotNull String fqn) {
    if (reference == null || PhpLangUtil.isFqn(reference))
      return null;
    final int i = reference.indexOf("\\");
    final String alias = i > -1 ? reference.substring(0, i) : reference;
    final int j = i > -1 ? fqn.lastIndexOf(reference.substring(i)) : -1;
    fqn = j > -1 ? fqn.substring(0, j) : fqn;
    return Pair.create(alias, fqn);
  }

  @Nullable
  private static String getReferenceText(@NotNull PhpReference reference) {
    // Rebuilds the reference as written, minus any leading path: the namespace child's text
    // followed by the reference name, or the name alone when there is no namespace child.
    final PhpNamespaceReference namespace = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespace == null) {
      return reference.getName();
    }
    return namespace.getText() + reference.getName();
  }

  private void processReferenceInternal(@NotNull PhpReference reference, @NotNull String fqn) {
    String referenceText = getReferenceText(reference);
    final Pair<String, String> split = splitReference(referenceText, fqn);
    final String alias = split == null ? null : split.first;
    String importedFqn = split == null ? fqn : split.second;

    // A null alias means the reference was written fully qualified or has no text, so there is
    // nothing to import.
    if (alias == null || alias.equalsIgnoreCase("static") ||
        !myProcessKwParent && alias.equalsIgnoreCase("parent")) {
      return;
    }

    // Ordinary aliases are reported against the identifier token that spells the alias; nothing is
    // reported if that token is missing.
    if (alias.equalsIgnoreCase("static") || !PhpLangUtil.isClassNameSpecial(alias) && !alias.equalsIgnoreCase("$this")) {
      // Only checked when Java assertions are enabled.
      assert PhpLangUtil.isFqn(fqn);
      PsiElement identifier = getAliasedIdentifier(reference);
      if (identifier != null) {
        processReference(alias, importedFqn, identifier);
      }
      return;
    }

    // Special names and "$this" are reported under the resolved class's short name; unresolved
    // ones are dropped.
    String name = null;
    final PsiElement resolvedElement = reference.resolve();
    PhpClass resolvedClass = null;
    if (resolvedElement instanceof PhpClass) {
      resolvedClass = (PhpClass)resolvedElement;
      name = resolvedClass.getName();
    }
    if (name != null) {
      // These keywords are not real namespaces, so the resolved class's own FQN replaces them.
      if (importedFqn.equalsIgnoreCase("$this") || importedFqn.equalsIgnoreCase("parent")) {
        importedFqn = resolvedClass.getFQN();
      }
      if (importedFqn != null) {
        processReference(name, importedFqn, reference);
      }
    }
  }

  @Nullable
  protected static PsiElement getAliasedIdentifier(@NotNull PhpReference reference) {
    final PhpNamespaceReference namespace = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    final IElementType token = reference instanceof ClassReference ? PhpTokenTypes.IDENTIFIER : PhpDocTokenTypes.DOC_IDENTIFIER;
    return PhpPsiUtil.getChildOfType(namespace == null ? reference : namespace, token);
  }

  /**
   * Called once per collected reference, in visit order; the same alias can arrive many times.
   */
  protected abstract void processReference(@NotNull String alias, @NotNull String fqn, @NotNull PsiElement element);

  public void processElement(@NotNull PsiElement element, boolean withPhpDoc) {
    // In field and constant groups, each Field's own doc comment is visited here. The group's
    // contents are visited below.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS)) {
      @Nullable List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (fields != null && withPhpDoc) {
        for (PsiElement field : fields) {
          PhpDocComment fieldComment = ((PhpNamedElement)field).getDocComment();
          if (fieldComment != null) {
            fieldComment.accept(myCollectorVisitor);
          }
        }
      }
    }
    // The element's own doc comment is visited before the element body when withPhpDoc is set.
    if (withPhpDoc && element instanceof PhpNamedElement) {
      PhpDocComment comment = ((PhpNamedElement)element).getDocComment();
      if (comment != null) {
        comment.accept(myCollectorVisitor);
      }
    }

    // Always visited. References inside a field group are reported here, not in the pass above.
    element.accept(myCollectorVisitor);
  }

  /**
   * Each element is processed independently, in the collection's iteration order, with the same
   * withPhpDoc flag.
   */
  public void processElements(@NotNull Collection<? extends PsiElement> originalElements, boolean withPhpDoc) {
    for (PsiElement element : originalElements) {
      processElement(element, withPhpDoc);
    }
  }
}
