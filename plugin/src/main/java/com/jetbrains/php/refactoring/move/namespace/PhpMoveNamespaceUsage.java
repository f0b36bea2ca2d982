/*
 * Describes one place to rewrite when a namespace is moved, and how to rewrite it.
 * createDeclarationUsage wraps a namespace declaration. createUsage picks between a use-statement
 * class reference and a namespace reference, and works out the replacement text from the aliases
 * and the enclosing scope. performRefactoring calls the subclass's moveNamespace to edit the PSI.
 * When a file configuration is set, it then moves the containing file into a directory built from
 * the configured relative path.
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
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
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
   * Text written at the usage site; in the reference constructor it has already been passed
   * through toFQN when fqnExpected is set.
   */
  protected final String myNewReferenceText;
  /**
   * Null when the file containing the usage stays where it is.
   */
  private PhpFileCreationInfo myMovedFileConfiguration;

  public PhpMoveNamespaceUsage(@NotNull PsiReference reference, @NotNull String newReferenceText,
                               @Nullable PhpFileCreationInfo movedFileConfiguration, boolean fqnExpected) {
    super(reference);
    myNewReferenceText = fqnExpected ? PhpLangUtil.toFQN(newReferenceText) : newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  /**
   * Used for declarations; the text is stored as given, with no FQN conversion.
   */
  public PhpMoveNamespaceUsage(@NotNull PsiElement element, @NotNull String newReferenceText,
                               @Nullable PhpFileCreationInfo movedFileConfiguration) {
    super(element);
    myNewReferenceText = newReferenceText;
    myMovedFileConfiguration = movedFileConfiguration;
  }

  public static PhpMoveNamespaceUsage createDeclarationUsage(@NotNull PhpNamespace namespace,
                                                             @NotNull String newNamespaceName,
                                                             @Nullable PhpFileCreationInfo newRelativePath) {
    return new PhpMoveNamespaceDeclaration(namespace, newNamespaceName, newRelativePath);
  }

  @Nullable
  public static PhpMoveNamespaceUsage createUsage(@NotNull PsiReference namespace,
                                                  @NotNull String oldNamespaceName,
                                                  @NotNull String newNamespaceName,
                                                  @NotNull String newReferenceText,
                                                  @Nullable PhpFileCreationInfo newFileConfiguration) {
    final PsiElement element = namespace.getElement();
    // Any ClassReference goes to the use-statement variant; only newNamespaceName matters here,
    // and the old name and reference text are ignored.
    if (namespace instanceof ClassReference) {
      return new PhpMoveNamespaceReferenceInUse(namespace, newNamespaceName, newFileConfiguration, false);
    }
    // Whether some enclosing element is a PhpUse; names inside use statements are never made fully
    // qualified, see the fqn flags below.
    final boolean insideUse = PhpPsiUtil.getParentByCondition(element, true, PhpUse.INSTANCEOF) != null;
    // A leading backslash means the reference was written fully qualified, so the rewrite keeps
    // that form.
    boolean fqnExpected = element.getText().startsWith("\\");
    final PsiElement parent = element.getParent();
    // A reference that is part of a namespace declaration skips the alias handling and gets the
    // plain new text.
    if (!(parent instanceof PhpNamespace)) {
      final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      // Moving to the global namespace, an empty new name, from inside a named namespace forces a
      // fully qualified name, because a relative name would resolve against the enclosing
      // namespace.
      if (StringUtil.isEmpty(newNamespaceName) && scope instanceof PhpNamespace &&
          !StringUtil.isEmpty(((PhpNamespace)scope).getName())) {
        fqnExpected = true;
      }
      if (scope != null) {
        final Map<String, String> aliases = PhpCodeInsightUtil.getAliasesInScope(scope);
        String alias = PhpLangUtil.toAliasName(element.getText());
        // Alias handling applies only when the reference's alias name is imported in this scope.
        if (aliases.containsKey(alias)) {
          final String importedName = PhpLangUtil.toName(aliases.get(alias));
          // The import names the moved namespace itself or one of its parents.
          if (StringUtil.startsWith(oldNamespaceName, importedName)) {
            // If the import is exactly the old namespace, its target becomes the new namespace; if
            // it names a parent, the imported name is kept.
            String newFQN = PhpLangUtil.toFQN(PhpLangUtil.equalsClassNames(importedName, oldNamespaceName) ? newNamespaceName : importedName);
            String newReferenceFQN = PhpLangUtil.toFQN(newReferenceText);
            final String shortOldNamespaceName = PhpLangUtil.toShortName(oldNamespaceName);
            // An alias equal to the old short name follows the rename; for example, moving A\B to
            // C\D with alias B makes the alias D.
            if (PhpLangUtil.equalsClassNames(shortOldNamespaceName, alias)) {
              alias = PhpLangUtil.toShortName(newNamespaceName);
            }
            final String qualifiedName = PhpCodeInsightUtil.createQualifiedName(newReferenceFQN, newFQN, alias, true);
            // A null result falls through to the scope-based name computed below.
            if (qualifiedName != null) {
              final boolean fqn = !insideUse && fqnExpected;
              return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqn);
            }
          }
          // Fallback when the alias cannot express the new name: the name is qualified relative to
          // the scope instead.
          final String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(newReferenceText));
          final boolean fqn = !insideUse && fqnExpected;
          return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqn);
        }
      }
    }
    // Reached when there is no scope, no matching alias, or a declaration parent; the raw new
    // reference text is used.
    final boolean fqn = !insideUse && fqnExpected;
    return new PhpMoveNamespaceReference(namespace, newReferenceText, newFileConfiguration, fqn);
  }

  /**
   * The PSI is edited before any file move, and the file is fetched afterwards and skipped if it
   * is null or no longer valid.
   */
  public void performRefactoring() {
    moveNamespace();
    if (myMovedFileConfiguration != null) {
      final PsiFile file = getFile();
      if (file == null || !file.isValid()) return;

      // Separators are normalized to '/' before splitting, so the path segments are the same on
      // any OS; createDirectory builds them under the base directory.
      final List<String> path = StringUtil.split(FileUtil.toSystemIndependentName(myMovedFileConfiguration.getRelativePath()), "/");
      final PsiDirectory parentDir = PhpFileCreator.createDirectory(path, myMovedFileConfiguration.getBaseDirectory());
      MoveFilesOrDirectoriesUtil.doMoveFile(file, parentDir);
    }
  }

  public abstract void moveNamespace();

  public static class PhpMoveNamespaceDeclaration extends PhpMoveNamespaceUsage {
    public PhpMoveNamespaceDeclaration(@NotNull PsiElement element,
                                       @NotNull String newReferenceText,
                                       @Nullable PhpFileCreationInfo baseDirectory) {
      super(element, newReferenceText, baseDirectory);
    }

    /**
     * In a braced namespace, this removes the text after the keyword through the identifier and
     * keeps the keyword and braces. When there is no keyword, removal starts at the namespace
     * reference, or at the identifier if there is none. In an unbraced namespace, it removes from
     * the keyword through the semicolon, or through the identifier when there is no semicolon.
     */
    private static void deleteNamespaceDeclaration(@NotNull PhpNamespace namespace, @NotNull PsiElement identifier,
                                                   @Nullable PsiElement namespaceReference) {
      final PsiElement kwNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
      final boolean braced = namespace.isBraced();
      if (braced) {
        final PsiElement firstElementToDelete = kwNamespace == null ? (namespaceReference == null ? identifier : namespaceReference)
                                                                    : kwNamespace.getNextSibling();
        namespace.deleteChildRange(firstElementToDelete, identifier);
      }
      else {
        final PsiElement semicolon = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.opSEMICOLON);
        namespace.deleteChildRange(kwNamespace, semicolon == null ? identifier : semicolon);
      }
    }

    @Override
    public void moveNamespace() {
      final PhpNamespace namespace = getNamespace();
      final PsiElement identifier = namespace.getNameIdentifier();
      final PsiElement namespaceReference = PhpPsiUtil.getChildOfType(namespace, PhpElementTypes.NS_REFERENCE);

      // An empty new name means moving to the global namespace, so the declaration's name is
      // removed instead of replaced.
      if (StringUtil.isEmpty(myNewReferenceText)) {
        assert identifier != null;
        deleteNamespaceDeclaration(namespace, identifier, namespaceReference);
        return;
      }

      // The new name is split in two: its parent part goes into the NS_REFERENCE child, and its
      // short name into the identifier.
      final String newParentName = PhpLangUtil.toName(PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(myNewReferenceText)));
      final String parentNamespaceName = PhpLangUtil.toName(namespace.getParentNamespaceName());

      // With no new parent, the existing reference is dropped; for example, renaming A\B to C
      // removes the A part and renames the identifier to C.
      if (StringUtil.isEmpty(newParentName)) {
        if (namespaceReference != null) {
          namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
        }
      }
      else if (!PhpLangUtil.equalsClassNames(parentNamespaceName, newParentName)) {
        final PsiElement newNamespaceReference =
          PhpPsiElementFactory.createNamespaceReference(namespace.getProject(), newParentName, false);
        if (namespaceReference != null) {
          namespaceReference.replace(newNamespaceReference);
        }
        else if (identifier != null) {
          identifier.getParent().addBefore(newNamespaceReference, identifier);
        }
      }

      final String name = namespace.getName();
      final String newName = PhpLangUtil.toShortName(myNewReferenceText);
      // The identifier is replaced only when the short name differs, so a move that keeps the last
      // segment leaves it untouched.
      if (!PhpLangUtil.equalsClassNames(name, newName) && identifier != null) {
        final PsiElement newIdentifier = PhpPsiElementFactory.createFromText(namespace.getProject(), PhpTokenTypes.IDENTIFIER, newName);
        identifier.replace(newIdentifier);
      }
    }

    @NotNull
    private PhpNamespace getNamespace() {
      final PsiElement element = getElement();
      // Declaration usages are built by createDeclarationUsage only, always around a PhpNamespace.
      assert element != null && element instanceof PhpNamespace;
      return (PhpNamespace)element;
    }
  }

  private static class PhpMoveNamespaceReferenceInUse extends PhpMoveNamespaceUsage {
    public PhpMoveNamespaceReferenceInUse(@NotNull PsiReference reference,
                                          @NotNull String newReferenceText,
                                          @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      final ClassReference reference = getClassReference();
      // Relies on the class reference sitting inside a PhpUseList; the assertion fails otherwise.
      final PhpUseList useList = (PhpUseList)PhpPsiUtil.getParentByCondition(reference, PhpUseList.INSTANCEOF);
      assert useList != null;
      if (StringUtil.isEmpty(myNewReferenceText)) {
        final PhpUse[] declarations = useList.getDeclarations();
        assert declarations != null;
        // With a single declaration, the whole use statement is removed; otherwise only the
        // reference's parent element is removed from the list.
        if (declarations.length == 1) {
          useList.getParent().deleteChildRange(useList, useList);
        }
        else {
          final PsiElement parent = reference.getParent();
          useList.deleteChildRange(parent, parent);
        }
      }
      else {
        // myNewReferenceText was not FQN-converted for this variant, because createUsage passes
        // false.
        final ClassReference newReference = PhpPsiElementFactory.createClassReference(reference.getProject(), myNewReferenceText);
        reference.replace(newReference);
      }
    }

    @NotNull
    private ClassReference getClassReference() {
      final PsiElement element = getElement();
      assert element != null && element instanceof ClassReference;
      return (ClassReference)element;
    }
  }

  private static class PhpMoveNamespaceReference extends PhpMoveNamespaceUsage {
    public PhpMoveNamespaceReference(@NotNull PsiReference reference,
                                     @NotNull String newReferenceText,
                                     @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected) {
      super(reference, newReferenceText, fileConfiguration, fqnExpected);
    }

    @Override
    public void moveNamespace() {
      final PsiElement element = getElement();
      // Only PhpNamespaceReference elements are rewritten, and any other element is left as is;
      // the parent is cast to PhpPsiElement for the edit helper.
      if (element instanceof PhpNamespaceReference) {
        final PsiElement parent = element.getParent();
        PhpCodeEditUtil.replaceNamespaceReference((PhpPsiElement)parent, myNewReferenceText, (PhpNamespaceReference)element);
      }
    }
  }
}
