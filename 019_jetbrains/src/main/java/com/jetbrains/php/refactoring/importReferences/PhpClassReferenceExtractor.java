/*
 * Finds the class names used inside PSI elements and reports each one, with the namespace its
 * first segment stands for, to a subclass through processReference. processElement runs one
 * recursive visitor over an element, over its doc comment when asked, and over each field of field
 * or constant groups. The visitor works out an FQN for class references, PHPDoc types and $this.
 * processReferenceInternal then splits the reference text into its leading name and the matching
 * FQN prefix. It reports either the name's identifier token or, for self, parent and $this, the
 * resolved class's short name.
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
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpClassReferenceExtractor {
  /**
   * When false, references whose leading name is "parent" are skipped before reaching
   * processReference.
   */
  protected boolean myProcessKwParent = true;

  // Splits a non-qualified reference into its first segment and the FQN that segment stands for
  @Nullable
  private static Pair<String, String> splitReference(@Nullable String reference, @NotNull String fqn) {
    if (reference == null || PhpLangUtil.isFqn(reference)) return null;
    int index = reference.indexOf("\\");
    String usedName = index > -1 ? reference.substring(0, index) : reference;
    // Example: reference "Foo\Bar\Baz" with fqn "\A\Foo\Bar\Baz" gives usedName "Foo", and
    // lastIndexOf("\Bar\Baz") is 6, so the pair is ("Foo", "\A\Foo"). A reference with no
    // backslash keeps the whole fqn.
    int fqnLength = index > -1 ? fqn.lastIndexOf(reference.substring(index)) : -1;
    String shortenFqn = fqnLength > -1 ? fqn.substring(0, fqnLength) : fqn;
    return Pair.create(usedName, shortenFqn);
  }

  @Nullable
  private static String getReferenceText(@NotNull PhpReference reference) {
    // Rebuilds the written name with any namespace prefix, e.g. "Foo\Bar\" plus "Baz" gives
    // "Foo\Bar\Baz".
    PhpNamespaceReference namespaceReference = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    if (namespaceReference == null) return reference.getName();
    return namespaceReference.getText() + reference.getName();
  }

  /**
   * @param reference Reference of the element for which alias is provided
   * @param fqn       Fully qualified name the reference stands for
   */
  private void processReferenceInternal(@NotNull PhpReference reference, @NotNull String fqn) {
    String referenceText = getReferenceText(reference);
    Pair<String, String> split = splitReference(referenceText, fqn);
    // The alias is null when the text is null or already fully qualified, and then nothing is
    // reported.
    String alias = Pair.getFirst(split);
    String importedFqn = split == null ? fqn : split.second;

    if (alias == null || alias.equalsIgnoreCase("static") ||
        (!myProcessKwParent && alias.equalsIgnoreCase("parent")) ||
        (reference instanceof PhpDocType && alias.equalsIgnoreCase("self")))  {
      return;
    }

    // Ordinary names other than variables are reported with their own identifier token, so the
    // subclass gets the exact PSI node to work on.
    if (alias.equalsIgnoreCase("static") || (!PhpLangUtil.isClassNameSpecial(alias) && !(reference instanceof Variable))) {
      assert PhpLangUtil.isFqn(fqn);
      PsiElement identifier = getAliasedIdentifier(reference);
      if (identifier != null) {
        processReference(alias, importedFqn, identifier);
      }
      return;
    }

    // Only special names and variables reach here; they are reported under the short name of the
    // class they resolve to, or not at all.
    String name = null;
    PsiElement resolvedElement = reference.resolve();
    PhpClass resolvedClass = null;

    if (resolvedElement instanceof PhpClass) {
      resolvedClass = (PhpClass)resolvedElement;
      name = resolvedClass.getName();
    }

    if (name != null) {
      // The markers "$this" and "parent" are swapped for the resolved class FQN, so the subclass
      // always receives a class name.
      if (importedFqn.equalsIgnoreCase("$this") || importedFqn.equalsIgnoreCase("parent")) {
        importedFqn = resolvedClass.getFQN();
      }
      processReference(name, importedFqn, reference);
    }
  }

  @Nullable
  protected static PsiElement getAliasedIdentifier(@NotNull PhpReference reference) {
    PhpNamespaceReference namespaceReference = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
    IElementType elementType = reference instanceof ClassReference ? PhpTokenTypes.IDENTIFIER : PhpDocTokenTypes.DOC_IDENTIFIER;
    // Takes the first identifier under the namespace reference, which is the leading segment that
    // the alias names. With no namespace it takes the reference's own identifier. Code references
    // use IDENTIFIER and doc references use DOC_IDENTIFIER.
    return PhpPsiUtil.getChildOfType(namespaceReference == null ? reference : namespaceReference, elementType);
  }

  /**
   * Called once per accepted reference with the leading name, the FQN that name stands for, and
   * the PSI element to act on.
   */
  protected abstract void processReference(@NotNull String alias, @NotNull String fqn, @NotNull PsiElement reference);

  private final PhpElementVisitor myCollectorVisitor = new PhpRecursiveElementVisitor() {
    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      PsiElement resolve = classReference.resolve();
      String fqn = null;
      if (!(resolve instanceof PhpClass)) {
        // A reference that resolves to a member is mapped to its enclosing class.
        resolve = PhpPsiUtil.getParentByCondition(resolve, PhpClass.INSTANCEOF);
      }
      // self, static and parent take the FQN of the class they resolve to rather than their own
      // text.
      if (resolve != null && PhpLangUtil.isClassNameSpecial(classReference.getText())) {
        fqn = ((PhpClass)resolve).getFQN();
      }
      else if (PhpPsiUtil.isOfType(classReference.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        String type = classReference.getText();
        // Doc method types drop one trailing "[]", so "Foo[]" is checked as "Foo" before primitive
        // types are filtered out.
        type = PhpType.isPluralType(type) ? StringUtil.trimEnd(type, "[]") : type;
        if (!PhpType.isPrimitiveType(type)) {
          fqn = classReference.getFQN();
        }
      }
      else if (!PhpType.isPrimitiveType(classReference.getFQN())){
        fqn = classReference.getFQN();
      }
      // A null or empty FQN means a primitive or unresolved special name, which is skipped.
      if (StringUtil.isNotEmpty(fqn)) {
        processReferenceInternal(classReference, fqn);
      }
    }

    @Override
    public void visitPhpField(Field field) {
      // A field's type declaration is a sibling before it, not a child, so its class references
      // are visited by hand here.
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getPrevSiblingByCondition(field, PhpTypeDeclaration.class::isInstance);
      if (typeDeclaration != null) {
        typeDeclaration.getClassReferences().forEach(reference -> reference.accept(this));
      }
      super.visitPhpField(field);
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      // Only $this is handled, and the variable's children are not visited.
      if ("this".equals(variable.getName())) {
        PsiElement resolve = variable.resolve();
        if (resolve instanceof PhpClass) {
          processReferenceInternal(variable, ((PhpClass)resolve).getFQN());
        }
      }
    }

    @Override
    public void visitPhpDocType(PhpDocType docType) {
      // Each global type is reported separately, so a union doc type can produce several calls.
      for (String type : docType.getType().global(docType.getProject()).getTypes()) {
        String fqn = trimPluralSuffix(type);
        if (!PhpType.isPrimitiveType(fqn)) {
          processReferenceInternal(docType, fqn);
        }
      }
    }

    private String trimPluralSuffix(@NotNull String type) {
      if (PhpType.isPluralType(type)) {
        // Strips nested suffixes recursively, e.g. "\Foo[][]" becomes "\Foo".
        return trimPluralSuffix(StringUtil.trimEnd(type, "[]"));
      }
      return type;
    }

  };

  public void processElement(@NotNull PsiElement element, boolean withPhpDoc) {
    // In field or constant groups, each Field child is processed on its own, doc comment included,
    // before the group itself is visited.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS)) {
      List<PsiElement> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (!fields.isEmpty()) {
        processElements(fields, withPhpDoc);
      }
    }
    // The doc comment is visited separately and only when withPhpDoc is set.
    if (withPhpDoc && element instanceof PhpNamedElement) {
      final PhpDocComment comment = ((PhpNamedElement)element).getDocComment();
      if (comment != null)
        comment.accept(myCollectorVisitor);
    }
    element.accept(myCollectorVisitor);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> originalElements, boolean withPhpDoc) {
    for (PsiElement element : originalElements) {
      processElement(element, withPhpDoc);
    }
  }
}
