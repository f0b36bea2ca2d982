package com.jetbrains.php.actions.copyPaste.importReferences;

import com.jetbrains.php.lang.psi.PhpGroupUseElement;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One reference in copied PHP text that may need a use statement when pasted: the FQN it resolved to, the kind of
 * use statement (class, function, const), the alias it was imported under in the source (null when none) and its
 * offset from the start of the copied block.
 */
public final class PhpReferenceInfo {
  private final @NotNull String myFqn;
  private final @NotNull PhpGroupUseElement.PhpUseKeyword myKeyword;
  private final @Nullable String myAliasName;
  private final int myOffset;

  public PhpReferenceInfo(@NotNull String fqn, @NotNull PhpGroupUseElement.PhpUseKeyword keyword, @Nullable String aliasName, int offset) {
    myFqn = fqn;
    myKeyword = keyword;
    myAliasName = aliasName;
    myOffset = offset;
  }

  public @NotNull String getFqn() {
    return myFqn;
  }

  public @NotNull PhpGroupUseElement.PhpUseKeyword getKeyword() {
    return myKeyword;
  }

  public @Nullable String getAliasName() {
    return myAliasName;
  }

  public int getOffset() {
    return myOffset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpReferenceInfo info)) return false;
    return myOffset == info.myOffset && myFqn.equals(info.myFqn) && myKeyword == info.myKeyword &&
           Objects.equals(myAliasName, info.myAliasName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFqn, myKeyword, myAliasName, myOffset);
  }
}
