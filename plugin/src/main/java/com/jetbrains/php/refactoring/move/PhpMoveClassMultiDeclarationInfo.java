/*
 * Moves a PHP class out of a file that declares several things, into a new namespace placed in
 * that same file. The factory picks one of two subclasses by the scope that held the class: a
 * namespace, or anything else, which is treated as plain file content. moveClass builds the new
 * namespace and removes the class. It then hands the leftover content to the subclass hook to
 * rewrap, and inserts the new namespace above what the hook returns. The hook runs after the class
 * is deleted, so it sees only the remaining content.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassMultiDeclarationInfo extends PhpMoveClassDeclarationInfo
{
	/**
	 * Scope that held the class: a PhpNamespace for the namespace variant, otherwise stored as
	 * given and possibly null.
	 */
	protected PhpPsiElement myScopeHolder;

	public PhpMoveClassMultiDeclarationInfo(@NotNull PsiElement element, @Nullable PhpPsiElement scopeHolder)
	{
		super(element);
		myScopeHolder = scopeHolder;
	}

	@NotNull
	public static PhpMoveClassUsageInfo createMultiDeclarationUsageInfo(@Nullable PhpPsiElement scopeHolder, @NotNull PhpClass clazz)
	{
		// Any scope holder that is not a PhpNamespace, null included, falls to the file-content
		// variant.
		PhpMoveClassMultiDeclarationInfo info = (scopeHolder instanceof PhpNamespace) ? new MultiNamespaceScopeHolderUsage(clazz, (PhpNamespace) scopeHolder)
				: new MultiFileScopeHolderUsage(clazz, scopeHolder);
		return info;
	}

	@Override
	protected PhpPsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz)
	{
		// Braces are forced when shouldBracedNamespaces says so for this file and target name, or
		// when the class sits in the global namespace "\\".
		boolean shouldBraceNamespaces = shouldBracedNamespaces(clazz.getContainingFile(), namespaceName) || StringUtil.equals(clazz.getNamespaceName(), "\\");
		PhpNamespace newNamespace = constructNamespaceByClass(project, namespaceName, clazz, shouldBraceNamespaces);
		// The group statement and the class's parent are captured before deleteClassWithPhpDoc
		// runs, because afterwards the class no longer leads to them.
		GroupStatement groupStatement = getFirstChildGroupStatement(clazz.getContainingFile());
		PsiElement parent = PsiTreeUtil.getStubOrPsiParent(clazz);
		assert parent != null;
		deleteClassWithPhpDoc(clazz);
		PsiElement updatedNamespace = updateNamespaceWithRemainContent(project, parent, shouldBraceNamespaces);
		// The new namespace is inserted above the rewrapped remainder, or above a comment just
		// before it, as chosen by getAnchorForNewNamespace.
		PsiElement insertedNamespace = groupStatement.addBefore(newNamespace, getAnchorForNewNamespace(updatedNamespace));
		assert insertedNamespace instanceof PhpPsiElement;
		return (PhpPsiElement) insertedNamespace;
	}

	/**
	 * A comment directly before the old namespace, whitespace skipped, is kept with that namespace
	 * by inserting above the comment. A file header comment, or any other kind of sibling, leaves
	 * the old namespace itself as the anchor.
	 */
	private static PsiElement getAnchorForNewNamespace(@NotNull PsiElement oldNamespace)
	{
		PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(oldNamespace, true);
		return (prevSibling instanceof PsiComment && !isFileHeader((PsiComment) prevSibling)) ? prevSibling : oldNamespace;
	}

	/**
	 * Rewraps what is left in parent after the class is removed and returns the element that the
	 * new namespace is inserted before.
	 */
	protected abstract PsiElement updateNamespaceWithRemainContent(@NotNull Project project, @NotNull PsiElement parent, boolean shouldBraceNamespaces);

	private static class MultiNamespaceScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo
	{
		public MultiNamespaceScopeHolderUsage(@NotNull PsiElement element, @Nullable PhpNamespace scopeHolder)
		{
			super(element, scopeHolder);
		}

		@Override
		protected PsiElement updateNamespaceWithRemainContent(@NotNull Project project, @NotNull PsiElement parent, boolean shouldBraceNamespaces)
		{
			assert myScopeHolder instanceof PhpNamespace;
			PhpNamespace namespace = (PhpNamespace) myScopeHolder;
			// PHP does not allow braced and unbraced namespace declarations in one file. An
			// unbraced namespace is therefore passed to unifyNamespacesInFile when braces are
			// required; otherwise it is returned unchanged.
			if(!namespace.isBraced() && shouldBraceNamespaces)
			{
				String namespaceName = namespace.getFQN();
				assert namespaceName != null;
				return unifyNamespacesInFile(project, myScopeHolder.getContainingFile(), namespace, namespaceName);
			}
			return myScopeHolder;
		}
	}

	private static class MultiFileScopeHolderUsage extends PhpMoveClassMultiDeclarationInfo
	{
		public MultiFileScopeHolderUsage(@NotNull PsiElement element, @Nullable PhpPsiElement scopeHolder)
		{
			super(element, scopeHolder);
		}

		@Override
		protected PsiElement updateNamespaceWithRemainContent(@NotNull Project project, @NotNull PsiElement parent, boolean shouldBrace)
		{
			// Leading whitespace and opening tags, and trailing whitespace and closing tags, are
			// skipped so that only the content between them is wrapped. For example, with children
			// opening tag, A, B, closing tag, firstChild is A and lastElement is B.
			PsiElement firstChild = getFirstElementInFile(parent);
			assert firstChild != null;
			PsiElement lastElement = getLastElementInFile(parent);
			//Construct global namespace
			PhpNamespace globalNamespace = constructNamespaceFromRange(project, "", firstChild);
			// The namespace text is read before anything is deleted. Then the siblings after
			// firstChild through lastElement are removed and firstChild is replaced, so the
			// content appears only once. With a single element, lastElement equals firstChild and
			// nothing is deleted.
			PsiElement firstChildToDelete = firstChild.getNextSibling();
			if(firstChildToDelete != null && lastElement != null && lastElement != firstChild) parent.deleteChildRange(firstChildToDelete, lastElement);
			return firstChild.replace(globalNamespace);
		}

		@NotNull
		protected static PhpNamespace constructNamespaceFromRange(@NotNull Project project, @NotNull String namespaceName, @NotNull PsiElement firstElement)
		{
			StringBuilder builder = new StringBuilder();
			// Concatenates sibling texts, whitespace included, from firstElement up to the first
			// closing tag or the end of the parent.
			for(PsiElement child = firstElement; child != null && !PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG); child = child.getNextSibling())
			{
				builder.append(child.getText());
			}
			PhpNamespace namespace = constructNamespaceByContent(project, namespaceName, builder.toString(), true);
			return namespace;
		}

		@Nullable
		private static PsiElement getLastElementInFile(@NotNull PsiElement groupStatement)
		{
			PsiElement child = groupStatement.getLastChild();
			// Walks backwards past whitespace and closing tags, and returns null if nothing else
			// is left.
			while(child != null && (child instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG)))
			{
				child = child.getPrevSibling();
			}
			return child;
		}

		@Nullable
		private static PsiElement getFirstElementInFile(@NotNull PsiElement oldGroupStatement)
		{
			PsiElement child = oldGroupStatement.getFirstChild();
			// Opening tags are matched against the token set of opening tag types. The result is
			// null when only whitespace and tags exist, which the caller guards with an assert.
			while(child != null && (child instanceof PsiWhiteSpace || PhpTokenTypes.tsPHP_OPENING_TAGS.contains(child.getNode().getElementType())))
			{
				child = child.getNextSibling();
			}
			return child;
		}
	}
}
