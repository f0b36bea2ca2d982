/*
 * Resolves a PHP class name written in source to its declarations, and derives its fully qualified
 * name, type and type signature. getFQN first asks resolveLocal, which scans the enclosing
 * namespace or file for a matching class or import, and falls back to the written namespace plus
 * name. getSignature and resolveLocalType build on getFQN, except that self, static and parent are
 * mapped to the enclosing class or its superclass. resolveGlobal runs resolveLocal and follows an
 * import by swapping in the imported name. If nothing turns up, it falls back to index lookups,
 * and in a new expression it returns a class's own constructor instead of the class.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.ClassUsageContext;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpProperties;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassReferenceImpl extends PhpReferenceImpl implements ClassReference {

	/**
	 * getNameNode returns the first child node of any of these types, so a plain identifier, a
	 * variable, or the static keyword can each act as the name.
	 */
	private static final TokenSet NAME_NODE_TYPES = TokenSet.create(
			PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE, PhpTokenTypes.kwSTATIC
	);

	public ClassReferenceImpl(ASTNode node) {
		super(node);
	}

	/**
	 * PHP visitors get the class-reference callback; any other visitor falls back to the generic
	 * visitElement.
	 */
	public void accept(@NotNull PsiElementVisitor visitor) {
		if (visitor instanceof PhpElementVisitor) {
			((PhpElementVisitor) visitor).visitPhpClassReference(this);
		} else {
			visitor.visitElement(this);
		}
	}

	@NotNull
	public String getSignature() {
		String className = getFQN();

		// For self, static, this or parent the enclosing class decides the name: parent inside a
		// class whose superclass is \A\C signs "\A\C". Outside any class the signed name is the
		// empty string.
		if(isNameSpecial(className)) {
			PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
			className = phpClass != null ? ("parent".equalsIgnoreCase(className) ? phpClass.getSuperFQN() : phpClass.getFQN()) : "";
		}

		// If signing yields null, an IllegalStateException is thrown instead of returning null.
		String s = PhpTypeSignatureKey.CLASS.sign(className);
		if (s == null) {
			throw new IllegalStateException();
		} else {
			return s;
		}
	}

	@NotNull
	public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
		String name = getName();
		String namespaceName = getNamespaceName();
		Collection collection = resolveGlobal(this, name, namespaceName);
		if (collection == null) {
			throw new IllegalStateException();
		} else {
			return collection;
		}
	}

	/**
	 * Collects declarations in a set, so duplicates from the different lookups collapse. A null
	 * name yields an empty set.
	 */
	public static Collection<? extends PhpNamedElement> resolveGlobal(PhpReference e, String name, String namespaceName) {
		Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();

		PhpIndex phpIndex = PhpIndex.getInstance(e.getProject());

		if (name == null) {
			return Collections.emptySet();
		}

		// Lowercasing makes the keyword checks case-insensitive; a keyword with no enclosing class
		// stays lowercase and is looked up as an ordinary name.
		name = name.toLowerCase();


		if("self".equals(name) || "static".equals(name)) {
			PhpClass phpClass = PsiTreeUtil.getParentOfType(e, PhpClass.class);
			if(phpClass != null) {
				name = phpClass.getName();
				namespaceName = phpClass.getNamespaceName();

			}

		} else if ("parent".equalsIgnoreCase(name)) {
			PhpClass phpClass = PsiTreeUtil.getParentOfType(e, PhpClass.class);
			if(phpClass != null) {

				// Inside a trait, parent resolves to every class that uses the trait; those
				// classes go straight into the result rather than through the local and index
				// lookups below.
				if (phpClass.isTrait()) {
					Collection<String> traitUsagesByName = phpIndex.getTraitUsagesByFQN(phpClass.getFQN());
					for (String usage : traitUsagesByName) {
						Collection<PhpClass> classes = phpIndex.getClassesByFQN(usage);
						result.addAll(classes);
					}
				} else if (phpClass.getSuperFQN() != null) {
					PhpClass superClass = phpClass.getSuperClass();
					if (superClass != null) {
						name = superClass.getName();
						namespaceName = superClass.getNamespaceName();
					}

				}
			}
		}

		// Both flags depend only on the direct parent, so a reference nested deeper inside a new
		// expression is not treated as an instantiation.
		boolean instantiation = e.getParent() instanceof NewExpression;
		boolean use = e.getParent() instanceof PhpUse;

		if (use) {
			// Uses the reference's own written namespace and name, not the rewritten ones:
			// namespace "\Foo\" and name "Bar" look up "\Foo\Bar".
			result.addAll(phpIndex.getNamespacesByName(e.getNamespaceName() + e.getName()));
		}

		Set<? extends PhpNamedElement> locals = ClassReferenceImpl.resolveLocal(e, name, namespaceName);
		Collection<PhpClass> classes = new ArrayList<>();

		// An import redirects name and namespaceName to what it imports, for the index fallback
		// below; if several imports match, the last one visited wins.
		for (PhpNamedElement local : locals) {
			if (local instanceof PhpUse) {
				ClassReference classReference = ((PhpUse) local).getClassReference();
				if (classReference != null) {
					name = classReference.getName();
					namespaceName = classReference.getNamespaceName();
				}
				continue;
			} else if(local instanceof PhpClass) {
				classes.add((PhpClass) local);
			}
		}



		// The index is consulted only when neither the earlier steps nor local resolution found
		// anything. Interfaces and traits go directly into the result, while classes are kept
		// aside so the constructor rule below applies to them.
		if(result.size() == 0 && classes.size() == 0) {
			Collection<PhpClass> interfaces = PhpIndex.filterByNamespace(phpIndex.getInterfacesByName(name), namespaceName);
			result.addAll(interfaces);

			Collection<PhpClass> traits = PhpIndex.filterByNamespace(phpIndex.getTraitsByName(name), namespaceName);
			result.addAll(traits);

			classes = PhpIndex.filterByNamespace(phpIndex.getClassesByName(name), namespaceName);

		}

		for(PhpClass klass : classes) {
			// in a new expression, a constructor declared by the class itself is the target
			if(instantiation) {
				Method constructor = klass.getConstructor();
				if (constructor != null) {
					PhpClass containingClass = constructor.getContainingClass();
					if(containingClass != null) {
						// An inherited constructor is not the target, so the class itself is
						// returned in that case.
						if (constructor.getContainingClass() == klass) {
							result.add(constructor);
						} else {
							result.add(klass);
						}
					}
				} else {
					result.add(klass);
				}
			} else {
				result.add(klass);
			}
		}

		return result;
	}

	@NotNull
		public Set<? extends PhpNamedElement> resolveLocal() {
		Set set = resolveLocal(this);
		if (set == null) {
			throw new IllegalStateException();
		} else {
			return set;
		}
	}

	@NotNull
	@Override
	public PhpType resolveLocalType() {
		// self and static give the enclosing class's FQN and parent gives its superclass FQN;
		// outside a class the type stays empty.
		if (PhpLangUtil.isSelfReference(this) || PhpLangUtil.isStaticReference(this)) {
			PhpType type = new PhpType();
			PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
			if (phpClass != null) {
				type.add(phpClass.getFQN());
			}

			if (type != null) {
				return type;
			}
		} else if (PhpLangUtil.isParentReference(this)) {
			PhpType type = new PhpType();
			PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
			if (phpClass != null) {
				type.add(phpClass.getSuperFQN());
			}

			if (type != null) {
				return type;
			}
		} else {
			PhpType type = new PhpType().add(getFQN());
			if (type != null) {
				return type;
			}
		}

		throw new IllegalStateException();
	}

	public static Set<? extends PhpNamedElement> resolveLocal(@NotNull ClassReference classReference) {
		// A leading backslash makes the name absolute, so imports and same-scope classes are not
		// consulted.
		if (classReference.isAbsolute()) {
			return Collections.emptySet();
		}
		String name = classReference.getName();
		return resolveLocal(classReference, name, classReference.getNamespaceName());
	}

	public static Set<? extends PhpNamedElement> resolveLocal(final PhpReference e, String name, String currentNamespace) {
		if (name == null) {
			return Collections.emptySet();
		}
		final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
		final String fqn;

		// The enclosing class is searched strictly above the reference, and is the only possible
		// result for these names.
		if ("self".equals(name) ||"static".equals(name) || "$this".equals(name)) {
			PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(e, true, PhpClass.INSTANCEOF);
			if (phpClass != null) {
				result.add(phpClass);
			}
			return result;
		}

		// The candidate name is the namespace prefix joined directly to the name, so the prefix is
		// expected to carry its trailing separator.
		fqn = currentNamespace + name;
		// An import matches only an unqualified reference: with "use Foo\Bar;", a plain Bar
		// matches it but Sub\Bar does not.
		final String immediateNS = e.getImmediateNamespaceName();

		// fully qualified names, and references inside a use statement outside of a class, ignore imports
		final boolean skipUses = (immediateNS.length() > 0 && immediateNS.charAt(0) == '\\') ||
				(PhpPsiUtil.getParentByCondition(e, false, PhpUse.INSTANCEOF) != null && PhpPsiUtil.getParentByCondition(e, true, PhpClass.INSTANCEOF) == null);

		// The search includes the reference itself and stops at the nearest namespace, so other
		// namespace blocks in the same file are ignored.
		PsiElement scope = PhpPsiUtil.getParentByCondition(e, false, PhpNamespace.INSTANCEOF);
		if (scope == null) {
			scope = e.getContainingFile();
		}

		// only top-level declarations of the scope are visited
		scope.accept(new PhpRecursiveElementVisitor() {
			@Override
			public void visitPhpFunction(Function function) {
			}

			@Override
			public void visitPhpClass(PhpClass aClass) {
				if (PhpLangUtil.equalsClassNames(fqn, aClass.getFQN())) {
					result.add(aClass);
				}
			}

			@Override
			public void visitPhpUse(PhpUse use) {
				if (skipUses) return;
				if (immediateNS.isEmpty() && PhpLangUtil.equalsClassNames(name, use.getNameCS())) {
					result.add(use);
				}
			}

			@Override
			public void visitPhpStatement(Statement statement) {
			}
		});

		return result;
	}

	public ASTNode getNameNode() {
		return this.getNode().findChildByType(NAME_NODE_TYPES);
	}

	/**
	 * A throwaway constant reference supplies a correctly typed name token for the new name, which
	 * then replaces the old token in place. Nothing changes when there is no name node or the name
	 * is already the same.
	 */
	public PsiElement handleElementRename(String name) throws IncorrectOperationException {
		ASTNode nameNode = this.getNameNode();
		if (nameNode != null && !name.equals(getName())) {
			ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(this.getProject(), name);
			ASTNode newNameNode = constantReference.getNameNode();
			assert newNameNode != null;
			nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
		}
		return this;
	}

	/**
	 * Only the simple name of the target is copied over; the reference's namespace prefix is left
	 * as written.
	 */
	public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
		if (this.isReferenceTo(element)) {
			return this;
		} else {
			if (element instanceof PsiNamedElement) {
				String newName = ((PsiNamedElement)element).getName();
				return this.handleElementRename(newName);
			}

			return this;
		}
	}

	public boolean isReferenceTo(PsiElement element) {
		// Only classes, methods (constructors from global resolution), namespaces and imports can
		// be targets. A class matching by FQN short-cuts the costlier multiResolve, which
		// otherwise must return this exact element as a valid result.
		if (element instanceof PhpClass || element instanceof Method || element instanceof PhpNamespace || element instanceof PhpUse) {

			if(element instanceof PhpClass) {
				PhpClass c = (PhpClass) element;
				String fqn = getFQN();
				if(fqn != null && fqn.equals(c.getFQN())) {
					return true;
				}
			}

			ResolveResult[] results = this.multiResolve(false);
			boolean isReference = false;

			for(ResolveResult result : results) {
				if(result.isValidResult() && result.getElement() == element) {
					isReference = true;
					break;
				}
			}

			if(isReference) {
				return isReference;
			}
		}

		return false;
	}

	public ClassUsageContext getUsageContext() {
		// Flags come only from the direct parent's element type, so at most one of them is set.
		ClassUsageContext context = new ClassUsageContext(false);

		IElementType parent = getParent().getNode().getElementType();
		if(parent == PhpElementTypes.INSTANCEOF_EXPRESSION) {
			context.setInInstanceof(true);
		}

		if(parent == PhpElementTypes.EXTENDS_LIST) {
			context.setInExtends(true);
		}

		if(parent == PhpElementTypes.IMPLEMENTS_LIST) {
			context.setInImplements(true);
		}

		if(parent == PhpElementTypes.NEW_EXPRESSION) {
			context.setInNew(true);
		}
		return context;
	}

	@NotNull
	public Object[] getVariants() {
		// No completion variants are offered from this reference itself.
		Object[] os = PhpCompletionUtil.EMPTY_ARRAY;
		if (os == null) {
			throw new IllegalStateException();
		} else {
			return os;
		}
	}

	@Nullable
	@Override
	public String getFQN() {
		// Both branches differ only in that this one also treats an empty name as unknown. A
		// single local match supplies the FQN, while zero or several matches fall back to the
		// written form. Special names are returned as written; otherwise the namespace name is
		// prefixed, so "\App\" plus "User" becomes "\App\User".
		if(PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
			Set<? extends PhpNamedElement> elements = resolveLocal(this);
			if(1 == elements.size()) {
				return elements.iterator().next().getFQN();
			}
			String className = getName();
			if(StringUtil.isEmpty(className)) {
				return null;
			}
			return isNameSpecial(className) ? className : getNamespaceName() + className;
		} else {
			Set<? extends PhpNamedElement> elements = resolveLocal(this);
			if(1 == elements.size()) {
				return elements.iterator().next().getFQN();
			}
			String className = getName();
			if(className == null) {
				return null;
			}
			return isNameSpecial(className) ? className : getNamespaceName() + className;
		}
	}

	private static boolean isNameSpecial(String className) {
		// Comparison ignores case, and this is matched without its dollar sign.
		return "parent".equalsIgnoreCase(className) || "self".equalsIgnoreCase(className) || "static".equalsIgnoreCase(className) || "this".equalsIgnoreCase(className);
	}
}
