// Stand-in for the IDE platform's TokenSet: an immutable set of element types, kept as bits by type index.
package com.intellij.psi.tree;

import com.intellij.psi.TokenType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

public final class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new BitSet(), false);
  public static final TokenSet ANY = new TokenSet(new BitSet(), true);
  public static final TokenSet WHITE_SPACE = create(TokenType.WHITE_SPACE);

  private final BitSet myBits;
  private final boolean myAll;
  private volatile IElementType[] myTypes;

  private TokenSet(BitSet bits, boolean all) {
    myBits = bits;
    myAll = all;
  }

  public boolean contains(@Nullable IElementType t) {
    if (t == null) return false;
    if (myAll) return true;
    short index = t.getIndex();
    return index >= 0 && myBits.get(index);
  }

  public boolean isEmpty() {
    return !myAll && myBits.isEmpty();
  }

  @NotNull
  public IElementType[] getTypes() {
    IElementType[] types = myTypes;
    if (types == null) {
      List<IElementType> list = new ArrayList<>();
      if (myAll) {
        list.addAll(List.of(IElementType.enumerate(IElementType.TRUE)));
      }
      else {
        for (int i = myBits.nextSetBit(0); i >= 0; i = myBits.nextSetBit(i + 1)) {
          IElementType type = IElementType.find((short)i);
          if (type != null) list.add(type);
        }
      }
      myTypes = types = list.toArray(IElementType.EMPTY_ARRAY);
    }
    return types;
  }

  @NotNull
  public static TokenSet create(IElementType @NotNull ... types) {
    BitSet bits = new BitSet();
    for (IElementType type : types) {
      if (type != null && type.getIndex() >= 0) bits.set(type.getIndex());
    }
    return new TokenSet(bits, false);
  }

  @NotNull
  public static TokenSet forAllMatching(@NotNull Predicate<? super IElementType> p) {
    return create(IElementType.enumerate(p));
  }

  @NotNull
  public static TokenSet orSet(TokenSet @NotNull ... sets) {
    BitSet bits = new BitSet();
    for (TokenSet set : sets) {
      if (set.myAll) return ANY;
      bits.or(set.myBits);
    }
    return new TokenSet(bits, false);
  }

  @NotNull
  public static TokenSet andSet(@NotNull TokenSet a, @NotNull TokenSet b) {
    if (a.myAll) return b;
    if (b.myAll) return a;
    BitSet bits = (BitSet)a.myBits.clone();
    bits.and(b.myBits);
    return new TokenSet(bits, false);
  }

  @NotNull
  public static TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    if (b.myAll) return EMPTY;
    if (a.myAll) return forAllMatching(t -> !b.contains(t));
    BitSet bits = (BitSet)a.myBits.clone();
    bits.andNot(b.myBits);
    return new TokenSet(bits, false);
  }

  @Override
  public String toString() {
    return myAll ? "TokenSet.ANY" : List.of(getTypes()).toString();
  }
}
