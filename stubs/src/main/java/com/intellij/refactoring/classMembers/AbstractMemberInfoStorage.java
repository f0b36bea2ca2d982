// Stand-in for the IDE platform's AbstractMemberInfoStorage: builds, once per class, the member entries a refactoring dialog offers.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMemberInfoStorage<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>> {
  protected final C myClass;
  protected final MemberInfoBase.Filter<T> myFilter;
  private final Map<C, List<M>> myClassToMemberInfoMap = new HashMap<>();

  public AbstractMemberInfoStorage(C aClass, MemberInfoBase.Filter<T> memberInfoFilter) {
    myClass = aClass;
    myFilter = memberInfoFilter;
    buildSubClassesMap(aClass);
  }

  protected abstract boolean isInheritor(C baseClass, C aClass);

  protected abstract void buildSubClassesMap(C aClass);

  protected abstract boolean memberConflict(T member1, T member2);

  protected abstract void extractClassMembers(C aClass, ArrayList<M> temp);

  /** The entries for aClass's own members that the filter lets through, built on first request. */
  public List<M> getClassMemberInfos(C aClass) {
    return myClassToMemberInfoMap.computeIfAbsent(aClass, c -> {
      ArrayList<M> temp = new ArrayList<>();
      extractClassMembers(c, temp);
      temp.removeIf(info -> !myFilter.includeMember(info.getMember()));
      return temp;
    });
  }
}
