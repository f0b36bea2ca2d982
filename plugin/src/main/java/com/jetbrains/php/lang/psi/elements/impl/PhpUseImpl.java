/*
 * Represents a single clause of a PHP use statement, built either from the AST or from a typed
 * stub. Its name, FQN and type derive from the first PhpReference child, the imported target. The
 * name prefers an explicit alias node when one exists, and trait imports take the inherited FQN
 * instead. The const and function checks combine the clause's own keyword with the keyword on the
 * enclosing use list. That list is found by searching upward for the nearest PhpUseList, with
 * Statement as the stop condition.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;

public class PhpUseImpl extends PhpNamedElementImpl implements PhpUse {

	public PhpUseImpl(ASTNode node) {
		super(node);
	}

	public PhpUseImpl(PhpTypedStub phpTypedStub) {
		super(phpTypedStub, PhpStubElementTypes.USE);
	}

	@Override
	@Nullable
	public Icon getIcon() {
		return PhpIcons.ALIAS;
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor) {
		if (visitor instanceof PhpElementVisitor) {
			((PhpElementVisitor) visitor).visitPhpUse(this);
		} else {
			visitor.visitElement(this);
		}
	}

	/**
	 * NB!: This method can return class original name instead of alias name!
	 */
	@NotNull
	@Override
	public String getName() {
		// With an alias node present the alias text is returned, so `use A\B as C;` yields C.
		// Otherwise the name of the imported reference is returned.
		if (getNameNode() != null) {
			return super.getName();
		}

		PhpReference targetReference = getTargetReference();

		if (targetReference != null) {
			return targetReference.getName();
		}

		// Returns the empty string when there is neither an alias nor a target reference, keeping
		// the NotNull contract.
		return "";
	}

	@NotNull
	public CharSequence getNameCS() {
		// Uses the same fallback order as getName, returning the CharSequence form.
		if (getNameNode() != null) {
			return super.getNameCS();
		}

		PhpReference targetReference = getTargetReference();

		if (targetReference != null) {
			return targetReference.getNameCS();
		}

		return "";
	}


	@Override
	public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
		ASTNode nameNode = getNameNode();
		// Only an existing alias is renamed, and an unchanged name skips the tree edit. The new
		// name node is taken from a freshly created constant reference and swapped into place.
		if (nameNode != null && !name.equals(getName())) {
			ConstantReference reference = PhpPsiElementFactory.createConstantReference(getProject(), name);
			ASTNode newNameNode = reference.getNameNode();
			assert newNameNode != null;
			nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
		}
		return this;
	}

	@Override
	@NotNull
	public PhpType getType() {
		PhpReference reference = getTargetReference();
		String specialChar = analyzeReferenceType(reference);
		PhpType type = PhpType.EMPTY;
		// The type string is the kind marker followed by the FQN, so a function import of \Foo\bar
		// gives #F\Foo\bar, while class imports get no marker. Without a target reference the
		// result is PhpType.EMPTY.
		if (getTargetReference() != null) {
			type = new PhpType().add(specialChar + getFQN());
		}
		return type;
	}

	/**
	 * Maps the reference kind to a prefix: #F for functions, #D for constants, and empty for
	 * anything else.
	 */
	private static String analyzeReferenceType(PhpReference reference) {
		String specialChar = "";
		if (reference instanceof FunctionReference) {
			specialChar = "#F";

		} else if (reference instanceof ConstantReference) {
			specialChar = "#D";
		}
		return specialChar;
	}

	@NotNull
	public String getOriginal() {
		return getFQN();
	}

	@NotNull
	public String getFQN() {

		// Trait imports inside a class body take the inherited FQN instead of the target
		// reference's FQN.
		if (isTraitImport()) {
			return super.getFQN();
		}

		PhpReference targetReference = getTargetReference();
		String fqn = targetReference != null ? targetReference.getFQN() : null;
		// A missing target or a null FQN falls back to a lone backslash; otherwise the value is
		// passed through PhpLangUtil.toFQN.
		String result = fqn != null ? PhpLangUtil.toFQN(fqn) : "\\";

		return result;
	}

	@Nullable
	public String getAliasName() {
		ASTNode aliasNode = getNameNode();
		if (aliasNode != null) {
			// An alias node with empty text is reported as null through nullize.
			return StringUtil.nullize(super.getName());
		}
		return null;
	}

	public PhpReference getTargetReference() {
		// Returns the first PhpReference child. getName, getFQN, getType and the kind checks all
		// depend on it.
		return (PhpReference) PhpPsiUtil.getChildByCondition(this, PhpReference.INSTANCEOF);
	}

	/**
	 * Public predicate that matches nodes of type USE_BRACES.
	 */
	public static final Condition<PsiElement> USE_BRACES_CONDITION = new Condition<PsiElement>() {
		public boolean value(PsiElement object) {
			return PhpPsiUtil.isOfType(object, PhpElementTypes.USE_BRACES);
		}
	};

	@Override
	public boolean isTraitImport() {
		PhpUseList useList = getUseList(this);
		return useList != null && useList.isTraitImport();
	}

	public boolean isOfClass() {
		PhpReference reference = getTargetReference();

		if (reference != null) {
			// Only the first global resolve result is checked, whereas resolvesToClass accepts a
			// class anywhere in the results.
			Object resolved = ContainerUtil.getFirstItem((Collection) reference.resolveGlobal(false));
			return resolved instanceof PhpClass;
		}
		return false;
	}

	public boolean isOfConst() {
		return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
	}

	public boolean isOfFunction() {
		return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFUNCTION) != null;
	}

	@Nullable
	public static PhpUseList getUseList(@Nullable PsiElement element) {
		// Looks for the nearest enclosing PhpUseList, passing Statement as the stop condition for
		// the upward search.
		return (PhpUseList) PhpPsiUtil.getParentByCondition(element, true, PhpUseList.INSTANCEOF, Statement.INSTANCEOF);
	}

	@NotNull
	public static String getReferenceText(@NotNull PhpUse use) {
		PhpReference reference = use.getTargetReference();
		// Returns the raw source text of the target, not a normalised FQN, or an empty string when
		// there is no target.
		return reference != null ? reference.getText() : "";
	}


  @Override
  public ClassReference getClassReference() {
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

    public static boolean resolvesToClass(@NotNull PhpUse use) {
        final PhpReference reference = use.getTargetReference();
        // Returns true when any global resolve result is a class.
        return reference != null && reference.resolveGlobal(false).stream().anyMatch(PhpClass.class::isInstance);
    }

    public static boolean isOfConst(@NotNull PhpUse use) {
        // A const keyword on either the clause itself or its enclosing list counts.
        if (use.isOfConst()) return true;
        final PhpUseList parentUseList = getUseList(use);
        return parentUseList != null && parentUseList.isOfConst();
    }

    public static boolean isOfFunction(@NotNull PhpUse use) {
        // Follows the same rule as isOfConst, applied to the function keyword.
        if (use.isOfFunction()) return true;
        final PhpUseList parentUseList = getUseList(use);
        return parentUseList != null && parentUseList.isOfFunction();
    }
}
