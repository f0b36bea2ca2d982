// Stand-in for the IDE platform's UserDataHolderBase: a thread-safe map of user data.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolderEx, Cloneable {
  private volatile Map<Key<?>, Object> myUserMap = new ConcurrentHashMap<>();
  private volatile Map<Key<?>, Object> myCopyableMap = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return (T)myUserMap.get(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) myUserMap.remove(key);
    else myUserMap.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public @NotNull <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    return (T)myUserMap.computeIfAbsent(key, k -> value);
  }

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getCopyableUserData(@NotNull Key<T> key) {
    return (T)myCopyableMap.get(key);
  }

  public <T> void putCopyableUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) myCopyableMap.remove(key);
    else myCopyableMap.put(key, value);
  }

  /**
   * With both values null this stub answers true whatever is stored, and it matches oldValue by
   * equals; the platform's class answers false unless the stored value is oldValue itself.
   */
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    if (oldValue == null) {
      return newValue == null || myUserMap.putIfAbsent(key, newValue) == null;
    }
    return newValue == null ? myUserMap.remove(key, oldValue) : myUserMap.replace(key, oldValue, newValue);
  }

  public void copyUserDataTo(@NotNull UserDataHolderBase other) {
    other.myUserMap.putAll(myUserMap);
  }

  @Override
  protected Object clone() {
    try {
      UserDataHolderBase copy = (UserDataHolderBase)super.clone();
      copy.myUserMap = new ConcurrentHashMap<>();
      copy.myCopyableMap = new ConcurrentHashMap<>(myCopyableMap);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
