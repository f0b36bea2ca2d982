/*
 * Handles the rename refactoring for PHP namespaces. prepareRenaming queues every declaration of
 * the same fully qualified name, and findReferences delegates to the shared reference search.
 * findCollisions and findExistingNameConflicts both use findExistingNamespaces to find namespaces
 * that already have the resulting name and to build a message listing their files. renameElement
 * removes conflict usages before the base rename runs, so the collision entries added earlier
 * never take part in the rename itself.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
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

public class PhpNamespaceRenameProcessor extends RenamePsiElementProcessor
{
	@Override
	public boolean canProcessElement(@NotNull final PsiElement psiElement)
	{
		return psiElement instanceof PhpNamespace;
	}

	@Override
	public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames)
	{
		// rename every namespace declaration with the same FQN, not just the one being edited
		final Collection<PhpNamespace> otherNamespaces = PhpIndex.getInstance(element.getProject()).getNamespacesByName(((PhpNamespace) element).getFQN());
		for(PhpNamespace otherNS : otherNamespaces)
		{
			allRenames.put(otherNS, newName);
		}

		// The base processing runs after the other declarations are queued, so its own additions
		// build on the complete set.
		super.prepareRenaming(element, newName, allRenames);
	}

	@Override
	public Collection<PsiReference> findReferences(final PsiElement element)
	{
		return PhpRenameSearchParameters.findReferences(element);
	}

	@Override
	public void findCollisions(final PsiElement element, final String newName, final Map<? extends PsiElement, String> allRenames, final List<UsageInfo> result)
	{
		// Collisions go into a separate list that is appended after the loop, because adding to
		// result while iterating it would cause a ConcurrentModificationException.
		final List<UsageInfo> result2 = new ArrayList<UsageInfo>();
		for(final UsageInfo info : result)
		{
			if(info instanceof MoveRenameUsageInfo)
			{
				PsiElement ref = info.getElement();
				// A MoveRenameUsageInfo is expected to carry an element; the assert only runs when
				// assertions are enabled.
				assert ref != null;
				// Only usages with a preceding namespace keyword sibling are checked; any other
				// usage is skipped here.
				if(PhpPsiUtil.findPrevSiblingOfAnyType(ref, PhpTokenTypes.kwNAMESPACE) == null)
				{
					continue;
				}

				final String newNsName = getNewNamespaceName(newName, info, ref);
				final String conflictDescription = findExistingNamespaces(element.getProject(), newNsName);
				if(conflictDescription != null)
				{
					final PsiElement referencedElement = ((MoveRenameUsageInfo) info).getReferencedElement();
					// Each collision is reported as unresolvable, and its description is the
					// message built by findExistingNamespaces.
					result2.add(new UnresolvableCollisionUsageInfo(ref, referencedElement)
					{
						@Override
						public String getDescription()
						{
							return conflictDescription;
						}
					});
				}
			}
		}
		result.addAll(result2);

		// The base collision search runs after the namespace collisions have been added to result.
		super.findCollisions(element, newName, allRenames, result);
	}

	/**
	 * Replaces the renamed range inside the reference text with newName and appends a directly
	 * following identifier, if there is one. For example, text A\B with the range on B and newName
	 * C gives A\C, and a following identifier D makes it A\CD.
	 */
	private static String getNewNamespaceName(String newName, UsageInfo info, PsiElement ref)
	{
		TextRange range = info.getRangeInElement();
		assert range != null;
		String oldText = ref.getText();
		String newText = StringUtil.replaceSubstring(oldText, range, newName);

		PsiElement node = ref.getNextSibling();
		return newText + ((node != null && PhpPsiUtil.isOfType(node, PhpTokenTypes.IDENTIFIER)) ? node.getText() : "");
	}

	public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts)
	{
		assert element instanceof PhpNamespace;
		// newName is only the last segment, so the parent namespace name is put in front to form
		// the target name before the lookup.
		final String toFQN = PhpLangUtil.toPresentableFQN(((PhpNamespace) element).getParentNamespaceName() + newName);
		final String conflictDescription = findExistingNamespaces(element.getProject(), toFQN);
		if(conflictDescription != null)
		{
			// The conflict is recorded against the namespace being renamed.
			conflicts.putValue(element, conflictDescription);
		}
	}

	@Nullable
	private static String findExistingNamespaces(@NotNull final Project project, @NotNull final String newName)
	{
		// Normalised to a fully qualified name because the index lookup is done by fully qualified
		// name, as in prepareRenaming.
		final String newFQN = PhpLangUtil.toFQN(newName);
		final Collection<PhpNamespace> collection = PhpIndex.getInstance(project).getNamespacesByName(newFQN);
		if(!collection.isEmpty())
		{
			// The label depends on the count; for two matches in a.php and b.php the list reads
			// files: a.php, b.php.
			final StringBuilder description = new StringBuilder(collection.size() > 1 ? "files: " : "file: ");
			for(Iterator<PhpNamespace> it = collection.iterator(); it.hasNext(); )
			{
				description.append(it.next().getContainingFile().getName());
				if(it.hasNext())
				{
					description.append(", ");
				}
			}
			return PhpBundle.message("validation.namespace.already.exists", newName, description.toString());
		}
		// Null means no namespace has that name yet; both callers record a conflict only when the
		// result is not null.
		return null;
	}

	@Override
	public void renameElement(final PsiElement element, final String newName, final UsageInfo[] usages, @Nullable final RefactoringElementListener listener)
			throws IncorrectOperationException
	{
		// drop conflict usages before renaming
		THashSet<UsageInfo> resultUsages = new THashSet<UsageInfo>(Arrays.asList(usages));
		// Copying into a hash set drops duplicate usages; removing the conflict entries leaves
		// only real usages for the base rename, which gets them in the set's order.
		RenameUtil.removeConflictUsages(resultUsages);
		super.renameElement(element, newName, resultUsages.toArray(new UsageInfo[resultUsages.size()]), listener);
	}
}
