/*
 * Collects the member infos of a PHP class and its subclass lookup for class-member refactorings.
 * The base storage calls the overridden hooks: extractClassMembers lists a class's own methods and
 * fields, buildSubClassesMap fills myClasses, and isInheritor defers to PhpClassHierarchyUtils.
 * getClasses exposes whatever subclass collection was last stored.
 */
package com.jetbrains.php.refactoring;

import com.intellij.refactoring.classMembers.AbstractMemberInfoStorage;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpMemberInfoStorage extends AbstractMemberInfoStorage<PhpPsiElement,PhpClass,PhpMemberInfo> {
  /**
   * Stays null until buildSubClassesMap runs, so getClasses returns null before then.
   */
  private Collection<PhpClass> myClasses;

  public PhpMemberInfoStorage(@NotNull PhpClass aClass) {
    super(aClass, new MemberInfoBase.EmptyFilter<PhpPsiElement>());
  }

  public PhpMemberInfoStorage(PhpClass aClass, final MemberInfoBase.Filter<PhpPsiElement> memberInfoFilter) {
    super(aClass, memberInfoFilter);
  }

  @Override
  protected boolean isInheritor(@NotNull PhpClass baseClass, @NotNull PhpClass aClass) {
    return PhpClassHierarchyUtils.isSuperClass(baseClass, aClass, true);
  }

  @Override
  protected void buildSubClassesMap(@NotNull PhpClass aClass) {
    myClasses = PhpClassHierarchyUtils.getSubclasses(aClass);
  }

  @Override
  protected boolean memberConflict(PhpPsiElement member1, PhpPsiElement member2) {
    // Returning false means no two members are ever reported as conflicting.
    return false;
  }

  @Override
  protected void extractClassMembers(@NotNull PhpClass aClass, @NotNull ArrayList<PhpMemberInfo> temp) {
    // Methods are added before fields, and only members declared in this class itself are taken.
    for (Method m : aClass.getOwnMethods()) {
      temp.add(new PhpMemberInfo(m));
    }
    for (Field f : aClass.getOwnFields()) {
      // Fields of type PhpClassImpl.MyRenamableFakePsiElement are left out, so they never get a
      // member info.
      if (!(f instanceof PhpClassImpl.MyRenamableFakePsiElement)) {
        temp.add(new PhpMemberInfo(f));
      }
    }
  }

  public Collection<PhpClass> getClasses() {
    return myClasses;
  }
}
