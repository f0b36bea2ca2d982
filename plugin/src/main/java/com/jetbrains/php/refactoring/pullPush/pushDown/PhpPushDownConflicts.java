/*
 * Finds conflicts that block pushing members down out of a class into its subclasses, storing each
 * message in myConflicts under the element it concerns. checkMemberAccess flags private members.
 * checkSourceClassConflicts looks at each selected member and checks its internal references. It
 * also flags every reference that reaches the member through the source class type or through a
 * callback. Finally it flags any interface of the source class that declares a method of the same
 * name. containsType decides the type test used for member references.
 */
package com.jetbrains.php.refactoring.pullPush.pushDown;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.Function;
import com.intellij.util.Query;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseConflicts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPushDownConflicts extends PhpPullPushBaseConflicts
{
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.pushDown.PhpPushDownConflicts");

	public PhpPushDownConflicts(PhpClass clazz, Collection<PhpMemberInfo> members)
	{
		super(clazz, members);
	}

	@Nullable
	@Override
	protected String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member)
	{
		// Only private access yields a message; protected or public members return null, which
		// means no conflict.
		PhpModifier.Access access = member.getModifier().getAccess();
		return access.isPrivate() ? PhpBundle.message("refactoring.pull.up.is.1.and.will.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true), access.toString()) : null;
	}

	public void checkSourceClassConflicts()
	{
		// The member infos are unwrapped to their PSI members so each one can be searched for
		// references.
		List<PhpPsiElement> memberElements = ContainerUtil.map(myMembers, new Function<PhpMemberInfo, PhpPsiElement>()
		{
			public PhpPsiElement fun(@NotNull PhpMemberInfo info)
			{
				return info.getMember();
			}
		});

		for (PhpPsiElement memberElement : memberElements)
		{
			if (memberElement instanceof Method)
			{
				checkInternalReferences((Method) memberElement);
			}

			// Every reference to the member found by the search is checked; only member and
			// callback references can produce a warning.
			Query<PsiReference> refs = ReferencesSearch.search(memberElement);
			for (PsiReference ref : refs)
			{
				if (ref instanceof MemberReference)
				{
					PhpExpression classReference = ((MemberReference) ref).getClassReference();
					// A member reference with no class reference, or one whose type is null,
					// produces no warning.
					PhpType type = classReference == null ? null : classReference.getType();
					// For example, $obj->foo() where $obj is typed as the source class would break
					// once foo moves to a subclass, so it is reported.
					if (type != null && containsType(myClazz.getProject(), type, myClazz.getFQN()))
					{
						warnUsedMethodPushingDown(ref);
					}
				}
				else if (ref instanceof PhpCallbackReferenceBase)
				{
					// Callback references carry no class type to check, so each one is reported.
					warnUsedMethodPushingDown(ref);
				}
			}

			for (PhpClass clazz : myClazz.getImplementedInterfaces())
			{
				// A matching name in any implemented interface is enough, and the message is
				// stored under that interface.
				if (clazz.findOwnMethodByName(memberElement.getName()) != null)
				{
					String message = PhpBundle.message("refactoring.push.down.method.implemented.in.interface",
							RefactoringUIUtil.getDescription(myClazz, false),
							RefactoringUIUtil.getDescription(memberElement, false));

					myConflicts.putValue(clazz, message);
				}
			}
		}
	}

	private void warnUsedMethodPushingDown(PsiReference ref)
	{
		// The reference is expected to resolve to the pushed member; keying the message by it
		// groups every usage of one member under a single entry.
		PsiElement e = ref.resolve();
		LOG.assertTrue(e != null);
		String message = RefactoringBundle.message("0.uses.1.which.is.pushed.down",
				RefactoringUIUtil.getDescription(myClazz, false),
				RefactoringUIUtil.getDescription(e, false));
		myConflicts.putValue(e, message);
	}

	public static boolean containsType(@NotNull Project project, @NotNull PhpType phpType, @Nullable String name)
	{
		// The type is made global before comparing, and the loop stops at the first class name
		// that matches; an empty type set returns false.
		for (String type : phpType.global(project).getTypes())
		{
			if (PhpLangUtil.equalsClassNames(type, name))
			{
				return true;
			}
		}

		return false;
	}
}
