/*
 * Moves a PHP class into a new namespace block within the same file when that file uses, or must
 * switch to, several namespace declarations. moveClass first renders the new namespace text, then
 * deletes the class and its PHPDoc and unblocks the document. It then asks the subclass's
 * updateNamespaceContent for an insertion offset, inserts the text there, reformats only that
 * range and looks the namespace up again by name. MultiNamespaceScopeHolderUsage inserts before an
 * existing namespace, bracing every namespace in the file first if needed.
 * MultiFileScopeHolderUsage wraps the file's top-level content in a braced global namespace and
 * inserts in front of it.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpNamespaceBraceConverter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * for cases:
 *
 * <code>
 * =========================
 * namespace foo {
 *    (declarations 1)
 * }
 * =========================
 * namespace bar {
 *    (declarations 2)
 * }
 * =========================
 * ...
 * =========================
 * </code>
 */
public abstract class PhpMoveClassMultiDeclarationInfo extends PhpMoveClassDeclarationInfo {
  /**
   * Element that currently scopes the class. MultiNamespaceScopeHolderUsage requires it to be a
   * PhpNamespace.
   */
  protected PhpPsiElement myScopeHolder;

  public PhpMoveClassMultiDeclarationInfo(@NotNull PsiElement element, @Nullable PhpPsiElement scopeHolder) {
    super(element);
    myScopeHolder = scopeHolder;
  }

