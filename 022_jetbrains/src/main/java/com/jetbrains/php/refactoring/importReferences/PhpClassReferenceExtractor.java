/*
 * Walks PHP PSI trees and PHPDoc comments and, for each class reference it finds, works out the
 * fully qualified name the reference means. Every reference is then reported to the subclass
 * through processReference, as an alias with the namespace that alias imports. The shared
 * recursive visitor does the walk and passes each reference to processReferenceInternal. That
 * method splits the written text against the FQN and handles self-like names apart from plain
 * aliases. Callers start with processElement or processElements, optionally including the
 * element's own doc comment.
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
   * One visitor instance is reused for every element processed, and it holds no state of its own
   * between visits.
   */
  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      PsiElement resolve = classReference.resolve();
      String fqn = null;
      // When resolution lands inside a class rather than on one, the enclosing class is used
      // instead.
      if (!(resolve instanceof PhpClass)) {
        resolve = PhpPsiUtil.getParentByCondition(resolve, PhpClass.INSTANCEOF);
      }
      // For names that PhpLangUtil.isClassNameSpecial accepts, the reference's own FQN is not
      // used; the resolved class supplies it.
      if (resolve != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
        fqn = ((PhpClass)resolve).getFQN();
      }
      else if (PhpPsiUtil.isOfType(classReference.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        String type = classReference.getText();
        // In a PHPDoc method type, one trailing [] is stripped only to test for a primitive type.
        // The FQN reported is still the reference's own.
        type = PhpType.isPluralType(type) ? StringUtil.trimEnd(type, "[]") : type;
        if (!PhpType.isPrimitiveType(type)) {
          fqn = classReference.getFQN();
        }
      }
      else {
        fqn = classReference.getFQN();
      }
      // Null or empty names are dropped here, so processReferenceInternal always gets a non-empty
      // FQN.
      if (StringUtil.isNotEmpty(fqn)) {
        processReferenceInternal(classReference, fqn);
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      // A doc type such as Foo|Bar[] yields one entry per member type, and each non-primitive
      // member is reported separately.
      for (String type : docType.getType().getTypes()) {
        String fqn = trimPluralSuffix(type);
        if (!PhpType.isPrimitiveType(fqn)) {
          processReferenceInternal(docType, fqn);
        }
      }
    }

    // Strips every trailing [] pair recursively, so Foo[][] becomes Foo.
    private String trimPluralSuffix(@NotNull String type) {
      if (PhpType.isPluralType(type)) {
        return trimPluralSuffix(StringUtil.trimEnd(type, "[]"));
      }
      return type;
    }
  };

  @Nullable
  private static Pair<String, String> splitReference(@Nullable String reference, @NotNull String fqn) {
    if (reference != null && !PhpLangUtil.isFqn(reference)) {
      int i = reference.indexOf("\\");
      String alias = i > -1 ? reference.substring(0, i) : reference;
      int j = i > -1 ? fqn.lastIndexOf(reference.substring(i)) : -1;
      String importedFqn = j > -1 ? fqn.substring(0, j) : fqn;
      return Pair.create(alias, importedFqn);
    }
    return null;
  }

  @Nullable
  private static String getReferenceText(@NotNull PhpReference reference) {
    PhpNamespaceReference namespace = PhpPsiUtil.<PhpNamespaceReference>getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespace == null) {
      return reference.getName();
    }
    // The namespace part's text is prepended so that the text written in the source, such as Foo\
    // plus Baz, is what gets split.
    return namespace.getText() + reference.getName();
  }

  private void processReferenceInternal(@NotNull PhpReference reference, @NotNull String fqn) {
    String referenceText = getReferenceText(reference);
    Pair<String, String> split = splitReference(referenceText, fqn);
    String alias = split == null ? null : split.first;
    String importedFqn = split == null ? fqn : split.second;

    // A fully qualified reference yields no alias and is skipped, as is static.
    if (alias == null || alias.equalsIgnoreCase("static")) {
      return;
    }

    if (alias.equalsIgnoreCase("static")
        || !PhpLangUtil.isClassNameSpecial(alias) && !alias.equalsIgnoreCase("$this")) {
      assert PhpLangUtil.isFqn(fqn);
      PsiElement identifier = getAliasedIdentifier(reference);
      if (identifier != null) {
        processReference(alias, importedFqn, identifier);
      }
    }
    else {
      String name = null;
      PsiElement resolvedElement = reference.resolve();
      PhpClass resolvedClass = null;
      if (resolvedElement instanceof PhpClass) {
        resolvedClass = (PhpClass)resolvedElement;
        name = resolvedClass.getName();
      }
      if (name != null) {
        // $this and parent carry no namespace to import, so they are replaced by the resolved
        // class's own FQN.
        if (importedFqn.equalsIgnoreCase("$this") || importedFqn.equalsIgnoreCase("parent")) {
          importedFqn = resolvedClass.getFQN();
        }
        if (importedFqn != null) {
          processReference(name, importedFqn, reference);
        }
      }
    }
  }

  @Nullable
  protected static PsiElement getAliasedIdentifier(@NotNull PhpReference reference) {
    PhpNamespaceReference namespace = PhpPsiUtil.<PhpNamespaceReference>getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    IElementType token = reference instanceof ClassReference ? PhpTokenTypes.IDENTIFIER : PhpDocTokenTypes.DOC_IDENTIFIER;
    return PhpPsiUtil.getChildOfType(namespace == null ? reference : namespace, token);
  }

  /**
   * Receives the alias, the FQN that alias must import, and the PSI element carrying the alias
   * text.
   */
  protected abstract void processReference(@NotNull String alias, @NotNull String importedFqn, @NotNull PsiElement element);

  public void processElement(@NotNull PsiElement element, boolean withPhpDoc) {
    // Field and constant groups are expanded so that each field's own doc comment is visited when
    // withPhpDoc is set.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS)) {
      List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (fields != null) {
        processElements(fields, withPhpDoc);
      }
    }
    if (withPhpDoc && element instanceof PhpNamedElement) {
      PhpDocComment comment = ((PhpNamedElement)element).getDocComment();
      if (comment != null) {
        // The doc comment is visited before the element body, so doc references are reported
        // first.
        comment.accept(myCollectorVisitor);
      }
    }
    element.accept(myCollectorVisitor);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> originalElements, boolean withPhpDoc) {
    for (PsiElement element : originalElements) {
      processElement(element, withPhpDoc);
    }
  }
}
