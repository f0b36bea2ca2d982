/*
 * Lists the supported Drupal major versions, in declaration order from oldest to newest, and links
 * each one to the hook invocation methods it recognizes. A second table, derived from the first,
 * gives the oldest version that defines each method. Callers use these to match a PHP function
 * reference to an invocation method and to find the earliest version containing a method. The
 * class also picks the newest version whose folder layout fits an installation directory.
 */
package com.jetbrains.php.drupal;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.drupal.hooks.DrupalHookInvocationMethod;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public enum DrupalVersion {

  SIX(6),
  SEVEN(7),
  EIGHT(8);

  private final int myNumber;

  private static final Map<DrupalVersion, DrupalHookInvocationMethod[]> myVersionToMethodMap;
  private static final Map<DrupalHookInvocationMethod, DrupalVersion> myMethodToOldestVersionMap;

  static {
    // Enum constants are initialized before this static block runs, so SIX, SEVEN and EIGHT can be
    // used as keys. Every constant needs an entry here, because findMethod reads this map without
    // a null check.
    myVersionToMethodMap = new HashMap<>();
    myVersionToMethodMap.put(SIX, new DrupalHookInvocationMethod[]{
      DrupalHookInvocationMethod.MODULE_INVOKE_ALL_6_7_8,
      DrupalHookInvocationMethod.MODULE_INVOKE_6_7_8,
      DrupalHookInvocationMethod.DRUPAL_ALTER_6_7_8
    });
    myVersionToMethodMap.put(SEVEN, new DrupalHookInvocationMethod[]{
      DrupalHookInvocationMethod.MODULE_INVOKE_ALL_6_7_8,
      DrupalHookInvocationMethod.MODULE_INVOKE_6_7_8,
      DrupalHookInvocationMethod.DRUPAL_ALTER_6_7_8
    });
    // drupal 8 adds module handler invocations, so both variants are considered
    myVersionToMethodMap.put(EIGHT, new DrupalHookInvocationMethod[]{
      DrupalHookInvocationMethod.MODULE_INVOKE_ALL_6_7_8,
      DrupalHookInvocationMethod.MODULE_INVOKE_6_7_8,
      DrupalHookInvocationMethod.DRUPAL_ALTER_6_7_8,
      DrupalHookInvocationMethod.MODULE_HANDLER_INVOKE_ALL_8,
      DrupalHookInvocationMethod.MODULE_HANDLER_INVOKE_8,
      DrupalHookInvocationMethod.MODULE_HANDLER_ALTER_8
    });
    // less version means older version, oldest version for method <-> method
    myMethodToOldestVersionMap = new HashMap<>();
    // HashMap iteration order is unspecified, so the lowest number is kept by comparison rather
    // than by order. For example, MODULE_INVOKE_ALL_6_7_8 appears under 6, 7 and 8 and maps to
    // SIX, while the module handler methods appear only under 8 and map to EIGHT.
    for (Map.Entry<DrupalVersion, DrupalHookInvocationMethod[]> versionAndHookInvocations : myVersionToMethodMap.entrySet()) {
      DrupalVersion drupalVersion = versionAndHookInvocations.getKey();
      for (DrupalHookInvocationMethod method : versionAndHookInvocations.getValue()) {
        DrupalVersion oldestVersion = myMethodToOldestVersionMap.get(method);
        if (oldestVersion == null || oldestVersion.getNumber() > drupalVersion.getNumber()) {
          myMethodToOldestVersionMap.put(method, drupalVersion);
        }
      }
    }
  }

  DrupalVersion(int number) {
    myNumber = number;
  }

  public int getNumber() {
    return myNumber;
  }

  @Nullable
  public static DrupalVersion getFromNumber(int number) {
    for (DrupalVersion version : DrupalVersion.values()) {
      if (version.getNumber() == number) {
        return version;
      }
    }
    return null;
  }

  /**
   * Checks name and type. If {@code slowCheck} is true, the slow checks are performed as well
   */
  @Nullable
  public DrupalHookInvocationMethod findMethod(FunctionReference methodReference, boolean slowCheck) {
    String name = methodReference.getName();
    DrupalHookInvocationMethod matchedMethod = null;
    // The name and type check goes through the methods in array order, and the first match ends
    // the search.
    for (DrupalHookInvocationMethod method : myVersionToMethodMap.get(this)) {
      if (method.sameNameAndType(name, methodReference)) {
        matchedMethod = method;
        break;
      }
    }
    // Only the first cheap match gets the slow check. If that check fails the result is null, and
    // later entries in the array are not tried.
    if (matchedMethod != null && slowCheck && !matchedMethod.suitsSlow(methodReference)) {
      matchedMethod = null;
    }
    return matchedMethod;
  }

  /**
   * Finds oldest version having definition of this invocation method
   */
  public static DrupalVersion findOldestVersion(DrupalHookInvocationMethod method) {
    DrupalVersion version = myMethodToOldestVersionMap.get(method);
    // Every method listed in the version table has an entry, so this throws only for a method
    // absent from all versions.
    if (version == null) {
      throw new IllegalStateException("Hook invocation method belongs to no version: " + method);
    }
    return version;
  }

  @Nullable
  public static DrupalHookInvocationMethod findOldestMethod(FunctionReference methodReference, boolean slowCheck) {
    // values() runs from SIX to EIGHT, so the method comes from the oldest version whose table
    // matches the reference.
    for (DrupalVersion version : values()) {
      DrupalHookInvocationMethod method = version.findMethod(methodReference, slowCheck);
      if (method != null) {
        return method;
      }
    }
    return null;
  }

  /**
   * Returns this version and all older ones, for example SEVEN gives SIX and SEVEN.
   */
  public Collection<DrupalVersion> getSmallerOfEqual() {
    Collection<DrupalVersion> collection = new SmartList<>();
    for (DrupalVersion version : values()) {
      if (version.getNumber() <= getNumber()) {
        collection.add(version);
      }
    }
    return collection;
  }

  @Nullable
  public static DrupalVersion findNewestSuitable(VirtualFile installDir) {
    DrupalVersion[] versions = DrupalVersion.values();
    // The search runs from the newest version down, so a folder holding both "includes" and "core"
    // is reported as EIGHT. A null or non-Drupal folder fails every check and returns null.
    for (int i = versions.length - 1; i >= 0; i--) {
      DrupalVersion version = versions[i];
      if (DrupalUtil.validateDrupalInstallation(installDir, version) == null) {
        return version;
      }
    }
    return null;
  }
}
