// Stand-in for the IDE platform's DependencyMemberInfoModel: flags members that the chosen ones depend on but that are not chosen.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class DependencyMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> extends AbstractMemberInfoModel<T, M> {
  /** Every member entry the model has been told of. */
  protected final Set<M> myMemberInfos = new LinkedHashSet<>();
  private final int myProblemLevel;

  protected DependencyMemberInfoModel(int problemLevel) {
    myProblemLevel = problemLevel;
  }

  @Override
  public void memberInfoChanged(MemberInfoChange<T, M> event) {
    myMemberInfos.addAll(event.getChangedMembers());
  }

  /** A member is a problem (as doCheck rates it) when a member on the other side of the choice depends on it. */
  @Override
  public int checkForProblems(M member) {
    for (M other : myMemberInfos) {
      if (other != member && isDependency(other, member)) return doCheck(member, myProblemLevel);
    }
    return OK;
  }

  /** Whether member's state clashes with that of other, which depends on it. */
  protected abstract boolean isDependency(M other, M member);

  protected abstract int doCheck(M memberInfo, int problem);

  /** Whether any reference inside user resolves to used. */
  protected static boolean uses(PsiElement user, PsiElement used) {
    if (user == null || used == null) return false;
    for (PsiReference reference : user.getReferences()) {
      if (reference.resolve() == used) return true;
    }
    for (PsiElement child = user.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (uses(child, used)) return true;
    }
    return false;
  }
}
