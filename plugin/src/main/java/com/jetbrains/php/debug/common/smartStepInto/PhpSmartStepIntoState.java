/*
 * Tracks the progress of one smart step into as the debugger enters functions. The variant holds
 * the call names expected in order, and isTargetFunctionReached advances a position each time the
 * next expected name is entered, reporting success once every name has matched. Only the first
 * name is also checked against the allowed class names. isOnStartPosition tells whether execution
 * is still at the starting depth within the invoked line range.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartStepIntoState {
  @Nullable
  private Set<String> myClassReference;
  private String[] myVariant;
  private int myPositionInVariant;
  private int myInitialDepth;
  private LineRange myInvokePosition;

  /**
   * @param classReference associated with first element of variants
   * @param variant        sequence of function calls
   */
  public PhpSmartStepIntoState(@Nullable Set<String> classReference, String[] variant, int startLine, int endLine) {
    myClassReference = classReference;
    myVariant = variant;
    myPositionInVariant = 0;
    myInitialDepth = 0;
    myInvokePosition = new LineRange(startLine, endLine);
  }

  public int getInitialDepth() {
    return myInitialDepth;
  }

  public void setInitialDepth(int initialDepth) {
    myInitialDepth = initialDepth;
  }

  /**
   * Both the depth and the line range must match; the range includes both end lines.
   */
  public boolean isOnStartPosition(int depth, int line) {
    return depth == myInitialDepth && line >= myInvokePosition.startLine && line <= myInvokePosition.endLine;
  }

  /**
   * Has a side effect: each match advances the position. For a variant [b, c], it becomes true
   * only after b and then c have been entered.
   */
  public boolean isTargetFunctionReached(@Nullable String className, @NotNull String functionName) {
    if (isFunctionReached(className, functionName)) {
      myPositionInVariant++;
    }
    return myPositionInVariant == myVariant.length;
  }

  private boolean isFunctionReached(@Nullable String className, @NotNull String functionName) {
    if (myPositionInVariant == 0) {
      // For the first name, a class must be given exactly when class references were supplied; a
      // mismatch either way fails.
      if ((myClassReference != null && StringUtil.isEmpty(className)) || (myClassReference == null && StringUtil.isNotEmpty(className))) {
        return false;
      }
    }

    if (StringUtil.isNotEmpty(className) && myPositionInVariant == 0) {
      // The class name is lowercased before the lookup, so the set is expected to hold lowercase
      // names. A "__construct" target also matches a method named like its class.
      return myClassReference.contains(StringUtil.toLowerCase(className)) && (PhpLangUtil.equalsMethodNames(myVariant[0], functionName)
                                                                              || PhpLangUtil.equalsMethodNames(myVariant[0], "__construct") && PhpLangUtil
        .equalsClassNames(functionName, className));
    }
    else if (myPositionInVariant >= 0) {
      return PhpLangUtil.equalsFunctionNames(functionName, myVariant[myPositionInVariant]);
    }
    return false;
  }

  private static class LineRange {
    private int startLine;
    private int endLine;

    private LineRange(int startLine, int endLine) {
      this.startLine = startLine;
      this.endLine = endLine;
    }
  }
}
