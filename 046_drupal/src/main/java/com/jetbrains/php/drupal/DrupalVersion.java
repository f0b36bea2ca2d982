/*
 * Maps each supported Drupal release (6, 7 and 8) to the hook invocation methods its code may use,
 * and answers lookups in both directions. A static initializer fills the version-to-methods table
 * first and then derives the method-to-oldest-version table from it, so both tables exist before
 * any lookup runs. findMethod matches a PHP function reference against one version's methods, and
 * findOldestMethod tries the versions from oldest to newest.
 */
package com.jetbrains.php.drupal;

import com.intellij.util.SmartList;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.drupal.hooks.DrupalHookInvocationMethod;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.drupal.hooks.DrupalHookInvocationMethod.*;

public enum DrupalVersion {

  SIX(6),
  SEVEN(7),
  EIGHT(8);

  private final int myNumber;

  /**
   * Each version lists every method it supports, including those it shares with older versions, so
   * EIGHT repeats the three 6_7_8 methods.
   */
  private static final Map<DrupalVersion, DrupalHookInvocationMethod[]> myVersionToMethodMap;
  private static final Map<DrupalHookInvocationMethod, DrupalVersion> myMethodToOldestVersionMap;

  static {
    myVersionToMethodMap = new HashMap<DrupalVersion, DrupalHookInvocationMethod[]>();
    myVersionToMethodMap.put(SIX, new DrupalHookInvocationMethod[]{
      MODULE_INVOKE_ALL_6_7_8,
      MODULE_INVOKE_6_7_8,
      DRUPAL_ALTER_6_7_8
    });

    myVersionToMethodMap.put(SEVEN, new DrupalHookInvocationMethod[]{
      MODULE_INVOKE_ALL_6_7_8,
      MODULE_INVOKE_6_7_8,
      DRUPAL_ALTER_6_7_8
    });

    myVersionToMethodMap.put(EIGHT, new DrupalHookInvocationMethod[]{
      MODULE_INVOKE_ALL_6_7_8,
      MODULE_INVOKE_6_7_8,
      DRUPAL_ALTER_6_7_8,
      MODULE_HANDLER_INVOKE_ALL_8,
      MODULE_HANDLER_INVOKE_8,
      MODULE_HANDLER_ALTER_8
    });

    // HashMap iteration order is unspecified, so each method keeps the lowest-numbered version
    // seen so far. MODULE_INVOKE_6_7_8 ends up mapped to SIX whichever order the entries come in,
    // and MODULE_HANDLER_ALTER_8 maps to EIGHT.
    myMethodToOldestVersionMap = new HashMap<DrupalHookInvocationMethod, DrupalVersion>();
    for (Map.Entry<DrupalVersion, DrupalHookInvocationMethod[]> entry : myVersionToMethodMap.entrySet()) {
      DrupalVersion version = entry.getKey();
      for (DrupalHookInvocationMethod method : entry.getValue()) {
        DrupalVersion indexedVersion = myMethodToOldestVersionMap.get(method);
        if (indexedVersion == null || indexedVersion.getNumber() > version.getNumber()) {
          myMethodToOldestVersionMap.put(method, version);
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
    for (DrupalVersion version : values()) {
      if (version.getNumber() == number) {
        return version;
      }
    }
    return null;
  }

  @Nullable
  public DrupalHookInvocationMethod findMethod(FunctionReference functionReference, boolean performFullCheck) {
    String functionName = functionReference.getName();
    DrupalHookInvocationMethod found = null;
    // The cheap name-and-type test picks the first candidate, and the loop stops there. If that
    // candidate then fails the slow check, the result is null and no other method is tried.
    for (DrupalHookInvocationMethod method : myVersionToMethodMap.get(this)) {
      if (method.sameNameAndType(functionName, functionReference)) {
        found = method;
        break;
      }
    }
    if (found == null) {
      return null;
    }
    if (performFullCheck) {
      if (!found.suitsSlow(functionReference)) {
        return null;
      }
    }
    return found;
  }

  /**
   * Throws rather than returning null, because every method a version lists is in the derived
   * table.
   */
  public static DrupalVersion findOldestVersion(DrupalHookInvocationMethod method) {
    DrupalVersion oldestVersion = myMethodToOldestVersionMap.get(method);
    if (oldestVersion == null) {
      throw new IllegalStateException("Hook invocation method belongs to no version: " + method);
    }
    return oldestVersion;
  }

  @Nullable
  public static DrupalHookInvocationMethod findOldestMethod(FunctionReference functionReference, boolean performFullCheck) {
    // values() yields SIX, SEVEN, EIGHT in declaration order, so a match is reported from the
    // oldest version that accepts the reference.
    for (DrupalVersion version : values()) {
      DrupalHookInvocationMethod method = version.findMethod(functionReference, performFullCheck);
      if (method != null) {
        return method;
      }
    }
    return null;
  }


  /**
   * For SEVEN this returns [SIX, SEVEN]; it works by comparing numbers, in declaration order.
   */
  public Collection<DrupalVersion> getSmallerOfEqual() {
    Collection<DrupalVersion> versions = new SmartList<DrupalVersion>();
    for (DrupalVersion version : DrupalVersion.values()) {
      if (version.getNumber() <= getNumber()) {
        versions.add(version);
      }
    }
    return versions;
  }
}
