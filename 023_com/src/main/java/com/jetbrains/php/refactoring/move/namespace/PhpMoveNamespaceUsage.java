/*
 * Records each place a PHP namespace move must edit, and performs that edit when the refactoring
 * runs. Factory methods choose one of three private subclasses: one for the namespace declaration
 * itself, one for class references inside use lists, and one for other namespace references, whose
 * new text may be rebuilt through an alias imported in their scope. performRefactoring first lets
 * the subclass rewrite the PSI through moveNamespace. When a file configuration was given, it then
 * moves the containing file into a directory built from that configuration. An empty new reference
 * text means the namespace disappears, so declarations and imports are deleted rather than
 * renamed.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveNamespaceUsage extends UsageInfo {
  /**
   * Text each subclass writes in place of the old reference; the reference constructor turns it
   * into a fully qualified name when fqnExpected is true.
   */
  protected final String myNewReferenceText;
  /**
   * Target location for the containing file after the edit; null leaves the file where it is.
   */
  private PhpFileCreationInfo myMovedFileConfiguration;

  /**
   * Used by reference usages; fqnExpected decides whether a leading backslash form is stored.
   */
  public PhpMoveNamespaceUsage(@NotNull PsiReference reference, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo movedFileConfiguration, boolean fqnExpected) {
    super(reference);
    myNewReferenceText = fqnExpected ? PhpLangUtil.toFQN(newReferenceText) : newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  /**
   * Used by declaration usages, which wrap the PhpNamespace element, so the text is stored
   * unchanged.
   */
  public PhpMoveNamespaceUsage(@NotNull PsiElement element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo movedFileConfiguration) {
    super(element);
    myNewReferenceText = newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  public static PhpMoveNamespaceUsage createDeclarationUsage(@NotNull PhpNamespace namespace, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo newRelativePath) {
    return new PhpNamespaceDeclaration(namespace, newReferenceText, newRelativePath);
  }

  @Nullable
  public static PhpMoveNamespaceUsage createUsage(@NotNull PsiReference namespace, @NotNull String namespaceName, @NotNull String newNamespaceName, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo newFileConfiguration) {
    final PsiElement element = namespace.getElement();
    if (namespace instanceof ClassReference) {
      return new PhpNamespaceReferenceInUse(namespace, newNamespaceName, newFileConfiguration, false);
    }
    else {
      final boolean isInsideUse = PhpPsiUtil.getParentByCondition(element, true, PhpUse.INSTANCEOF) != null;
      boolean fqnExpected = element.getText().startsWith("\\");
      final PsiElement parent = element.getParent();
      // A reference whose parent is the namespace declaration skips alias handling and keeps the
      // new text as given.
      if (!(parent instanceof PhpNamespace)) {
        final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
        if (StringUtil.isEmpty(newNamespaceName) && scope instanceof PhpNamespace && !StringUtil.isEmpty((((PhpNamespace)scope).getName()))) {
          fqnExpected = true;
        }
        if (scope != null) {
          final Map<String, String> aliases = PhpCodeInsightUtil.getAliasesInScope(scope);
          final String alias = PhpLangUtil.toAliasName(element.getText());
          // The reference starts with an imported alias. Example: the alias B imports A\B and A\B
          // moves to X\Y. importedName A\B equals namespaceName, so newFqn is \X\Y, and the old
          // short name B matches the alias, so actualAlias becomes Y.
          if (aliases.containsKey(alias)) {
            final String importedName = PhpLangUtil.toName(aliases.get(alias));
            if (StringUtil.startsWith(namespaceName, importedName)) {
              final String newFqn = PhpLangUtil.toFQN(PhpLangUtil.equalsClassNames(importedName, namespaceName) ? newNamespaceName : importedName);

              final String newReferenceFqn = PhpLangUtil.toFQN(newReferenceText);

              final String shortOldNamespaceName = PhpLangUtil.toShortName(namespaceName);
              String actualAlias = PhpLangUtil.equalsClassNames(shortOldNamespaceName, alias) ? PhpLangUtil.toShortName(newNamespaceName) : alias;
              String qualifiedName = PhpCodeInsightUtil.createQualifiedName(newReferenceFqn, newFqn, actualAlias);
              // A null result from createQualifiedName falls through to qualifying the target
              // against the scope alone.
              if (qualifiedName != null) {
                return new PhpNamespaceReference(namespace, qualifiedName, newFileConfiguration, !isInsideUse && fqnExpected);
              }
            }
            // Reached when the import does not cover the moved namespace or no alias-based name
            // could be built.
            String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(newReferenceText));

            return new PhpNamespaceReference(namespace, qualifiedName, newFileConfiguration, !isInsideUse && fqnExpected);
          }
        }
      }
      // No usable scope or no matching alias, so the new text is used as given.
      return new PhpNamespaceReference(namespace, newReferenceText, newFileConfiguration, !isInsideUse && fqnExpected);
    }
  }

  /**
   * The PSI edit runs before the file move, and the move is skipped when the file is null or no
   * longer valid. The relative path is normalized to forward slashes and split into segments, and
   * those segments are created below the configured base directory.
   */
  public void performRefactoring() {
    moveNamespace();
    if (myMovedFileConfiguration != null) {
      final PsiFile file = getFile();
      if (file != null && file.isValid()) {
        final List<String> path = StringUtil.split(FileUtil.toSystemIndependentName(myMovedFileConfiguration.getRelativePath()), "/");
        final PsiDirectory parentDir = PhpFileCreator.createDirectory(path, myMovedFileConfiguration.getBaseDirectory());
        MoveFilesOrDirectoriesUtil.doMoveFile(file, parentDir);
      }
    }
  }

  /**
   * Rewrites or removes the PSI element this usage wraps.
   */
  public abstract void moveNamespace();

  /**
   * Handles class references that sit inside a use list; moveNamespace asserts that a PhpUseList
   * ancestor exists.
   */
  private static class PhpNamespaceReferenceInUse extends PhpMoveNamespaceUsage {
    public PhpNamespaceReferenceInUse(@NotNull PsiReference reference, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      final ClassReference reference = getClassReference();
      final PhpUseList useList = (PhpUseList)PhpPsiUtil.getParentByCondition(reference, PhpUseList.INSTANCEOF);
      assert useList != null;
      // An empty target drops the import. If it is the only declaration, the whole use list is
      // removed from its parent. Otherwise only the declaration holding the reference is deleted,
      // so the other imports in the same statement stay.
      if (StringUtil.isEmpty(myNewReferenceText)) {
        final PhpUse[] declarations = useList.getDeclarations();
        assert declarations != null;
        if (declarations.length == 1) {
          useList.getParent().deleteChildRange(useList, useList);
        } else {
          final PsiElement parent = reference.getParent();
          useList.deleteChildRange(parent, parent);
        }
      }
      else {
        // The replacement is parsed from the stored text as a fresh ClassReference.
        final ClassReference newReference = PhpPsiElementFactory.createClassReference(reference.getProject(), myNewReferenceText);
        reference.replace(newReference);
      }
    }

    @NotNull
    private ClassReference getClassReference() {
      final PsiElement element = getElement();
      assert element != null && element instanceof ClassReference;
      final ClassReference reference = (ClassReference)element;
      assert reference != null;
      return reference;
    }
  }

  /**
   * Handles namespace references outside use lists, for example the qualifier of a class name in
   * code.
   */
  private static class PhpNamespaceReference extends PhpMoveNamespaceUsage {
    public PhpNamespaceReference(@NotNull PsiReference reference, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      final PsiElement element = getElement();
      assert element != null;
      final PsiElement parent = element.getParent();
      // The parent is cast to PhpPsiElement and the element to the PSI namespace-reference type;
      // the helper swaps in myNewReferenceText within that parent.
      PhpCodeEditUtil.replaceNamespaceReference((PhpPsiElement)parent, myNewReferenceText, (com.jetbrains.php.lang.psi.elements.PhpNamespaceReference)element);
    }
  }

  /**
   * Wraps a namespace statement and renames it in place, or strips its name when it moves to the
   * global namespace.
   */
  private static class PhpNamespaceDeclaration extends PhpMoveNamespaceUsage {
    public PhpNamespaceDeclaration(@NotNull PsiElement element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo newRelativePath) {
      super(element, newReferenceText, newRelativePath);
    }

    /**
     * Braced `namespace A\B { ... }` loses everything from after the keyword through the name,
     * leaving the body block in place. Without a keyword, deletion starts at the qualifier or,
     * failing that, at the identifier. Unbraced `namespace A\B;` loses the keyword through the
     * semicolon, or through the identifier when there is no semicolon.
     */
    private static void deleteNamespaceDeclaration(@NotNull PhpNamespace namespace, @NotNull PsiElement identifier, @Nullable PsiElement namespaceReference) {
      PsiElement kwNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
      boolean braced = namespace.isBraced();
      if (braced) {
        final PsiElement firstElementToDelete;
        if (kwNamespace == null) {
          firstElementToDelete = namespaceReference == null ? identifier : namespaceReference;
        }
        else {
          firstElementToDelete = kwNamespace.getNextSibling();
        }
        namespace.deleteChildRange(firstElementToDelete, identifier);
      }
      else {
        PsiElement semicolon = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.opSEMICOLON);
        namespace.deleteChildRange(kwNamespace, semicolon == null ? identifier : semicolon);
      }
    }

    @Override
    public void moveNamespace() {
      final PhpNamespace namespace = getNamespace();
      final PsiElement identifier = namespace.getNameIdentifier();
      PsiElement namespaceReference = PhpPsiUtil.getChildOfType(namespace, PhpElementTypes.NS_REFERENCE);
      if (StringUtil.isEmpty(myNewReferenceText)) {
        assert identifier != null;
        deleteNamespaceDeclaration(namespace, identifier, namespaceReference);
        return;
      }
      // Derives the parent part of the target. The text is made fully qualified first so
      // getParentNamespaceFQN sees a uniform form, and the leading backslash is stripped again for
      // comparison.
      final String newParentName = PhpLangUtil.toName(PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(myNewReferenceText)));
      final String parentNamespaceName = PhpLangUtil.toName(namespace.getParentNamespaceName());
      if (StringUtil.isEmpty(newParentName)) {
        if (namespaceReference != null) {
          namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
        }
      } else if (!PhpLangUtil.equalsClassNames(parentNamespaceName, newParentName)) {
        final PsiElement newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(namespace.getProject(), newParentName, false);
        if (namespaceReference != null) {
          namespaceReference.replace(newNamespaceReference);
        } else if (identifier != null) {
          identifier.getParent().addBefore(newNamespaceReference, identifier);
        }
      }
      final String name = namespace.getName();
      final String newName = PhpLangUtil.toShortName(myNewReferenceText);
      // The identifier is replaced only when the short name actually changes and an identifier
      // exists.
      if (!PhpLangUtil.equalsClassNames(name, newName) && identifier != null) {
        final PsiElement newIdentifier = PhpPsiElementFactory.createFromText(namespace.getProject(), PhpTokenTypes.IDENTIFIER, newName);
        identifier.replace(newIdentifier);
      }
    }

    @NotNull
    private PhpNamespace getNamespace() {
      final PsiElement element = getElement();
      assert element != null && element instanceof PhpNamespace;
      final PhpNamespace namespace = (PhpNamespace)element;
      assert namespace != null;
      return namespace;
    }
  }
}
