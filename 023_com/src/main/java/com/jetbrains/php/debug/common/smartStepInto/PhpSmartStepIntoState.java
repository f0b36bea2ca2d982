/*
 * Tracks a smart step-into as it moves through an ordered sequence of expected function names,
 * advancing one entry per matching call. Callers set the initial depth, use the invoke line range
 * to tell whether a frame is still at the start, and feed each reached function to
 * isTargetFunctionReached until the whole sequence has matched.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Duplicates")
public class PhpSmartStepIntoState {

  @Nullable
  private Set<String> myClassReference;
  /**
   * Expected names in call order; myPositionInVariant indexes the next entry to match.
   */
  private String[] myVariant;
  private int myPositionInVariant;
  private int myInitialDepth;
  private LineRange myInvokePosition;

  public PhpSmartStepIntoState(@Nullable Set<String> fqn, String[] variant, int startLine, int endLine) {
    myClassReference = fqn;
    myVariant = variant;
    myPositionInVariant = 0;
    myInitialDepth = 0;

    myInvokePosition  = new LineRange(startLine, endLine);
  }

  public int getInitialDepth() {
    return myInitialDepth;
  }

  public void setInitialDepth(int initialDepth) {
    myInitialDepth = initialDepth;
  }

  public boolean isOnStartPosition(int depth, int line) {
    return (depth == myInitialDepth && line >= myInvokePosition.startLine && line <= myInvokePosition.endLine);
  }

  public boolean isTargetFunctionReached(@Nullable String class_, @NotNull String functionName) {
    if (isFunctionReached(class_, functionName)) {
      myPositionInVariant++;
    }
    // With a two-name variant, the second matching call raises the position to 2 and returns true.
    return (myPositionInVariant == myVariant.length);
  }

  private boolean isFunctionReached(@Nullable String className, @NotNull String functionName) {
    // For the first entry, whether a class name is present must agree with whether a class
    // reference was given.
    if (myPositionInVariant == 0 &&
        ((myClassReference != null && StringUtil.isEmpty(className)) || (myClassReference == null && StringUtil.isNotEmpty(className)))) {
      return false;
    }
    else if (myClassReference != null && StringUtil.isNotEmpty(className) && myPositionInVariant == 0) {
      // The class name is lowercased before lookup. A constructor entry also matches a method
      // whose name equals the class name.
      return myClassReference.contains(StringUtil.toLowerCase(className)) &&
             (PhpLangUtil.equalsMethodNames(myVariant[0], functionName) ||
              PhpLangUtil.equalsMethodNames(myVariant[0], "__construct") && PhpLangUtil.equalsClassNames(functionName, className));
    }
    else if (myPositionInVariant >= 0) {
      return PhpLangUtil.equalsFunctionNames(functionName, myVariant[myPositionInVariant]);
    }
    return false;

  }

  private static class LineRange {
    private int startLine;
    private int endLine;

    private LineRange(int start, int end) {
      this.startLine = start;
      this.endLine = end;
    }
  }
}
