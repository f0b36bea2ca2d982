// Stand-in for the IDE platform's IElementType: a token or node type with a debug name, a language and an index in one registry.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class IElementType {
  public static final IElementType[] EMPTY_ARRAY = new IElementType[0];
  public static final Predicate<IElementType> TRUE = type -> true;

  private static final List<IElementType> ourRegistry = new ArrayList<>();

  private final String myDebugName;
  private final Language myLanguage;
  private final short myIndex;

  public IElementType(@NotNull String debugName, @Nullable Language language) {
    this(debugName, language, true);
  }

  protected IElementType(@NotNull String debugName, @Nullable Language language, boolean register) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    if (register) {
      synchronized (ourRegistry) {
        if (ourRegistry.size() >= Short.MAX_VALUE) throw new IllegalStateException("Too many element types registered");
        myIndex = (short)ourRegistry.size();
        ourRegistry.add(this);
      }
    }
    else {
      myIndex = -1;
    }
  }

  @NotNull
  public Language getLanguage() {
    return myLanguage;
  }

  @NotNull
  public String getDebugName() {
    return myDebugName;
  }

  public final short getIndex() {
    return myIndex;
  }

  /** Whether a leaf of this type binds to the left neighbour when markers are placed. */
  public boolean isLeftBound() {
    return false;
  }

  @Override
  public String toString() {
    return myDebugName;
  }

  public static IElementType find(short idx) {
    synchronized (ourRegistry) {
      return idx >= 0 && idx < ourRegistry.size() ? ourRegistry.get(idx) : null;
    }
  }

  @NotNull
  public static IElementType[] enumerate(@NotNull Predicate<? super IElementType> p) {
    List<IElementType> result = new ArrayList<>();
    synchronized (ourRegistry) {
      for (IElementType type : ourRegistry) {
        if (p.test(type)) result.add(type);
      }
    }
    return result.toArray(EMPTY_ARRAY);
  }

  static int getAllocatedTypesCount() {
    synchronized (ourRegistry) {
      return ourRegistry.size();
    }
  }
}