  @Override
  protected PsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
    final PsiFile file = clazz.getContainingFile();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);

    if (document == null) {
      return null;
    }

    // Braced syntax is used when the target is the global namespace, when any namespace in the
    // file is already braced, or when the class currently sits in the global namespace "\\".
    final boolean shouldBracedNamespaces = shouldBracedNamespaces(file, namespaceName) || "\\".equals(clazz.getNamespaceName());

    // builds the new namespace declaration holding the class content
    final String classContent =
      createNamespaceContent(namespaceName, clazz, shouldBracedNamespaces, true);
    // The parent is captured before deletion because the class is detached from the tree
    // afterwards.
    final PsiElement namespaceContent = PsiTreeUtil.getStubOrPsiParent(clazz);
    assert namespaceContent != null;

    // removes class with its phpdoc from the old place
    deleteClassWithPhpDoc(clazz);
    // Finishes pending PSI-to-text work so the document can be edited directly.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

    int offset = updateNamespaceContent(project, document, namespaceContent, shouldBracedNamespaces);

    // A result of -1 signals that the namespace could not be found again after bracing. An offset
    // of 0 is skipped in the same way.
    if (offset > 0) {
      document.insertString(offset, classContent);
      PsiDocumentManager.getInstance(project).commitDocument(document);
      // The commit before reformatting lets the formatter see the inserted text. The commit after
      // it syncs the PSI with the reformatted text before the namespace lookup.
      CodeStyleManager.getInstance(project).reformatText(file, offset, offset + classContent.length());
      PsiDocumentManager.getInstance(project).commitDocument(document);

      // find re-created namespace
      return getNamespaceByFqn(file, namespaceName);
    }

    return null;
  }

  /**
   * Returns true for a global target or as soon as any braced namespace is found; a file with no
   * namespaces returns false for a non-global target.
   */
  protected static boolean shouldBracedNamespaces(@NotNull PsiFile file, @NotNull String newNamespaceName) {
    if (PhpLangUtil.isGlobalNamespaceName(newNamespaceName))
      return true;

    final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(file);
    for (PhpNamespace namespace : namespaces) {
      if (namespace.isBraced()) {
        return true;
      }
    }
    return false;
  }

  protected abstract int updateNamespaceContent(@NotNull Project project, @NotNull Document document, @NotNull PsiElement parent,
                                                boolean shouldBracedNamespaces);

  public static class MultiNamespaceScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo {
    public MultiNamespaceScopeHolderUsage(@NotNull PsiElement element, @Nullable PhpNamespace namespace) {
      super(element, namespace);
    }

    @Override
    protected int updateNamespaceContent(@NotNull Project project, @NotNull Document document, @NotNull PsiElement parent,
                                         boolean shouldBracedNamespaces) {
      // Precondition: this variant is only built with a namespace as the scope holder.
      assert myScopeHolder instanceof PhpNamespace;

      final PhpNamespace namespace = (PhpNamespace)myScopeHolder;

      if (!namespace.isBraced() && shouldBracedNamespaces) {
        // braces all namespaces in file if current namespace is not braced, but should be
        final String fqn = namespace.getFQN();
        final PsiFile file = myScopeHolder.getContainingFile();
        // Bracing rewrites the file, so the old namespace element may no longer be usable; it is
        // found again by its saved name.
        PhpNamespaceBraceConverter.braceAllInFile(project, document, file);

        final PhpNamespace namespaceByFqn = getNamespaceByFqn(file, fqn);

        return namespaceByFqn == null ? -1 : getOffset(namespaceByFqn);
      }
      else {
        return getOffset(namespace);
      }
    }

    /**
     * The insertion offset is the namespace start, pulled back to a comment directly above it. A
     * file header comment is excluded, so the new block lands between the header and the
     * namespace's own comment.
     */
    private static int getOffset(@NotNull PhpNamespace namespace) {
      int offset = namespace.getTextRange().getStartOffset();
      final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(namespace, true);

      if (prevSibling instanceof PsiComment && !PhpFormatterUtil.isFileHeader(prevSibling)) {
        offset = Math.min(offset, prevSibling.getTextRange().getStartOffset());
      }

      return offset;
    }
  }

  public static class MultiFileScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo {
    public MultiFileScopeHolderUsage(@NotNull PhpClass aClass, @Nullable PhpPsiElement scopeHolder) {
      super(aClass, scopeHolder);
    }

    @Override
    protected int updateNamespaceContent(@NotNull Project project, @NotNull Document document, @NotNull PsiElement parent,
                                         boolean shouldBracedNamespaces) {
      final PsiFile file = parent.getContainingFile();
      final PsiElement firstInFile = getFirstElementInFile(parent, (PhpClass)getElement());

      assert firstInFile != null;

      // Captured before any insertion, so it still points at the first insertable element.
      final int insertStartOffset = firstInFile.getTextRange().getStartOffset();
      final String namespaceHeaderContent = "namespace {\n\n";
      final PsiElement lastElement = getLastElementInFile(parent);
      final int insertEndOffset;

      if (lastElement == null) {
        insertEndOffset = document.getTextLength();
      }
      else {
        // insert to end of last element (class or namespace)
        insertEndOffset = lastElement.getTextRange().getEndOffset() + namespaceHeaderContent.length();
      }

      // inserts "namespace {" above class declaration and close brace below
      document.insertString(insertStartOffset, namespaceHeaderContent);
      document.insertString(insertEndOffset, "\n}");

      // reformatting added braces inside PSI
      commitAndReformat(project, file, document);

      // The caller inserts the class's namespace at this offset, placing it above the new global
      // block.
      return insertStartOffset;
    }

    @Nullable
    private static PsiElement getLastElementInFile(@NotNull PsiElement groupStatement) {
      PsiElement lastElement = groupStatement.getLastChild();
      // skip trailing whitespaces and ?> closing tags
      while (lastElement instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(lastElement, PhpTokenTypes.PHP_CLOSING_TAG)) {
        lastElement = lastElement.getPrevSibling();
      }
      return lastElement;
    }

    @Nullable
    private static PsiElement getFirstElementInFile(@NotNull PsiElement oldGroupStatement, @Nullable PhpClass phpClass) {
      PsiElement firstElement = oldGroupStatement.getFirstChild();
      // find first element before which a namespace can be inserted (skipping opening tags and whitespaces)
      while (firstElement != null && (
        firstElement instanceof PsiWhiteSpace || PhpTokenTypes.tsPHP_OPENING_TAGS.contains(firstElement.getNode().getElementType()) ||
        !PhpMoveClassDeclarationInfo.canInsertNamespaceBefore(firstElement, phpClass))) {
        firstElement = firstElement.getNextSibling();
      }
      return firstElement;
    }
  }
}
