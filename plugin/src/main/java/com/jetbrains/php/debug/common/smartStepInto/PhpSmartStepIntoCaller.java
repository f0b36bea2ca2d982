/*
 * Resolves the targets of a smart step into by having the debugger evaluate PHP expressions at the
 * current stop, then starts smart step into with the resolved names and class hierarchy.
 * startStepInto branches on method or function variants. Class references, function names,
 * stack-trace entries and callable arrays that begin with $ are evaluated through chained
 * asynchronous evalString callbacks, and each step starts the next one from its callback. A
 * successful chain ends in myProcess.startSmartStepInto with the line range, a lowercase set of
 * classes or null, and the target names. An evaluation error shows a notification and falls back
 * to plain step into.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts smart step into and takes care of its features:
 * - get class of an instance (if function name or class name starts with a $)
 * - get parent classes of a class (to pass them to process.startSmartStepInto)
 */
public class PhpSmartStepIntoCaller {
  /**
   * This is the string evalString returns for a PHP array value, and it marks a callable held as
   * an [object-or-class, method] pair.
   */
  private static final String ARRAY = "Array";
  private PhpDebugProcess myProcess;
  private Project myProject;

  public PhpSmartStepIntoCaller(PhpDebugProcess process, Project project) {
    myProcess = process;
    myProject = project;
  }

  /**
   * A null or empty name gives false; a leading $ means the real value has to be fetched from the
   * debugger.
   */
  private static boolean isVariable(String functionName) {
    return StringUtil.isNotEmpty(functionName) && StringUtil.startsWith(functionName, "$");
  }

