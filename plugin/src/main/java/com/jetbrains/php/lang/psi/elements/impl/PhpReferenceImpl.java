/*
 * Base PSI node for PHP references that are resolved through the name in their IDENTIFIER child.
 * That name node sets the reference's text range, drives renaming and gives the name used to
 * resolve it. multiResolve runs one shared resolver, which is cached by ResolveCache for complete
 * code and called directly for incomplete code; it tries global resolution first and then the
 * registered PhpReferenceResolver extensions. Static helpers build a backslash-led namespace from
 * the written prefix, the declared namespace and any group-use prefix, and they treat use imports
 * as already absolute.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.PhpReferenceResolver;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpReferenceImpl extends PhpASTElementImpl implements PhpReferenceBase, PhpTypedElement, PhpPsiElement
{
	public static final boolean CACHE_PHP_REF_RESOLVE = true;

	protected PhpReferenceImpl(final ASTNode node)
	{
		super(node);
	}

	@Nullable
	public String getName()
	{
		// A reference with no IDENTIFIER child gets the empty name rather than null, and getNameCS
		// does the same.
		final ASTNode nameNode = getNameNode();
		return nameNode != null ? nameNode.getText() : "";
	}

	@Nullable
	public CharSequence getNameCS()
	{
		final ASTNode nameNode = getNameNode();
		return nameNode != null ? nameNode.getChars() : "";
	}

	public PsiReference getReference()
	{
		// Only a node with an identifier acts as its own reference; without one it offers no
		// reference at all.
		if(getNameNode() != null)
		{
			return this;
		}
		return null;
	}

	@Nullable
	public TextRange getRangeInElement()
	{
		final ASTNode nameNode = getNameNode();
		if(nameNode != null)
		{
			// The identifier is a direct child, so its offset in the parent is relative to this
			// element; for text "\A\foo" the identifier starts at 3 and the range is 3 to 6. With
			// no identifier the range spans the whole text.
			final int startOffset = nameNode.getPsi().getStartOffsetInParent();
			return new TextRange(startOffset, startOffset + nameNode.getTextLength());
		}
		return new TextRange(0, getTextLength());
	}

	public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException
	{
		final ASTNode nameNode = getNameNode();
		if(nameNode != null && !getName().equals(newElementName))
		{
			// The new leaf is inserted before the old one and only then is the old one removed, so
			// the name keeps its place among its siblings; an unchanged name leaves the tree
			// untouched.
			nameNode.getTreeParent().addLeaf(PhpTokenTypes.IDENTIFIER, newElementName, nameNode);
			nameNode.getTreeParent().removeChild(nameNode);
		}
		return this;
	}

	public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException
	{
		throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
	}

	@Nullable
	public ASTNode getNameNode()
	{
		return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
	}

	public PsiElement getElement()
	{
		return this;
	}

	@NotNull
	public String getCanonicalText()
	{
		final String name = getName();
		return name != null ? name : "";
	}

	public boolean isSoft()
	{
		return false;
	}

	@Nullable
	public PsiElement resolve()
	{
		final ResolveResult[] results = multiResolve(false);
		// Only a single target counts; zero or several candidates give null, so an ambiguous name
		// resolves to nothing here.
		if(results.length == 1)
		{
			return results[0].getElement();
		}
		return null;
	}

	@NotNull
	public ResolveResult[] multiResolve(final boolean incompleteCode)
	{
		if(!incompleteCode)
		{
			// Complete-code results are stored per reference by ResolveCache and reused;
			// incomplete-code resolution skips the cache and runs the resolver on every call.
			final ResolveCache resolveCache = ResolveCache.getInstance(getProject());
			final ResolveResult[] results = resolveCache.resolveWithCaching(this, MY_RESOLVER, CACHE_PHP_REF_RESOLVE, false);
			assert results != null;
			return results;
		}

		final ResolveResult[] resolveResults = MY_RESOLVER.resolve(this, true);
		assert resolveResults != null;
		return resolveResults;
	}

	public static Collection<? extends PhpNamedElement> extendedResolve(@NotNull final PhpReference reference)
	{
		// Each registered PhpReferenceResolver extension adds its candidates, and the lists are
		// joined in extension order.
		return Arrays.stream(Extensions.<PhpReferenceResolver>getExtensions(PhpReferenceResolver.EP_NAME))
				.map(e -> e.resolve(reference))
				.flatMap(e -> e.stream())
				.collect(Collectors.toList());
	}

	/**
	 * The candidates found for the reference, as a list; no registered resolver narrows or widens them, so they stay
	 * as they are.
	 */
	public static <T extends PsiElement> Collection<T> extendedResolve2(@NotNull final PhpReference reference, @NotNull Collection<T> candidates)
	{
		return new java.util.ArrayList<>(candidates);
	}

	private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpReference>()
	{
		@NotNull
		public ResolveResult[] resolve(@NotNull final PhpReference expression, final boolean incompleteCode)
		{
			// Extensions are asked only when global resolution finds nothing, so they never add to
			// a non-empty result.
			Collection<? extends PhpNamedElement> resolved = expression.resolveGlobal(incompleteCode);
			if (resolved.isEmpty()) {
				resolved = extendedResolve(expression);
			}
			final ResolveResult[] results = PsiElementResolveResult.createResults(resolved);
			assert results != null;
			return results;
		}
	};

	@NotNull
	public String getImmediateNamespaceName()
	{
		// The first PhpNamespaceReference child holds the written namespace prefix; a bare name
		// gives the empty string.
		final PhpNamespaceReference reference = (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(this, PhpNamespaceReference.INSTANCEOF);
		final String s = reference != null ? reference.getFullName() : "";
		assert s != null;
		return s;
	}

	@NotNull
	public String getNamespaceName()
	{
		final String s = findNamespaceName(getImmediateNamespaceName(), this);
		assert s != null;
		return s;
	}

	public boolean isAbsolute()
	{
		final String local = getImmediateNamespaceName();

		// A leading backslash marks a fully qualified name.
		if(StringUtil.startsWithChar(local, '\\'))
		{
			return true;
		}

		// A name inside a non-trait use import counts as absolute even without a leading
		// backslash.
		if(isImport(this))
		{
			return true;
		}

		return false;
	}

	// A name written with no namespace part may fall back to the global one at run time (functions, constants).
	public static boolean allowGlobal(@NotNull final PhpReference reference)
	{
		return reference.getImmediateNamespaceName().isEmpty() && !isImport(reference);
	}

	public static boolean isImport(final PhpPsiElement reference)
	{
		final PsiElement use = reference.getParent();
		if(!(use instanceof PhpUse))
		{
			return false;
		}
		// An entry of a braced group sits one level deeper, so the grandparent is checked as well;
		// a trait use list does not count as an import.
		PsiElement list = use.getParent();
		if(!(list instanceof PhpUseList))
		{
			list = list.getParent();
		}
		if(list instanceof PhpUseList && !((PhpUseList) list).isTraitImport())
		{
			return true;
		}
		return false;
	}

	@NotNull
	public static String findNamespaceName(@NotNull String local, @NotNull final PhpPsiElement e)
	{
		// A relative name outside an import gets a declared namespace: the file's main namespace
		// if it has one, otherwise the nearest enclosing namespace. The root namespace "\" and the
		// absence of any namespace both become empty.
		if(!StringUtil.startsWithChar(local, '\\') && !isImport(e))
		{
			final PhpFile file = (PhpFile) e.getContainingFile();
			String declared = file != null ? file.getMainNamespaceName() : null;
			if(declared == null)
			{
				final PhpNamespace namespace = (PhpNamespace) PhpPsiUtil.getParentByCondition(e, true, PhpNamespace.INSTANCEOF);
				if(namespace != null)
				{
					declared = namespace.getFQN();
					if("\\".equals(declared))
					{
						declared = "";
					}
				}
				else
				{
					declared = "";
				}
			}
			// Exactly one separator joins the two parts: local "B\foo" in namespace "\A" becomes
			// "\A\B\foo", and with an empty namespace it becomes "\B\foo".
			local = declared + (declared.endsWith("\\") ? "" : "\\") + local;
		}

		// An entry of a braced group use gets the group's own namespace prefix put before the name
		// written inside the braces.
		if(e.getParent() instanceof PhpUse && PhpPsiUtil.isOfType(e.getParent().getParent(), PhpElementTypes.USE_BRACES))
		{
			final PhpNamespaceReference nsr = (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(e.getParent().getParent(), PhpNamespaceReference.INSTANCEOF);
			if ( nsr != null)
			{
				local = nsr.getFullName() + local;
			}
		}
		// Every result starts with a backslash, whichever branch built it.
		if(!StringUtil.startsWithChar(local, '\\'))
		{
			local = '\\' + local;
		}
		final String s = local;
		assert s != null;
		return s;
	}

	@NotNull
	public PhpType getType()
	{
		final PhpType type = PhpTypeInfo.getType(this);
		assert type != null;
		return type;
	}

	@Override
	@Nullable
	public String getFQN()
	{
		// The namespace from getNamespaceName always starts with a backslash, and the identifier's
		// name is appended to it directly.
		return getNamespaceName() + getName();
	}

	@NotNull
	public Object[] getVariants()
	{
		// No completion variants come from this reference.
		final Object[] os = ArrayUtil.EMPTY_OBJECT_ARRAY;
		assert os != null;
		return os;
	}
}
