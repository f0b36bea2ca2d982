/*
 * Finds what would break if the selected members were pushed out of a PHP class into its
 * subclasses. Each conflict is stored in the shared myConflicts map, keyed by the element it
 * concerns. Three checks run for each member: an accessibility check for methods, a scan of
 * references to the member, and a scan of the interfaces the class implements.
 */
package com.jetbrains.php.refactoring.pushDown;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.Function;
import com.intellij.util.Query;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.common.PhpAbstractPushConflicts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpPushDownConflicts extends PhpAbstractPushConflicts {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.pushDown.PhpPushDownConflicts");

  public PhpPushDownConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
    super(clazz, members);
  }

  public void checkSourceClassConflicts() {
    // Unwraps each PhpMemberInfo into its PSI member so that reference searches can run on the
    // element itself.
    List<PhpPsiElement> memberElements = ContainerUtil.map(myMembers, new Function<PhpMemberInfo, PhpPsiElement>() {
      @Override
      public PhpPsiElement fun(@NotNull PhpMemberInfo info) {
        return info.getMember();
      }
    });


    for (PhpPsiElement memberElement : memberElements) {
      if (memberElement instanceof Method) {
        // Only methods get the accessibility check; fields go straight to the reference scan.
        checkAccessibility((Method)memberElement);
      }

      // A member reference qualified by an expression whose type includes myClazz becomes a
      // conflict, keyed by the element it resolves to, and so does every callback reference.
      Query<PsiReference> refs = ReferencesSearch.search(memberElement);
      for (PsiReference ref : refs) {
        if (ref instanceof MemberReference) {
          PhpExpression qualifier = ((MemberReference)ref).getClassReference();
          // A member reference with no qualifier is skipped, and so is one whose qualifier's type
          // does not include the class's FQN. For example, a call on a variable typed as an
          // unrelated class adds nothing.
          if (qualifier == null || !com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownConflicts.containsType(
            myClazz.getProject(), qualifier.getType(), myClazz.getFQN())) continue;
        }
        else if (!(ref instanceof PhpCallbackReferenceBase)) {
          continue;
        }
        PsiElement e = ref.resolve();
        // Every reference counted as a conflict must resolve, since its target becomes the
        // conflict key.
        LOG.assertTrue(e != null);
        String message = RefactoringBundle.message("0.uses.1.which.is.pushed.down",
                                                   RefactoringUIUtil.getDescription(myClazz, false),
                                                   RefactoringUIUtil.getDescription(e, false));
        myConflicts.putValue(e, message);
      }

      // If any implemented interface declares a method with the member's name, the interface
      // itself becomes the conflict key. This match is by name alone, so a field whose name equals
      // an interface method also matches.
      for (PhpClass clazz : myClazz.getImplementedInterfaces()) {
        if (clazz.findOwnMethodByName(memberElement.getName()) != null) {
          String message = PhpBundle.message("refactoring.push.down.method.implemented.in.interface",
                                             RefactoringUIUtil.getDescription(myClazz, false),
                                             RefactoringUIUtil.getDescription(memberElement, false));
          myConflicts.putValue(clazz, message);
        }
      }
    }
  }
}
