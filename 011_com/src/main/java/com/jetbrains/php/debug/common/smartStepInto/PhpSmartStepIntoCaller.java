/*
 * Resolves a smart-step-into variant into concrete names and then asks the debug process to step.
 * A class reference, function name or stack-trace entry that is a PHP variable (starts with $) has
 * its runtime value fetched with evalString. Each later step runs inside the callback of the
 * evaluation before it, so the work is a chain of asynchronous evaluations rather than a series of
 * returns. Method variants go through class resolution, optional stack-trace resolution and a walk
 * up get_parent_class. Function variants may resolve to a plain name, a Class::method or ->
 * string, or an array callable. Every branch ends in startSmartStepInto or in
 * errorInSmartStepInto.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartStepIntoCaller {
  final PhpDebugProcess myProcess;
  private final Project myProject;
  /**
   * Text the evaluator returns for an array value; a variable callable that evaluates to it is
   * read element by element.
   */
  private static final String ARRAY = "Array";

  public PhpSmartStepIntoCaller(final PhpDebugProcess process, final Project project) {
    myProcess = process;
    myProject = project;
  }

  /**
   * Any non-empty string starting with $ counts as a variable whose value must be evaluated; null
   * and empty strings do not.
   */
  private static boolean isVariable(@Nullable String s) {
    return StringUtil.isNotEmpty(s) && StringUtil.startsWith(s, "$");
  }

  public void startStepInto(@NotNull PhpSmartStepIntoVariant variant) {
    if (variant instanceof PhpMethodSmartStepIntoVariant methodVariant) {
      final String classReference = methodVariant.getClassReference();
      // Only a $variable reference needs evaluation; a literal class name, or null when none is
      // known, goes straight to smartStepIntoMethod.
      if (classReference != null && isVariable(classReference)) {
        // get_class gives the runtime class of an object; if the variable instead holds a
        // class-name string, the result is empty or an error, and the variable's own value is then
        // evaluated as the class name.
        final String expression = "get_class(" + classReference + ")";
        myProcess.evalString(expression, new PhpDebugProcess.StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull String result) {
            if (StringUtil.isEmpty(result)) {
              evalClassReferenceString(classReference, methodVariant);
              return;
            }
            smartStepIntoMethod(methodVariant, result);
          }

          @Override
          public void errorOccurred() {
            evalClassReferenceString(classReference, methodVariant);
          }
        });
      }
      else {
        smartStepIntoMethod(methodVariant, classReference);
      }
    }
    else if (variant instanceof PhpFunctionSmartStepIntoVariant) {
      final String functionName = ((PhpFunctionSmartStepIntoVariant)variant).getFunctionName();
      if (isVariable(functionName)) {
        // The callable stored in the variable is evaluated through the variant name to learn what
        // it holds.
        myProcess.evalString(variant.getVariantName(), new PhpDebugProcess.StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull String result) {
            // an array callable holds the object or class at [0] and the method name at [1]
            if (StringUtil.equals(result, ARRAY)) {
              evaluateArrayValue(variant.getVariantName());
              return;
            }
            // A result such as "Foo::bar" splits into [Foo, bar], giving class and method; a plain
            // "strlen" stays one element and is stepped into as a function with no class set.
            final List<String> methodName = splitFunctionName(result);
            if (methodName.size() == 2) {
              evalClassNames(variant, List.of(methodName.get(1)), methodName.get(0));
            }
            else {
              myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, result);
            }
          }

          private void evaluateArrayValue(@NotNull String array) {
            // Index 0 may be an object, whose class get_class returns, or a class-name string, for
            // which get_class yields empty, so the element itself is then read as the class name.
            final String expression = "get_class(" + array + "[0])";
            myProcess.evalString(expression, new PhpDebugProcess.StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull String result) {
                if (StringUtil.isEmpty(result)) {
                  myProcess.evalString(array + "[0]", new PhpDebugProcess.StringEvaluateCallback() {
                    @Override
                    public void evaluated(@NotNull String classReference) {
                      evaluateMethodName(array, classReference);
                    }

                    @Override
                    public void errorOccurred() {
                      errorInSmartStepInto();
                    }
                  });
                  return;
                }
                evaluateMethodName(array, result);
              }

              @Override
              public void errorOccurred() {
                errorInSmartStepInto();
              }
            });
          }

          // Reads index 1 as the method name, then resolves the hierarchy of the class found for
          // index 0.
          void evaluateMethodName(@NotNull String array, @NotNull String classReference) {
            myProcess.evalString(array + "[1]", new PhpDebugProcess.StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull String functionName) {
                evalClassNames(variant, List.of(functionName), classReference);
              }

              @Override
              public void errorOccurred() {
                errorInSmartStepInto();
              }
            });
          }

          @Override
          public void errorOccurred() {
            errorInSmartStepInto();
          }
        });
      }
      else {
        myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, variant.getVariantName());
      }
    }
  }

  /**
   * Fallback when get_class fails or returns empty: the variable is taken to hold the class name
   * itself.
   */
  private void evalClassReferenceString(final String classReference, final PhpMethodSmartStepIntoVariant methodVariant) {
    myProcess.evalString(classReference, new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        smartStepIntoMethod(methodVariant, result);
      }

      @Override
      public void errorOccurred() {
        errorInSmartStepInto();
      }
    });
  }

  @NotNull
  static List<String> splitFunctionName(@NotNull String name) {
    List<String> split = StringUtil.split(name, "::");
    if (split.size() > 1) {
      return split;
    }
    return StringUtil.split(name, "->");
  }

  /**
   * Resolves a variable method name to its value before the stack trace is handled; clazz is
   * passed through already resolved.
   */
  private void smartStepIntoMethod(@NotNull PhpMethodSmartStepIntoVariant variant, @Nullable String clazz) {
    final List<String> stackTrace = variant.getStackTrace();
    final String functionName = variant.getFunctionName();
    if (isVariable(functionName)) {
      myProcess.evalString(functionName, new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          evalStackTrace(stackTrace, variant, clazz, result);
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else {
      evalStackTrace(stackTrace, variant, clazz, functionName);
    }
  }

  private void evalStackTrace(@Nullable List<String> stackTrace,
                              @NotNull PhpMethodSmartStepIntoVariant variant,
                              @Nullable String clazz,
                              @NotNull String functionName) {
    // Without a stack trace the list of names holds only the method name.
    if (stackTrace == null || stackTrace.isEmpty()) {
      evalClassNames(variant, List.of(functionName), clazz);
      return;
    }

    // Stores the resolved name so the recursive walk can append it after the last entry.
    variant.setFunctionName(functionName);
    evalStackTrace(variant, clazz, stackTrace, 0);
  }

  /**
   * Walks the stack trace one index at a time and replaces each $variable entry in place with its
   * evaluated value; the next index is handled only after the previous evaluation returns. After
   * the last entry the function name is appended, so ["$a", "B"] with $a = "X" and function "run"
   * becomes ["X", "B", "run"]. The list from getStackTrace is changed directly and must allow set
   * and add.
   */
  private void evalStackTrace(@NotNull PhpMethodSmartStepIntoVariant variant, @Nullable String clazz, @NotNull List<String> stackTrace, final int index) {
    String className = stackTrace.get(index);
    if (isVariable(className)) {
      myProcess.evalString(className, new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          stackTrace.set(index, result);
          if (index == stackTrace.size() - 1) {
            stackTrace.add(variant.getFunctionName());
            evalClassNames(variant, stackTrace, clazz);
          }
          else {
            evalStackTrace(variant, clazz, stackTrace, index + 1);
          }
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else if (index == stackTrace.size() - 1) {
      stackTrace.add(variant.getFunctionName());
      evalClassNames(variant, stackTrace, clazz);
    }
    else {
      evalStackTrace(variant, clazz, stackTrace, index + 1);
    }
  }

  /**
   * Starts the parent-class walk for clazz; an empty or null non-special clazz skips the walk and
   * steps with no class set.
   */
  final void evalClassNames(@NotNull PhpSmartStepIntoVariant variant, @NotNull List<String> stackTrace, @Nullable String clazz) {
    // for special class names the actual class is taken from get_class($this)
    if (PhpLangUtil.isClassNameSpecial(clazz)) {
      myProcess.evalString("get_class($this)", new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          if (StringUtil.isNotEmpty(result)) {
            if ("parent".equalsIgnoreCase(clazz)) {
              // don't put actual class name: they should be taken from real parent class only
              evalClassNames(variant, stackTrace, new HashSet<>(), result);
            }
            else {
              final Set<String> classes = new HashSet<>();
              classes.add(StringUtil.toLowerCase(result));
              evalClassNames(variant, stackTrace, classes, result);
            }
          }
          else {
            // When get_class($this) yields nothing, the step goes ahead with no class set.
            myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtilRt.toStringArray(stackTrace));
          }
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else {
      if (StringUtil.isNotEmpty(clazz)) {
        final Set<String> classes = new HashSet<>();
        classes.add(StringUtil.toLowerCase(clazz));
        evalClassNames(variant, stackTrace, classes, clazz);
      }
      else {
        myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtilRt.toStringArray(stackTrace));
      }
    }
  }

  /**
   * Adds ancestors one at a time through get_parent_class and stores each in lower case. The walk
   * stops when the result is empty or already in the set, and the set is then passed as the
   * classes to match. For C extends B extends A, the set grows {c}, {c, b}, {c, b, a} before the
   * step.
   */
  private void evalClassNames(@NotNull PhpSmartStepIntoVariant variant,
                              @NotNull final List<String> stackTrace,
                              @NotNull final Set<String> classes,
                              @NotNull String clazz) {
    myProcess.evalString("get_parent_class('" + clazz + "')", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        if (StringUtil.isNotEmpty(result) && !classes.contains(result)) {
          classes.add(StringUtil.toLowerCase(result));
          evalClassNames(variant, stackTrace, classes, result);
        }
        else {
          myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), classes, ArrayUtilRt.toStringArray(stackTrace));
        }
      }

      @Override
      public void errorOccurred() {
        errorInSmartStepInto();
      }
    });
  }

  /**
   * Shared failure handler for every evaluation in the chain: it reports the error to the user,
   * then performs an ordinary step into so the session still advances.
   */
  final void errorInSmartStepInto() {
    PhpDebugUtil.getNotificationGroup()
      .createNotification(PhpBundle.message("debug.process.smart.step.into.function.evaluation.error"), MessageType.ERROR)
      .notify(myProject);

    myProcess.getSession().stepInto();
  }
}
