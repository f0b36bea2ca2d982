/*
 * Collects the calls on the debugger's current line that a smart step into can target, and hands
 * the chosen one to a caller that performs the step. computeSmartStepVariants maps the position to
 * a PSI file. iterateInLine walks the leaf elements of the line, stretched to the end of its
 * enclosing statement, and processElement climbs from each leaf to the enclosing new-expressions,
 * function and method references and field references, adding one variant per call. A visited set
 * shared across the whole line stops an expression from being recorded again when another of its
 * leaves is reached. Callback helpers such as call_user_func are turned into the function, or the
 * class and method, they name.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartStepIntoHandler extends XSmartStepIntoHandler<PhpSmartStepIntoVariant> {
  /**
   * Callback helpers whose first argument names the callee, either as a string, a variable or a
   * two-element array.
   */
  private static final Set<String> CALL_USER_FUNCTION = ContainerUtil.newHashSet("call_user_func", "call_user_func_array",
                                                                                 "forward_static_call", "forward_static_call_array");
  /**
   * Callback helpers whose first argument is the method and whose second is the object or class it
   * is called on.
   */
  private static final Set<String> CALL_USER_METHOD = ContainerUtil.newHashSet("call_user_method", "call_user_method_array");
  private final XDebugSession mySession;
  /**
   * Passed to every caller created in startStepInto.
   */
  private PhpDebugProcess myProcess;

  public PhpSmartStepIntoHandler(PhpDebugProcess process) {
    mySession = process.getSession();
    myProcess = process;
  }

  @Override
  @NotNull
  public List<PhpSmartStepIntoVariant> computeSmartStepVariants(@NotNull XSourcePosition position) {
    Document document = FileDocumentManager.getInstance().getDocument(position.getFile());
    List<PhpSmartStepIntoVariant> variants = Lists.newArrayList();
    Set<PhpExpression> visitedCalls = Sets.newHashSet();
    assert document != null;
    int line = position.getLine();
    int lineEnd = line;
    PsiFile file = PsiDocumentManager.getInstance(mySession.getProject()).getPsiFile(document);
    if (file != null) {
      int newEndOffset = iterateInLine(file, document, line, variants, visitedCalls);
      if (newEndOffset != -1) {
        lineEnd = document.getLineNumber(newEndOffset);
      }
    }
    // Every variant gets the widened end line, so a step started anywhere inside the statement's
    // lines counts as still being at the start position.
    if (lineEnd != line)
      for (PhpSmartStepIntoVariant variant : variants)
        variant.setLineEnd(lineEnd);

    return variants;
  }

  /**
   * @return end offset of processed line (extended to the end of its statement), or -1 if the line is out of the document
   */
  public int iterateInLine(@NotNull final PsiFile file, @NotNull final Document document, int line,
                           @NotNull final List<PhpSmartStepIntoVariant> variants, @NotNull Set<PhpExpression> visited) {
    final int start;
    int endOffset;
    try {
      // Throws IndexOutOfBoundsException for a line outside the document, which the catch turns
      // into -1.
      start = document.getLineStartOffset(line);
      endOffset = document.getLineEndOffset(line);
      PsiElement element = file.findElementAt(start);
      if (element != null) {
        // Skips leading whitespace so the statement lookup starts from the first real token of the
        // line.
        element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, false);
        PsiElement statement = element == null ? null : PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF);
        // Control and group statements are left out because their range covers a whole body, which
        // would pull in calls from many lines below.
        if (statement != null && !(statement instanceof ControlStatement) && !(statement instanceof GroupStatement)) {
          int statementEnd = statement.getTextRange().getEndOffset();
          // The line end is kept when it is already past the statement, so the scan never shrinks
          // below the physical line.
          endOffset = Math.max(statementEnd, endOffset);
        }
      }
    }
    catch (IndexOutOfBoundsException e) {
      return -1;
    }
    int off = start;
    // Steps one leaf at a time by jumping to each leaf's end offset; off++ only moves past gaps
    // where no element is found, so the loop always advances.
    while (off < endOffset) {
      PsiElement element = file.findElementAt(off);
      if (element != null) {
        processElement(element, variants, visited, start, line);
        off = element.getTextRange().getEndOffset();
      }
      else {
        off++;
      }
    }
    return endOffset;
  }

  /**
   * Checks passed element for containing any function (or method) calls. All found calls are added to {@code variants},
   * processed expressions are added to {@code visited} set
   *
   * @param element element to start from
   */
  private static void processElement(@NotNull PsiElement element, @NotNull List<PhpSmartStepIntoVariant> variants,
                                     @NotNull Set<PhpExpression> visited,
                                     int lineOffset, int line) {
    // A constructor call is recorded as "__construct" with the written class name. The recursion
    // into the parent then records enclosing calls after the inner one.
    NewExpression newExpression = (NewExpression)PhpPsiUtil.getParentByCondition(element, NewExpression.INSTANCEOF);
    if (shouldProcess(visited, lineOffset, newExpression)) {
      assert newExpression != null;
      ClassReference reference = newExpression.getClassReference();
      if (reference != null) {
        variants.add(new PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant(line, "__construct", newExpression.getText(), reference.getText(),
                                                                               null));
      }
      processElement(newExpression.getParent(), variants, visited, lineOffset, line);
    }

    // Recursion into the parent happens only for non-callback calls. Each recursion level stops at
    // expressions already in visited or starting before the line.
    FunctionReference function = (FunctionReference)PhpPsiUtil.getParentByCondition(element, false, FunctionReference.INSTANCEOF);
    if (shouldProcess(visited, lineOffset, function)) {
      assert function != null;
      boolean isCallback = tryToProcessAsCallback(function, variants, line);
      if (!isCallback) {
        if (function instanceof MethodReference) {
          processMemberReference(variants, (MethodReference)function, line);
        }
        else {
          String functionName = function.getName();
          if (!StringUtil.isEmpty(functionName)) {
            assert functionName != null;
            variants.add(new PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant(line, functionName, function.getText()));
          }
          else {
            // An empty name means the function is called through a variable, as in $f(). The
            // variable's text is then used as the function name.
            PsiElement variable = getVariable(function);
            if (variable != null) {
              variants.add(new PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant(line, variable.getText(), function.getText()));
            }
          }
        }

        processElement(function.getParent(), variants, visited, lineOffset, line);
      }
    }

    // A field access gives a "__get" variant through processMemberReference and addMemberVariant.
    FieldReference field = (FieldReference)PhpPsiUtil.getParentByCondition(element, false, FieldReference.INSTANCEOF);
    if (shouldProcess(visited, lineOffset, field)) {
      assert field != null;
      processMemberReference(variants, field, line);
    }
  }

  /**
   * @return true if given function is callback, false otherwise
   */
  private static boolean tryToProcessAsCallback(@NotNull FunctionReference function, @NotNull List<PhpSmartStepIntoVariant> variants, int line) {
    // Any non-null result returns true, even when its size is neither 1 nor 2 (e.g. "a->b->c"
    // splits into three) and nothing is added.
    List<String> callbackFunction = getCallbackFunctionName(function);
    if (callbackFunction != null) {
      if (callbackFunction.size() == 1) {
        variants.add(new PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant(line, callbackFunction.get(0), function.getText()));
      }
      else if (callbackFunction.size() == 2) {
        variants.add(new PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant(line, callbackFunction.get(1), function.getText(), callbackFunction.get(0), null));
      }
      return true;
    }
    return false;
  }

  /**
   * This method processes call_user_func, call_user_func_array, forward_static_call, forward_static_call_array,
   * call_user_method and call_user_method_array
   *
   * @param reference - function reference
   * @return list: a single function name for function calls, or class name followed by method name for method calls;
   * null if the callback can't be resolved
   */
  @Nullable
  private static List<String> getCallbackFunctionName(@NotNull FunctionReference reference) {
    String functionName = reference.getName();
    if (CALL_USER_FUNCTION.contains(functionName)) {
      PsiElement[] parameters = reference.getParameters();
      if (parameters.length > 0) {
        PsiElement function = parameters[0];
        if (function instanceof StringLiteralExpression) {
          String name = PhpCodeInsightUtil.toString(function);
          // "A::b" splits into ["A", "b"]. "foo" gives ["foo"] from "::" and so falls through to
          // the "->" split, which also returns ["foo"].
          List<String> split = name == null ? null: StringUtil.split(name, "::");
          return split != null && split.size() > 1 ? split : name == null ? null : StringUtil.split(name, "->");
        }
        else if (function instanceof Variable) {
          return ContainerUtil.newArrayList(function.getText());
        }
        else if (function instanceof ArrayCreationExpression) {
          // The first two array values are taken in order: the class first, then the method. The
          // first child of each is the value expression that getValue reads.
          PsiElement clazz = PhpPsiUtil.getChildOfType(function, PhpElementTypes.ARRAY_VALUE);
          PsiElement method = clazz == null ? null : PhpPsiUtil.getChildOfType(function, PhpElementTypes.ARRAY_VALUE, clazz);
          return extractMethodReferenceByElements(method == null ? null: method.getFirstChild(), clazz == null ? null : clazz.getFirstChild());
        }
      }
    }
    else if (CALL_USER_METHOD.contains(functionName)) {
      PsiElement[] parameters = reference.getParameters();
      // Both the method and the object argument must be present, or the call yields null.
      if (parameters.length > 1) {
        PsiElement methodReferenceElement = parameters[0];
        PsiElement classReferenceElement = parameters[1];
        return extractMethodReferenceByElements(methodReferenceElement, classReferenceElement);
      }
    }

    return null;
  }

  /**
   * @param method method reference
   * @param clazz class reference
   * @return pair is returned where first entry is class reference and second one is method one
   */
  @Nullable
  private static List<String> extractMethodReferenceByElements(@Nullable PsiElement method, @Nullable PsiElement clazz) {
    // Either missing element, or a value getValue can't read, gives null rather than a half-filled
    // pair.
    if (clazz == null) return null;
    if (method == null) return null;
    String classReference = getValue(clazz);
    String methodReference = getValue(method);
    if (classReference == null || methodReference == null) {
      return null;
    }
    else {
      return ContainerUtil.newArrayList(classReference, methodReference);
    }
  }

  /**
   * @return returned value depends on element type:
   * StringLiteralExpression -> value without quotes
   * Variable -> variable name
   * NewExpression -> class reference
   * null -> otherwise
   */
  @Nullable
  private static String getValue(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      return PhpCodeInsightUtil.toString(element);
    }
    else if (element instanceof Variable) {
      return element.getText();
    }
    else if (element instanceof NewExpression) {
      ClassReference reference = ((NewExpression)element).getClassReference();
      return reference == null ? null: reference.getText();
    }
    return null;
  }

  private static boolean shouldProcess(@NotNull Set<PhpExpression> visited, int lineOffset, @Nullable PhpExpression newExpression) {
    // Rejects expressions that start before the line's first offset, so a call opened on an
    // earlier line is not offered. visited.add returns false for an expression already seen, which
    // is what stops duplicates.
    return newExpression != null && newExpression.getTextRange().getStartOffset() >= lineOffset
           && visited.add(newExpression);
  }

  /**
   * Processes field or method reference
   */
  private static void processMemberReference(@NotNull List<PhpSmartStepIntoVariant> variants, @NotNull MemberReference member, int line) {
    PhpExpression expression = member.getClassReference();
    if (expression == null) return;
    // A plain receiver ($obj, A::, $this->field) has its own text used as the class reference,
    // with no preceding calls.
    if (expression instanceof Variable || expression instanceof ClassReference || expression instanceof FieldReference) {
      addMemberVariant(variants, member, null, expression.getText(), line);
    }
    else if (expression instanceof NewExpression) {
      ClassReference classRef = ((NewExpression)expression).getClassReference();
      if (classRef != null) {
        addMemberVariant(variants, member, null, classRef.getText(), line);
      }
    }
    else {
      final List<String> references = new ArrayList<String>();
      final Ref<String> classReference = new Ref<String>();
      // For a chained receiver, the visitor collects the names of the calls before the member,
      // innermost first. For $a->b()->c(), member c has receiver $a->b(): children are visited
      // first, then classReference becomes "$a" and "b" is added, giving class "$a" and references
      // [b].
      expression.accept(new PhpElementVisitor() {
        @Override
        public void visitPhpFunctionCall(FunctionReference reference) {
          // A plain function at the head of a chain, as in foo()->bar(), contributes its name;
          // classReference then stays null.
          references.add(reference.getName());
        }

        @Override
        public void visitPhpMethodReference(MethodReference reference) {
          // Children are visited before this call's own name is added, so the names end up in call
          // order.
          reference.acceptChildren(this);
          PhpExpression expression = reference.getClassReference();
          // Only the innermost receiver sets the class, and only when no call has been recorded
          // before it.
          if (references.isEmpty() && classReference.isNull()) {
            if (expression instanceof Variable) {
              classReference.set(expression.getText());
            }
            else if (expression instanceof NewExpression) {
              ClassReference classRef = ((NewExpression)expression).getClassReference();
              if (classRef != null) {
                classReference.set(classRef.getText());
              }
            }
          }
          String functionName = getFunctionName(reference);
          if (StringUtil.isNotEmpty(functionName)) {
            references.add(functionName);
          }
        }
      });

      addMemberVariant(variants, member, references, classReference.get(), line);
    }
  }

  private static void addMemberVariant(@NotNull List<PhpSmartStepIntoVariant> variants, @NotNull MemberReference member,
                                       @Nullable List<String> references, @Nullable String classReference, int line) {
    // Methods use their name, or the variable they are called through; field accesses map to
    // "__get". An empty name adds no variant.
    String functionName = member instanceof MethodReference ? getFunctionName((FunctionReference)member) : "__get";
    if (StringUtil.isNotEmpty(functionName)) {
      variants.add(new PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant(line, functionName, member.getText(), classReference,
                                                                             references));
    }
  }

  @Nullable
  private static String getFunctionName(@NotNull FunctionReference function) {
    String functionName = function.getName();
    if (StringUtil.isNotEmpty(functionName)) {
      return functionName;
    }

    // Falls back to the element just before the parameter list; a call through variable m gives
    // "$m".
    PhpPsiElement parameters = (PhpPsiElement)PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF);
    PhpPsiElement functionElement = parameters == null ? null : parameters.getPrevPsiSibling();
    if (functionElement instanceof Variable) {
      String variableName = functionElement.getName();
      return StringUtil.isEmpty(variableName) ? null : "$" + variableName;
    }
    return null;
  }

  /**
   * Looks up the variable preceding the parameter list, i.e. the variable the function is called through
   *
   * @param function - function or method reference. It cannot be null.
   * @return variable if found and null otherwise
   */
  @Nullable
  private static PsiElement getVariable(@NotNull FunctionReference function) {
    ParameterList parameterList = (ParameterList)PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF);
    // Searches backwards from the parameter list for a variable sibling; a non-variable match is
    // dropped.
    PsiElement variable = parameterList == null ? null: PhpPsiUtil.findPrevSiblingOfAnyType(parameterList, PhpStubElementTypes.VARIABLE);
    return variable instanceof Variable ? variable : null;
  }

  @Override
  public void startStepInto(PhpSmartStepIntoVariant variant) {
    // A new caller is built for each step, using the debug process and the session's project.
    new PhpSmartStepIntoCaller(myProcess, mySession.getProject()).startStepInto(variant);
  }

  @Override
  public String getPopupTitle(@NotNull XSourcePosition position) {
    return PhpBundle.message("debug.process.smart.step.into.popup");
  }
}
