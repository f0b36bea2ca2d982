/*
 * Extends the platform rename flow for PHP namespaces. prepareRenaming adds every namespace the
 * index returns for the renamed element's FQN to the shared rename map, so each block declaring
 * that namespace gets the new name. findCollisions and findExistingNameConflicts both build the
 * name the namespace would have after the rename and ask findExistingNamespaces whether the index
 * already holds it, turning a hit into a message that lists the declaring files. renameElement
 * then strips conflict usages before handing the rest to the base rename.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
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

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceRenameProcessor extends RenamePsiElementProcessor {
  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof PhpNamespace;
  }

  @Override
  public void prepareRenaming(PsiElement element, final String newName, Map<PsiElement, String> allRenames) {
    // A namespace can be declared in several files, so the index lookup by FQN can return several
    // declarations sharing this name.
    Collection<PhpNamespace> namespaces = PhpIndex.getInstance(element.getProject()).getNamespacesByName(((PhpNamespace)element).getFQN());
    for (PhpNamespace namespace : namespaces) {
      allRenames.put(namespace, newName);
    }
    super.prepareRenaming(element, newName, allRenames);
  }

  @Override
  public void findCollisions(final PsiElement element,
                             final String newName,
                             final Map<? extends PsiElement, String> allRenames,
                             final List<UsageInfo> result) {
    final List<UsageInfo> collisions = new ArrayList<>();
    // Only usages that carry a referenced element and follow a namespace keyword, that is, names
    // inside a namespace declaration, are checked; all other usages are left as they are.
    for (final UsageInfo info : result) {
      if (!(info instanceof MoveRenameUsageInfo)) continue;
      final PsiElement usageElement = info.getElement();
      // Relies on every collected usage having a PSI element.
      assert usageElement != null;
      final PsiElement namespaceKeyword = PhpPsiUtil.findPrevSiblingOfAnyType(usageElement, PhpTokenTypes.kwNAMESPACE);
      if (namespaceKeyword == null) {
        continue;
      }
      // For example, a usage with text Foo\ whose range covers Foo, a new name Bar and a following
      // identifier Sub give Bar\Sub.
      String newNamespaceName = getNewNamespaceName(newName, info, usageElement);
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
    // Collisions are gathered in a separate list and appended after the loop, because adding to
    // result while iterating over it would invalidate the iteration.
    result.addAll(collisions);
    super.findCollisions(element, newName, allRenames, result);
  }

  /**
   * Rebuilds the declared name after the rename by swapping the usage's range for the new name and
   * appending the next sibling's text, but only if that sibling is an identifier.
   */
  private static String getNewNamespaceName(String newName, UsageInfo info, PsiElement usageElement) {
    final TextRange textRange = info.getRangeInElement();
    assert textRange != null;
    final String newParentNamespaceName = StringUtil.replaceSubstring(usageElement.getText(), textRange, newName);
    final PsiElement identifier = usageElement.getNextSibling();
    return newParentNamespaceName + (PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER) ? identifier.getText() : "");
  }

  @Override
  public void findExistingNameConflicts(PsiElement element, String newName, MultiMap<PsiElement, String> conflicts) {
    assert element instanceof PhpNamespace;
    // The parent namespace name is prefixed so the lookup uses the full new name, not just the
    // last segment; the presentable form is also what appears in the message.
    newName = PhpLangUtil.toPresentableFQN(((PhpNamespace)element).getParentNamespaceName() + newName);
    final String conflictDescription = findExistingNamespaces(element.getProject(), newName);
    if (conflictDescription != null) {
      conflicts.putValue(element, conflictDescription);
    }
  }

  /**
   * Returns null when no namespace with that FQN is indexed; otherwise a message with the new name
   * and the files that already declare it, prefixed file: or files: by count, so two hits give
   * files: a.php, b.php.
   */
  @Nullable
  private static String findExistingNamespaces(@NotNull Project project, @NotNull String newName) {
    // The index is queried by FQN, while newName itself stays as given for the message.
    final String fqn = PhpLangUtil.toFQN(newName);
    Collection<PhpNamespace> conflictNamespaces = PhpIndex.getInstance(project).getNamespacesByName(fqn);
    if (!conflictNamespaces.isEmpty()) {
      StringBuilder builder = new StringBuilder(conflictNamespaces.size() > 1 ? "files: " : "file: ");
      Iterator<PhpNamespace> iterator = conflictNamespaces.iterator();
      while (iterator.hasNext()) {
        PhpNamespace conflictNamespace = iterator.next();
        builder.append(conflictNamespace.getContainingFile().getName());
        // The separator goes only between names, never after the last.
        if (iterator.hasNext()) {
          builder.append(", ");
        }
      }
      return PhpBundle.message("validation.namespace.already.exists", newName, builder.toString());
    }
    return null;
  }


  @Override
  public void renameElement(final PsiElement element, final String newName, final UsageInfo[] usages, @Nullable final RefactoringElementListener listener)
    throws IncorrectOperationException {
    // The hash set drops duplicate usages, and removeConflictUsages removes conflict entries such
    // as those findCollisions added, so only real usages reach the base rename.
    THashSet<UsageInfo> infos = new THashSet<>(Arrays.asList(usages));
    RenameUtil.removeConflictUsages(infos);
    super.renameElement(element, newName, infos.toArray(new UsageInfo[infos.size()]), listener);
  }
}
