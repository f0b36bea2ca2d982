/*
 * Holds the state that method, field and class-constant nodes of the reference graph share: the
 * owning class node, the members listed as derived from this one, the same-named members in other
 * copies of the owner, and two usage flags. Callers fill these through the add and set methods.
 * inferUsagesByInheritance then reads the called flags of the derived members and marks this
 * member called when any of them is. Visibility and staticness are not stored; they are read from
 * the underlying PHP element on each call.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A method, field or class constant of the reference graph. */
public abstract class PhpRefClassMemberImpl extends PhpRefElementImpl implements PhpRefClassMember {
  private final PhpRefClass myOwnerClass;
  /**
   * getDerivedMembers returns this list itself, so callers see later additions; addDerivedMember
   * is the only shown code that adds to it.
   */
  private final List<PhpRefClassMember> myDerivedMembers = new ArrayList<>();
  private final List<PhpRefClassMember> myDuplicates = new ArrayList<>();
  private boolean myUsedBySelfOrParentOnly;
  private boolean myUsedByStaticReference;

  protected PhpRefClassMemberImpl(@NotNull String name, @Nullable PhpPsiElement member, @Nullable PhpRefClass ownerClass) {
    super(name, member);
    myOwnerClass = ownerClass;
  }

  @Override
  public @Nullable PhpRefClass getOwnerClass() {
    return myOwnerClass;
  }

  @Override
  public @NotNull Collection<PhpRefClassMember> getDerivedMembers() {
    return myDerivedMembers;
  }

  public void addDerivedMember(@NotNull PhpRefClassMember derived) {
    myDerivedMembers.add(derived);
  }

  /** The members of the same name in the other copies of the owner class. */
  public @NotNull Collection<PhpRefClassMember> getDuplicates() {
    return myDuplicates;
  }

  @Override
  public boolean wasUsedBySelfOrParentOnly() {
    return myUsedBySelfOrParentOnly;
  }

  public void setUsedBySelfOrParentOnly(boolean usedBySelfOrParentOnly) {
    myUsedBySelfOrParentOnly = usedBySelfOrParentOnly;
  }

  @Override
  public boolean wasUsedByStaticReference() {
    return myUsedByStaticReference;
  }

  public void setUsedByStaticReference(boolean usedByStaticReference) {
    myUsedByStaticReference = usedByStaticReference;
  }

  public boolean isPublic() {
    // A member whose element has no modifier counts as public, and so does a null element, since
    // instanceof is false for null.
    return !(getPhpElement() instanceof PhpElementWithModifier member) || member.getModifier().isPublic();
  }

  public boolean isStatic() {
    // Unlike isPublic, a missing modifier or a null element gives false here.
    return getPhpElement() instanceof PhpElementWithModifier member && member.getModifier().isStatic();
  }

  /** A member that an overriding member in a used subclass stands for counts as used too. */
  public static void inferUsagesByInheritance(@NotNull PhpRefClassMember refClassMember) {
    // A member that is not a PhpRefClassMemberImpl has no setCalled and is left unchanged; a
    // member already called needs no scan.
    if (!(refClassMember instanceof PhpRefClassMemberImpl member) || member.wasCalled()) return;
    // Only direct derived members are checked, so a called grandchild marks this member only if
    // the middle member was marked first; for chains, derived members must be processed before
    // their bases.
    for (PhpRefClassMember derived : refClassMember.getDerivedMembers()) {
      if (derived.wasCalled()) {
        member.setCalled(true);
        // One called derived member is enough, and the rest are not looked at.
        return;
      }
    }
  }
}
