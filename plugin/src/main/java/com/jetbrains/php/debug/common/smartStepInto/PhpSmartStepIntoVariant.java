/*
 * Models the targets offered for smart step into, each with a line range and a display text whose
 * whitespace is normalised. Function variants are named by the function alone. Method variants
 * prefix that name with an optional class reference and stack trace, all joined by "->", and show
 * a method icon instead of a function icon.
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
   * The range starts as a single line; setLineEnd can widen it later.
   */
  public PhpSmartStepIntoVariant(int line, @NotNull String presentation) {
    myLineStart = line;
    myLineEnd = line;
    // collapse whitespace runs into single spaces, dropping leading whitespace
    StringBuilder textBuilder = new StringBuilder(presentation.length());
    boolean wasWhiteSpace = true;
    for (int i = 0; i < presentation.length(); i++) {
      char ch = presentation.charAt(i);
      boolean isWhiteSpace = Character.isWhitespace(ch);
      if (!isWhiteSpace) {
        textBuilder.append(ch);
      } else if (!wasWhiteSpace) {
        textBuilder.append(' ');
      }
      // A trailing whitespace run leaves one trailing space: "  foo(\n   $a) " becomes "foo( $a)
      // ".
      wasWhiteSpace = isWhiteSpace;
    }
    myPresentationText = textBuilder.toString();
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

  public String getText() {
    return myPresentationText;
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

    /**
     * With classReference "$obj", stack trace ["a", "b"] and function "run", this yields
     * "$obj->a->b->run"; null parts are skipped, but an empty list still adds a separator, giving
     * "$obj->->run".
     */
    public String getVariantName() {
      StringBuilder builder = new StringBuilder();
      if (myClassReference != null) {
        builder.append(myClassReference).append(SEPARATOR);
      }
      if (myStackTrace != null) {
        builder.append(StringUtil.join(myStackTrace, SEPARATOR)).append(SEPARATOR);
      }

      builder.append(super.getVariantName());
      return builder.toString();
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return PhpIcons.METHOD;
    }

    /**
     * Changes the name returned by getVariantName but not the presentation text fixed in the
     * constructor.
     */
    public void setFunctionName(@NotNull String functionName) {
      myFunctionName = functionName;
    }
  }
}
