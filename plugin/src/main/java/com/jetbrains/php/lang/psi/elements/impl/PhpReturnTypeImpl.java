package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpReturnTypeImpl extends PhpTypeDeclarationImpl implements PhpReturnType
{
	public PhpReturnTypeImpl(final ASTNode node)
	{
		super(node);
	}

	@NotNull
	public PhpType getType()
	{
		// Built from the return type's class reference; a primitive name is added as is, parent and self
		// are resolved locally (as in a parameter's or field's type), other names use their FQN.
		final PhpType type = new PhpType();
		final PhpClass holder = PsiTreeUtil.getParentOfType(this, PhpClass.class);
		for(final ClassReference classReference : getClassReferences())
		{
		final String text = classReference.getText();
		if(PhpType._STATIC.equalsIgnoreCase(text) && holder != null)
		{
			// static is the class the method is called on, found where it is called (as a returned $this)
			type.add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(holder.getFQN()));
		}
		else if(PhpType.isPrimitiveType(text) && !PhpLangUtil.isSelfReference(classReference))
		{
			type.add(text);
		}
		else if(PhpLangUtil.isSelfReference(classReference) && holder != null && holder.isTrait())
		{
			// self in a trait is the class that uses the trait, found where the member is called
			type.add(PhpTypeSignatureKey.SELF_CLASS_IN_TRAIT.sign(holder.getFQN()));
		}
		else if(PhpLangUtil.isParentReference(classReference) || PhpLangUtil.isSelfReference(classReference))
		{
			type.add(classReference.resolveLocalType());
		}
		else
		{
			type.add(classReference.getFQN());
		}
		}
		// the parenthesised intersections of a DNF type ("(A&B)|null")
		for(final com.intellij.psi.PsiElement group : getClassReferenceGroups(this))
		{
			type.add(getTypeDeclarationPartType(group));
		}

		// A leading "?" adds null to the type.
		if(isNullable())
		{
			type.add(PhpType.NULL);
		}

		assert type != null;
		// an intersection ("A&B") is one type of its parts
		return updateTypeWithIntersection(type);
	}

	@NotNull
	public ClassReference getClassReference()
	{
		final ClassReference childByCondition = (ClassReference) PhpPsiUtil.getChildByCondition(this, ClassReference.INSTANCEOF);
		// The parser is relied on to always put a class reference inside a return type.
		assert childByCondition != null;
		return childByCondition;
	}

	public PhpDocTag getDocTag()
	{
		// The function's @return tag documents the return type.
		final PhpDocComment comment = getParent() instanceof Function ? ((Function) getParent()).getDocComment() : null;
		return comment != null ? comment.getReturnTag() : null;
	}

	public boolean isNullable()
	{
		// Nullable only when "?" is the first child, as in "?Foo".
		return PhpPsiUtil.isOfType(getFirstChild(), PhpTokenTypes.opQUEST);
	}

	public void accept(@NotNull final PsiElementVisitor visitor)
	{
		if(visitor instanceof PhpElementVisitor)
		{
			((PhpElementVisitor) visitor).visitPhpReturnType(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}
}
