/*
 * Wraps a PHP PSI member for class-member refactoring dialogs, taking its display name from the
 * member's name and ordering members by their text offset.
 */
package com.jetbrains.php.refactoring;

import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpMemberInfo extends MemberInfoBase<PhpPsiElement> implements Comparable<PhpMemberInfo> {
  public PhpMemberInfo(@NotNull PhpPsiElement member) {
    super(member);
    displayName = member.getName();
  }

  /** Members sort in the order they stand in the file. */
  @Override
  public int compareTo(@NotNull PhpMemberInfo other) {
    // Integer.compare is used rather than subtracting the offsets, so the sign of the result
    // cannot overflow; equal offsets compare as 0.
    return Integer.compare(getMember().getTextOffset(), other.getMember().getTextOffset());
  }
}
