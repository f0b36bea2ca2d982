/*
 * Models the calls a PHP debugger can offer as smart step into targets. Each variant holds a line
 * range, display text, an icon and a variant name. The range starts as a single line and can be
 * widened with setLineEnd. Function variants are named by their function name. Method variants put
 * an optional class reference and optional stack trace entries before that name, joined by "->",
 * and show a method icon instead of the function icon.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant;
import com.jetbrains.php.PhpIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSmartStepIntoVariant extends XSmartStepIntoVariant {
  private int myLineStart;
  private int myLineEnd;
  private String myPresentationText;

  /**
   * Start and end both begin at the given line, so a new variant spans one line until setLineEnd
   * moves the end; nothing checks that the end stays at or after the start.
   */
  public PhpSmartStepIntoVariant(int line, @NotNull String presentation) {
    myLineStart = line;
    myLineEnd = line;
    myPresentationText = presentation;
  }

  public abstract String getVariantName();

  public int getLineStart() {
    return myLineStart;
  }

  public int getLineEnd() {
    return myLineEnd;
  }

  public void setLineEnd(int lineEnd) {
    myLineEnd = lineEnd;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.FUNCTION;
  }

  @Override
  public String getText() {
    return myPresentationText;
  }

  public static class PhpMethodSmartStepIntoVariant extends PhpFunctionSmartStepIntoVariant {
    private static final String SEPARATOR = "->";

    private String myClassReference;
    private List<String> myStackTrace;

    public PhpMethodSmartStepIntoVariant(int line, @NotNull String functionName, @NotNull String presentation,
                                         @Nullable String classReference, @Nullable List<String> stackTrace) {
      super(line, functionName, presentation);
      myClassReference = classReference;
      myStackTrace = stackTrace;
    }

    @Nullable
    public String getClassReference() {
      return myClassReference;
    }

    @Nullable
    public List<String> getStackTrace() {
      return myStackTrace;
    }

    @Override
    public String getVariantName() {
      // Example: class "A", stack ["b", "c"] and function "d" give "A->b->c->d". A null class or
      // null stack is skipped, so with both null the result is just "d".
      StringBuilder variantName = new StringBuilder();
      if (myClassReference != null) {
        variantName.append(myClassReference).append(SEPARATOR);
      }
      if (myStackTrace != null) {
        variantName.append(StringUtil.join(myStackTrace, SEPARATOR)).append(SEPARATOR);
      }
      variantName.append(super.getVariantName());

      return variantName.toString();
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return PhpIcons.METHOD;
    }

    /**
     * Changes only the name that getVariantName and getFunctionName return; the presentation text
     * passed to the constructor stays as it was.
     */
    public void setFunctionName(@NotNull String functionName) {
      myFunctionName = functionName;
    }
  }

  public static class PhpFunctionSmartStepIntoVariant extends PhpSmartStepIntoVariant {
    protected String myFunctionName;

    public PhpFunctionSmartStepIntoVariant(int line, @NotNull String functionName, @NotNull String presentation) {
      super(line, presentation);
      myFunctionName = functionName;
    }

    @NotNull
    public String getFunctionName() {
      return myFunctionName;
    }

    @Override
    public String getVariantName() {
      return getFunctionName();
    }
  }
}