  public void startStepInto(@NotNull final PhpSmartStepIntoVariant variant) {
    if (variant instanceof PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant) {
      final PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant methodVariant =
        (PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant)variant;
      final String classReference = methodVariant.getClassReference();
      // For example, "$obj" is sent as get_class($obj). If that returns empty, the variable is
      // evaluated directly and its value is used as the class name.
      if (isVariable(classReference)) {
        final String expression = "get_class(" + classReference + ")";
        myProcess.evalString(expression, new PhpDebugProcess.StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull String result) {
            if (StringUtil.isEmpty(result)) {
              // no class from get_class(), evaluate the variable itself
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
            else {
              smartStepIntoMethod(methodVariant, result);
            }
          }

          @Override
          public void errorOccurred() {
            errorInSmartStepInto();
          }
        });
      }
      else {
        // A literal class reference, or null, goes on without any evaluation.
        smartStepIntoMethod(methodVariant, classReference);
      }
    }
    else if (variant instanceof PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant) {
      String functionName = ((PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant)variant).getFunctionName();
      if (isVariable(functionName)) {
        // The whole variant name is evaluated. The result is either the string Array, a
        // "Class::method" or "Class->method" string, or a plain function name.
        myProcess.evalString(variant.getVariantName(), new PhpDebugProcess.StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull String result) {
            if (StringUtil.equals(result, ARRAY)) {
              evaluateArrayValue(variant.getVariantName());
            }
            else {
              // result may be like 'MyClass::myStaticMethod'
              List<String> methodName = splitFunctionName(result);
              // Trace: "Foo::bar" splits into [Foo, bar], so bar becomes the single target and the
              // ancestors of Foo are collected. A plain "strlen" gives one part and is stepped
              // into directly with no class set.
              if (methodName.size() == 2) {
                evalClassNames(variant, ContainerUtil.newArrayList(methodName.get(1)), methodName.get(0));
              }
              else {
                myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, result);
              }
            }
          }

          // Element [0] supplies the class, either through get_class or its own value.
          // evaluateMethodName then reads element [1] as the method name.
          private void evaluateArrayValue(@NotNull final String array) {
            String expression = "get_class(" + array + "[0]" + ")";
            myProcess.evalString(expression, new PhpDebugProcess.StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull String result) {
                if (StringUtil.isEmpty(result)) {
                  // no class from get_class(), evaluate the first element itself
                  myProcess.evalString(array + "[0]", new PhpDebugProcess.StringEvaluateCallback() {
                    @Override
                    public void evaluated(@NotNull String result) {
                      evaluateMethodName(array, result);
                    }

                    @Override
                    public void errorOccurred() {
                      errorInSmartStepInto();
                    }
                  });
                }
                else {
                  evaluateMethodName(array, result);
                }
              }

              @Override
              public void errorOccurred() {
                errorInSmartStepInto();
              }
            });
          }

          private void evaluateMethodName(@NotNull String array, @NotNull final String classReference) {
            myProcess.evalString(array + "[1]", new PhpDebugProcess.StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull String result) {
                evalClassNames(variant, ContainerUtil.newArrayList(result), classReference);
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
        // A function name without $ passes through unchanged with no class filter.
        myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, variant.getVariantName());
      }
    }
  }

  @NotNull
  private static List<String> splitFunctionName(@NotNull String name) {
    // "::" is tried first, and "->" is used only when "::" gives at most one part. A name with
    // neither separator comes back as a one-element list.
    List<String> split = StringUtil.split(name, "::"); //NON-NLS
    split = split.size() > 1 ? split : StringUtil.split(name, "->"); //NON-NLS
    return split;
  }

  private void smartStepIntoMethod(@NotNull final PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant variant,
                                   @Nullable String clazz) {
    // The method name is resolved first when it starts with $, and only then is the stack trace
    // walked. clazz may be null here.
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
      assert functionName != null;
      evalStackTrace(stackTrace, variant, clazz, functionName);
    }
  }

  private void evalStackTrace(@Nullable List<String> stackTrace,
                              @NotNull PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant variant,
                              @Nullable String clazz,
                              @NotNull String functionName) {
    // Without a stack trace, the target list is just the method name. Otherwise the resolved name
    // is stored on the variant, because the recursive walk reads it back through getFunctionName
    // when it appends it at the end.
    if (stackTrace == null || stackTrace.isEmpty()) {
      evalClassNames(variant, ContainerUtil.newArrayList(functionName), clazz);
    }
    else {
      variant.setFunctionName(functionName);
      evalStackTrace(variant, clazz, stackTrace, 0);
    }
  }

  /**
   * Handles one index per call and replaces each $-prefixed entry in place with its evaluated
   * value. It recurses from inside the callback, so the evaluations run strictly in order. After
   * the last index the function name is appended: a trace [$a, B] with function f becomes [value
   * of $a, B, f]. The list is mutated in place and must hold at least one entry, which the caller
   * checks.
   */
  private void evalStackTrace(@NotNull final PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant variant,
                              @Nullable final String clazz,
                              @NotNull final List<String> stackTrace,
                              final int index) {
    final String classReference = stackTrace.get(index);
    if (isVariable(classReference)) {
      myProcess.evalString(classReference, new PhpDebugProcess.StringEvaluateCallback() {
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
    else {
      if (index == stackTrace.size() - 1) {
        stackTrace.add(variant.getFunctionName());
        evalClassNames(variant, stackTrace, clazz);
      }
      else {
        evalStackTrace(variant, clazz, stackTrace, index + 1);
      }
    }
  }

  private void evalClassNames(@NotNull PhpSmartStepIntoVariant variant,
                              @NotNull final List<String> stackTrace,
                              @Nullable final String clazz) {
    // When PhpLangUtil reports the name as special, the class comes from get_class($this). For
    // "parent" the current class is left out and only its ancestors are gathered; otherwise the
    // current class is included. An empty result starts step into with no class filter.
    if (PhpLangUtil.isClassNameSpecial(clazz)) {
      myProcess.evalString("get_class($this)", new PhpDebugProcess.StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          if (StringUtil.isNotEmpty(result)) {
            if ("parent".equalsIgnoreCase(clazz)) {
              evalClassNames(variant, stackTrace, ContainerUtil.newHashSet(), result);
            }
            else {
              Set<String> classes = ContainerUtil.newHashSet();
              classes.add(StringUtil.toLowerCase(result));
              evalClassNames(variant, stackTrace, classes, result);
            }
          }
          else {
            myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtil.toStringArray(stackTrace));
          }
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else if (StringUtil.isNotEmpty(clazz)) {
      // Class names are lowercased because PHP class names are case-insensitive.
      Set<String> classes = ContainerUtil.newHashSet();
      classes.add(StringUtil.toLowerCase(clazz));
      evalClassNames(variant, stackTrace, classes, clazz);
    }
    else {
      myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtil.toStringArray(stackTrace));
    }
  }

  /**
   * Climbs the inheritance chain one get_parent_class call per callback and adds each lowercase
   * parent to classes until the result is empty. For C extends B extends A, starting at C gives
   * {c, b, a}, or {b, a} when the set started empty for "parent". The class name is placed inside
   * a single-quoted PHP string literal.
   */
  private void evalClassNames(@NotNull final PhpSmartStepIntoVariant variant,
                              @NotNull final List<String> stackTrace,
                              @NotNull final Set<String> classes,
                              @NotNull final String clazz) {
    myProcess.evalString("get_parent_class('" + clazz + "')", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        if (StringUtil.isNotEmpty(result)) {
          classes.add(StringUtil.toLowerCase(result));
          evalClassNames(variant, stackTrace, classes, result);
        }
        else {
          myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), classes, ArrayUtil.toStringArray(stackTrace));
        }
      }

      @Override
      public void errorOccurred() {
        errorInSmartStepInto();
      }
    });
  }

  /**
   * Tells the user evaluation failed and falls back to ordinary step into, so the session still
   * advances after any error in the chain.
   */
  private void errorInSmartStepInto() {
    PhpDebugUtil.NOTIFICATION_GROUP.createNotification(PhpBundle.message("debug.process.smart.step.into.function.evaluation.error"),
      MessageType.ERROR)
      .notify(myProject);
    myProcess.startStepInto();
  }
}
