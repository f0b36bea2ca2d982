/*
 * Renames PHP namespaces across every file that declares the same fully qualified name. A
 * directory is renamed too when its PSR-suggested namespaces include the namespace. findCollisions
 * turns usages inside namespace declarations into unresolvable collisions when the resulting name
 * already exists in PhpIndex. findExistingNameConflicts runs the same index lookup for the element
 * itself, and both build their messages through findExistingNamespaces. renameElement then drops
 * conflicting usages before the base rename runs.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceRenameProcessor extends PhpRenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof PhpNamespace;
  }

  @Override
  public void prepareRenaming(@NotNull PsiElement element,
                              @NotNull String newName,
                              @NotNull Map<PsiElement, String> allRenames) {
    // The FQN is looked up in PhpIndex so that each declaration of a namespace split over several
    // files is renamed together.
    Collection<PhpNamespace> namespaces = PhpIndex.getInstance(element.getProject()).getNamespacesByName(((PhpNamespace)element).getFQN());
    for (PhpNamespace namespace : namespaces) {
      allRenames.put(namespace, newName);

      final PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
      // if the namespace matches the PSR namespace of its directory then rename the directory too
      final List<String> suggestNamespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(directory);
      final String fqn = namespace.getFQN();
      // The FQN is compared without its leading backslash. For example, "\App\Models" is matched
      // as "App\Models" against the directory's suggestions, and then the directory gets newName.
      if (fqn.startsWith("\\") && suggestNamespaces.contains(fqn.substring(1))) {
        allRenames.put(directory, newName);
      }
    }
    super.prepareRenaming(element, newName, allRenames);
  }

  @Override
  public void findCollisions(@NotNull PsiElement element,
                             @NotNull String newName,
                             @NotNull Map<? extends PsiElement, String> allRenames,
                             @NotNull List<UsageInfo> result) {
    // Collisions are gathered in a separate list and appended after the loop, because result is
    // being iterated.
    List<UsageInfo> collisions = new ArrayList<>();
    for (UsageInfo info : result) {
      // Only MoveRenameUsageInfo carries the referenced element needed to build the collision
      // entry.
      if (!(info instanceof MoveRenameUsageInfo)) {
        continue;
      }
      final PsiElement usageElement = info.getElement();
      assert usageElement != null;
      // only usages inside a namespace declaration are checked for collisions
      final PsiElement namespaceKeyword = PhpPsiUtil.findPrevSiblingOfAnyType(usageElement, PhpTokenTypes.kwNAMESPACE);
      if (namespaceKeyword == null) {
        continue;
      }
      final String newNamespaceName = getNewNamespaceName(newName, info, usageElement);
      final String conflictDescription = findExistingNamespaces(element.getProject(), newNamespaceName);
      if (conflictDescription != null) {
        final PsiElement referencedElement = ((MoveRenameUsageInfo)info).getReferencedElement();
        collisions.add(new UnresolvableCollisionUsageInfo(usageElement, referencedElement) {
          @Override
          public String getDescription() {
            return conflictDescription;
          }
        });
      }
    }
    result.addAll(collisions);
    super.findCollisions(element, newName, allRenames, result);
  }

  /**
   * Replaces the usage's range in its text with newName and appends a following identifier, if
   * there is one. For example, text "\App\Old\" with the range over "Old", newName "New" and a
   * next identifier "Models" gives "\App\New\Models".
   */
  private static String getNewNamespaceName(final String newName, UsageInfo info, PsiElement usageElement) {
    final TextRange textRange = info.getRangeInElement();
    assert textRange != null;
    final String newParentNamespaceName = StringUtil.replaceSubstring(usageElement.getText(), textRange, newName);
    // The usage may cover only the parent part of the declared namespace name,
    // so the following identifier is appended to get the full new namespace name.
    final PsiElement identifier = usageElement.getNextSibling();
    return newParentNamespaceName + (PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER) ? identifier.getText() : "");
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
    assert element instanceof PhpNamespace;
    // The new full name is the parent namespace name followed by newName, in presentable form, so
    // it can be checked against existing namespaces.
    final String newFullName = PhpLangUtil.toPresentableFQN(((PhpNamespace)element).getParentNamespaceName() + newName);
    final String conflictDescription = findExistingNamespaces(element.getProject(), newFullName);
    if (conflictDescription != null) {
      conflicts.putValue(element, conflictDescription);
    }
  }

  @Nullable
  private static String findExistingNamespaces(@NotNull final Project project, @NotNull String newName) {
    // The name is normalised to an FQN before the index lookup, so a presentable name and an FQN
    // find the same entries.
    final String fqn = PhpLangUtil.toFQN(newName);
    final Collection<PhpNamespace> conflictNamespaces = PhpIndex.getInstance(project).getNamespacesByName(fqn);

    if (!conflictNamespaces.isEmpty()) {
      // The prefix is "file: " for one match and "files: " for more. For two matches in a.php and
      // b.php, the list reads "files: a.php, b.php".
      StringBuilder builder = new StringBuilder(conflictNamespaces.size() > 1 ? "files: " : "file: ");
      final Iterator<PhpNamespace> iterator = conflictNamespaces.iterator();
      while (iterator.hasNext()) {
        builder.append(iterator.next().getContainingFile().getName());
        if (iterator.hasNext()) {
          builder.append(", ");
        }
      }
      return PhpBundle.message("validation.namespace.already.exists", newName, builder.toString());
    }
    // Null means no namespace with that name exists, and callers then add no conflict.
    return null;
  }

  @Override
  public void renameElement(@NotNull PsiElement element, @NotNull String newName, @NotNull UsageInfo[] usages, @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
    // conflicting usages are not renamed
    final THashSet<UsageInfo> infos = new THashSet<>(Arrays.asList(usages));
    // The set is cut down to the non-conflicting usages, then turned back into an array for the
    // base rename.
    RenameUtil.removeConflictUsages(infos);
    super.renameElement(element, newName, infos.toArray(new UsageInfo[infos.size()]), listener);
  }
}
