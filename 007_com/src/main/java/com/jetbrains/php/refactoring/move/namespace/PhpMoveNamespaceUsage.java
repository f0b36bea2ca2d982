/*
 * Represents each place a PHP namespace rename must touch as a UsageInfo whose moveNamespace edits
 * the PSI tree. There are three kinds: plain namespace references, class references inside use
 * statements, and the namespace declaration itself. The static factories pick the subclass and
 * work out the replacement text, and createUsage consults the aliases in scope so that imported
 * short forms stay short. performRefactoring first runs moveNamespace and then, when a file
 * configuration was given, moves the containing file into a directory built from that
 * configuration.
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
import com.intellij.util.ArrayUtil;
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

public abstract class PhpMoveNamespaceUsage extends UsageInfo
{
	/**
	 * When null the file stays where it is; otherwise it supplies the base directory and relative
	 * path the file is moved to.
	 */
	@Nullable
	private PhpFileCreationInfo myMovedFileConfiguration;
	/**
	 * Replacement text fixed at construction; the use-list and declaration usages treat an empty
	 * value as a request to delete.
	 */
	@NotNull
	protected final String myNewReferenceText;

	/**
	 * Rewrites an ordinary namespace reference by replacing it inside its parent element; if the
	 * element is no longer a PhpNamespaceReference, nothing happens.
	 */
	private static class PhpMoveNamespaceReference extends PhpMoveNamespaceUsage
	{
		public PhpMoveNamespaceReference(@NotNull PsiReference psiReference, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected)
		{
			super(psiReference, newReferenceText, fileConfiguration, fqnExpected);
		}

		@Override
		public void moveNamespace()
		{
			PsiElement element = getElement();
			if (element instanceof PhpNamespaceReference)
			{
				PsiElement parent = element.getParent();
				PhpCodeEditUtil.replaceNamespaceReference((PhpPsiElement) parent, myNewReferenceText, (PhpNamespaceReference) element);
			}
		}
	}

	/**
	 * Handles a class reference that appears inside a use statement, either rewriting it or
	 * removing the import.
	 */
	private static class PhpMoveNamespaceReferenceInUse extends PhpMoveNamespaceUsage
	{
		public PhpMoveNamespaceReferenceInUse(@NotNull PsiReference psiReference, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo fileConfiguration, boolean fqnExpected)
		{
			super(psiReference, newReferenceText, fileConfiguration, fqnExpected);
		}

		@Override
		public void moveNamespace()
		{
			ClassReference reference = getClassReference();
			PhpUseList useList = (PhpUseList) PhpPsiUtil.getParentByCondition(reference, PhpUseList.INSTANCEOF);
			assert useList != null;
			// Empty text removes the import: "use A\B;" has one declaration, so the whole
			// statement goes, while in "use A\B, C\D;" only the clause holding this reference is
			// deleted.
			if (StringUtil.isEmpty(myNewReferenceText))
			{
				PhpUse[] declarations = useList.getDeclarations();
				assert !ArrayUtil.isEmpty(declarations);
				if (declarations.length == 1)
				{
					useList.getParent().deleteChildRange(useList, useList);
				}
				else
				{
					PsiElement parent = reference.getParent();
					// deleteChildRange needs the reference's parent to be a direct child of the
					// use list.
					useList.deleteChildRange(parent, parent);
				}
			}
			else
			{
				// A non-empty text swaps the reference for a freshly built class reference.
				ClassReference newReference = PhpPsiElementFactory.createClassReference(reference.getProject(), myNewReferenceText);
				reference.replace(newReference);
			}
		}

		@NotNull
		private ClassReference getClassReference()
		{
			PsiElement element = getElement();
			assert element != null && element instanceof ClassReference;
			ClassReference reference = (ClassReference) element;
			return reference;
		}
	}

	/**
	 * Rewrites the namespace declaration itself: its parent qualifier and its last name segment
	 * are updated separately.
	 */
	private static class PhpMoveNamespaceDeclaration extends PhpMoveNamespaceUsage
	{
		public PhpMoveNamespaceDeclaration(@NotNull PsiElement element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo movedFileConfiguration)
		{
			super(element, newReferenceText, movedFileConfiguration);
		}

		/**
		 * A braced "namespace A\B { ... }" keeps its keyword and block and loses everything from
		 * after the keyword through the identifier, leaving a global namespace block. An unbraced
		 * "namespace A\B;" loses everything from the keyword through the semicolon.
		 */
		private static void deleteNamespaceDeclaration(@NotNull PhpNamespace namespace, @NotNull PsiElement identifier, @Nullable PsiElement namespaceReference)
		{
			PsiElement kwNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
			boolean braced = namespace.isBraced();
			if (braced)
			{
				// Without a keyword, deletion starts at the qualifier reference if there is one,
				// else at the identifier.
				PsiElement firstElementToDelete = kwNamespace == null ? (namespaceReference == null ? identifier : namespaceReference)
						: kwNamespace.getNextSibling();
				namespace.deleteChildRange(firstElementToDelete, identifier);
			}
			else
			{
				PsiElement semicolon = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.opSEMICOLON);
				namespace.deleteChildRange(kwNamespace, semicolon == null ? identifier : semicolon);
			}
		}

		@Override
		public void moveNamespace()
		{
			PhpNamespace namespace = getNamespace();
			PsiElement identifier = namespace.getNameIdentifier();
			PsiElement namespaceReference = PhpPsiUtil.getChildOfType(namespace, PhpElementTypes.NS_REFERENCE);

			// Empty text means the code moves into the global namespace, so the declaration is
			// stripped.
			if (StringUtil.isEmpty(myNewReferenceText))
			{
				assert identifier != null;
				deleteNamespaceDeclaration(namespace, identifier, namespaceReference);
				return;
			}

			// Takes the parent part of the new name, e.g. Foo\Bar for Foo\Bar\Baz.
			String newParentName = PhpLangUtil.toName(PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(myNewReferenceText)));
			String parentNamespaceName = PhpLangUtil.toName(namespace.getParentNamespaceName());
			// A single-segment new name has no parent, so any existing qualifier is removed. If
			// the parent changed, the qualifier is replaced, or inserted before the identifier
			// when there was none.
			if (StringUtil.isEmpty(newParentName))
			{
				if (namespaceReference != null)
				{
					namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
				}
			}
			else if (!PhpLangUtil.equalsClassNames(parentNamespaceName, newParentName))
			{
				PsiElement newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(namespace.getProject(), newParentName, false);
				if (namespaceReference != null)
				{
					namespaceReference.replace(newNamespaceReference);
				}
				else if (identifier != null)
				{
					identifier.getParent().addBefore(newNamespaceReference, identifier);
				}
			}

			// The last segment is compared with equalsClassNames and replaced only when it
			// differs.
			String name = namespace.getName();
			String newName = PhpLangUtil.toShortName(myNewReferenceText);
			if (!PhpLangUtil.equalsClassNames(name, newName) && identifier != null)
			{
				PsiElement newIdentifier = PhpPsiElementFactory.createFromText(namespace.getProject(), PhpTokenTypes.IDENTIFIER, newName);
				identifier.replace(newIdentifier);
			}
		}

		@NotNull
		private PhpNamespace getNamespace()
		{
			PsiElement element = getElement();
			assert element != null && element instanceof PhpNamespace;
			PhpNamespace namespace = (PhpNamespace) element;
			return namespace;
		}
	}

	/**
	 * Reference constructor: with fqnExpected the text is passed through toFQN, so it is written
	 * fully qualified.
	 */
	public PhpMoveNamespaceUsage(@NotNull PsiReference element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo movedFileConfiguration, boolean fqnExpected)
	{
		super(element);
		myNewReferenceText = fqnExpected ? PhpLangUtil.toFQN(newReferenceText) : newReferenceText;
		myMovedFileConfiguration = movedFileConfiguration;
	}

	/**
	 * Declaration constructor: the text is stored unchanged.
	 */
	public PhpMoveNamespaceUsage(@NotNull PsiElement element, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo movedFileConfiguration)
	{
		super(element);
		myNewReferenceText = newReferenceText;
		myMovedFileConfiguration = movedFileConfiguration;
	}

	public static PhpMoveNamespaceUsage createDeclarationUsage(@NotNull PhpNamespace namespace, @NotNull String newNamespaceName, @Nullable PhpFileCreationInfo newRelativePath)
	{
		return new PhpMoveNamespaceDeclaration(namespace, newNamespaceName, newRelativePath);
	}

	/**
	 * Class references inside use statements get the whole new namespace name. Other references
	 * start out fully qualified only if their current text begins with a backslash.
	 */
	@Nullable
	public static PhpMoveNamespaceUsage createUsage(@NotNull PsiReference namespace, @NotNull String oldNamespaceName, @NotNull String newNamespaceName, @NotNull String newReferenceText, @Nullable PhpFileCreationInfo newFileConfiguration)
	{
		PsiElement element = namespace.getElement();
		if (namespace instanceof ClassReference)
		{
			return new PhpMoveNamespaceReferenceInUse(namespace, newNamespaceName, newFileConfiguration, false);
		}

		boolean isInsideUse = PhpPsiUtil.getParentByCondition(element, true, PhpUse.INSTANCEOF) != null;
		boolean fqnExpected = element.getText().startsWith("\\");
		PsiElement parent = element.getParent();
		// Alias handling applies only to references that are not the qualifier of a namespace
		// declaration.
		if (!(parent instanceof PhpNamespace))
		{
			PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
			// Moving to the global namespace from inside a named namespace forces a leading
			// backslash; a relative name would otherwise resolve against the enclosing namespace.
			if (StringUtil.isEmpty(newNamespaceName) && scope instanceof PhpNamespace && !StringUtil.isEmpty(((PhpNamespace) scope).getName()))
			{
				fqnExpected = true;
			}
			if (scope != null)
			{
				Map<String, String> aliases = PhpCodeInsightUtil.getAliasesInScope(scope);
				String alias = PhpLangUtil.toAliasName(element.getText());
				// The reference's leading segment is an alias imported in this scope, so the new
				// text is built through that alias.
				if (aliases.containsKey(alias))
				{
					String importedName = PhpLangUtil.toName(aliases.get(alias));
					// The import covers the old namespace. If the imported name is the old
					// namespace itself, the import is being renamed too, so the new namespace
					// becomes the target. The alias also follows the rename when it equals the old
					// short name.
					if (StringUtil.startsWith(oldNamespaceName, importedName))
					{
						String newFqn = PhpLangUtil.toFQN(PhpLangUtil.equalsClassNames(importedName, oldNamespaceName) ? newNamespaceName : importedName);
						String newReferenceFqn = PhpLangUtil.toFQN(newReferenceText);
						String shortOldNamespaceName = PhpLangUtil.toShortName(oldNamespaceName);
						if (PhpLangUtil.equalsClassNames(shortOldNamespaceName, alias))
						{
							alias = PhpLangUtil.toShortName(newNamespaceName);
						}
						String qualifiedName = PhpCodeInsightUtil.createQualifiedName(newReferenceFqn, newFqn, alias);
						if (qualifiedName != null)
						{
							boolean fqnExpectedForReference = !isInsideUse && fqnExpected;
							return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqnExpectedForReference);
						}
					}

					// Otherwise the new name is qualified relative to the scope's imports and
					// namespace.
					String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, PhpLangUtil.toFQN(newReferenceText));
					boolean fqnExpectedForReference = !isInsideUse && fqnExpected;
					return new PhpMoveNamespaceReference(namespace, qualifiedName, newFileConfiguration, fqnExpectedForReference);
				}
			}
		}
		// Names inside use statements never get the leading backslash, even when the original text
		// had one.
		boolean fqnExpectedForReference = !isInsideUse && fqnExpected;
		return new PhpMoveNamespaceReference(namespace, newReferenceText, newFileConfiguration, fqnExpectedForReference);
	}

	/**
	 * The PSI edit runs before the move, so the file is moved with its rewritten contents; an
	 * invalid or absent file is left in place.
	 */
	public void performRefactoring()
	{
		moveNamespace();
		if (myMovedFileConfiguration != null)
		{
			PsiFile file = getFile();
			if (file != null && file.isValid())
			{
				// The relative path is normalized to forward slashes and split into segments, and
				// the directories are created under the base directory.
				List<String> path = StringUtil.split(FileUtil.toSystemIndependentName(myMovedFileConfiguration.getRelativePath()), "/");
				PsiDirectory parentDir = PhpFileCreator.createDirectory(path, myMovedFileConfiguration.getBaseDirectory());
				MoveFilesOrDirectoriesUtil.doMoveFile(file, parentDir);
			}
		}
	}

	/**
	 * Each subclass performs its own in-place edit using myNewReferenceText.
	 */
	public abstract void moveNamespace();

}
