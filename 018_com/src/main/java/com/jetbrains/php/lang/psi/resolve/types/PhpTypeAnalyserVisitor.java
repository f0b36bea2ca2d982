/*
 * Infers a PHP type for whichever PSI element accepts this visitor and collects the result into
 * the single PhpType held in the type field. Callers construct it with a stack depth, have an
 * element accept it, then read getType(). Each visit method maps one element kind to
 * contributions: fixed PhpType constants for casts and operators, and PSI elements or signature
 * strings for everything else. Several methods branch on PhpProperties.USE_DFA_FOR_TYPE_INFERENCE:
 * when it is set, variables and object-context field references are typed by walking control-flow
 * predecessors with a processor given this visitor's depth; otherwise local resolution and
 * declaration collection are used. Contributions accumulate across visits, except that the ternary
 * visit resets them.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.Lists;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceInObjectContextTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableTypeAnalyzerProcessor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {

  /**
   * Gates the constructor scan in visitPhpField; being a true final constant, that scan runs
   * whenever the field's class has its own constructor.
   */
  public static final boolean INFER_FROM_CONSTRUCTOR = true;
  public static final int MAX_STACK_DEPTH = 20;

  /**
   * Passed to each control-flow processor this visitor creates, so the nested analyses inherit the
   * depth of the analysis that created them.
   */
  private final int myStackDepth;
  /**
   * The accumulator every addType call adds to; it starts empty and is replaced only in
   * visitPhpTernaryExpression.
   */
  @NotNull private PhpType type = new PhpType();

  public PhpTypeAnalyserVisitor(int stackDepth) {
    myStackDepth = stackDepth;
  }

  public int getStackDepth() {
    return myStackDepth;
  }

  public void addType(@Nullable final PsiElement element) {
    type.add(element);
  }

  public void addType(@Nullable final String signature) {
    type.add(signature);
  }

  /**
   * Empty types are skipped here, whereas the element and signature overloads hand their argument
   * to PhpType.add as is.
   */
  public void addType(@NotNull final PhpType phpType) {
    if (!phpType.isEmpty()) {
      type.add(phpType);
    }
  }

  @NotNull
  public PhpType getType() {
    return type;
  }

  /**
   * With data-flow inference on, the locally resolved type is used, falling back to the
   * reference's signature when that type is empty. Otherwise each locally resolved target is
   * added, so a reference resolving to two declarations contributes both, and an empty target set
   * falls back to the signature.
   */
  protected void visitPhpReference(PhpReference ref) {
    if (PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
      PhpType localType = ref.resolveLocalType();
      if (localType.isEmpty()) {
        addType(ref.getSignature());
      }
      else {
        addType(localType);
      }
    }
    else {
      final Set<? extends PhpNamedElement> targets = ref.resolveLocal();
      if (targets.size() == 0) {
        addType(ref.getSignature());
      }
      else {
        for (PhpNamedElement target : targets) {
          addType(target);
        }
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(final UnaryExpression expression) {
    // The operator's token type alone decides the result; operands are looked at only in the final
    // branch.
    IElementType o = expression.getOperation().getNode().getElementType();
    // Each recognised cast maps to exactly one type; a cast token in the set but not matched below
    // adds nothing.
    if (PhpTokenTypes.tsCAST_OPS.contains(o)) {
      if (o == PhpTokenTypes.opINTEGER_CAST) {
        addType(PhpType.INT);
      }
      else if (o == PhpTokenTypes.opFLOAT_CAST) {
        addType(PhpType.FLOAT);
      }
      else if (o == PhpTokenTypes.opBOOLEAN_CAST) {
        addType(PhpType.BOOLEAN);
      }
      else if (o == PhpTokenTypes.opSTRING_CAST) {
        addType(PhpType.STRING);
      }
      else if (o == PhpTokenTypes.opARRAY_CAST) {
        addType(PhpType.ARRAY);
      }
      else if (o == PhpTokenTypes.opOBJECT_CAST) {
        addType(PhpType.OBJECT);
      }
      else if (o == PhpTokenTypes.opUNSET_CAST) {
        addType(PhpType.UNSET);
      }
    }
    else if (o == PhpTokenTypes.opNOT) {
      addType(PhpType.BOOLEAN);
    }
    else {
      // Other unary operators such as negation or increment take the operand's type, so -$x is
      // typed like $x.
      addType(expression.getValue());
    }
  }

  @Override
  public void visitPhpVariable(final Variable variable) {
    if (PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
      visitPhpVariableNew(variable);
    }
    else {
      visitPhpVariableOld(variable);
    }
  }

  private void visitPhpVariableOld(final Variable variable) {
    // Plain uses are resolved as references; declaring occurrences are typed from the construct
    // that declares them.
    if (!variable.isDeclaration()) {
      visitPhpReference(variable);
    }
    else {
      PsiElement parent = variable.getParent();
      // In $a[] = ... or $a['k'] = ... the variable's parent is the array access, so one more step
      // up is needed to reach the assignment.
      if (parent instanceof ArrayAccessExpression) {
        parent = parent.getParent();
      }
      if (parent instanceof AssignmentExpression) {
        // Adds the assignment element itself, and then other declarations of the same name, so a
        // variable assigned in several places gets the union of their types.
        addType(parent);

        Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(variable, false, variable.getName());
        Iterator<? extends PhpNamedElement> it = declarations.iterator();
        // At most eight further declarations are added, which bounds the work for variables
        // assigned many times.
        for (int i = 0; i < 8 && it.hasNext(); i++) {
          addType(it.next());
        }
      }
      else if (parent instanceof ForeachStatement) {
        ForeachStatement foreach = (ForeachStatement)parent;
        PsiElement arr = foreach.getArray();
        if (arr instanceof PhpTypedElement) {
          PhpType collection = ((PhpTypedElement)arr).getType();
          // The key always gets NUMERIC regardless of the iterated type, while the value gets the
          // element type of the iterated expression's type.
          if (variable == foreach.getKey()) {
            addType(PhpType.NUMERIC);
          } else if (variable == foreach.getValue()) {
            addType(collection.elementType());
          }
        }
      }
      else if (parent instanceof Global || parent instanceof ParameterList) {
        addType(variable.getSignature());
      }
      else if (parent instanceof Catch) {
        // A caught variable takes the class named in the catch clause.
        ClassReference classReference = ((Catch)parent).getExceptionType();
        addType(classReference);
      }
      else if (parent instanceof PhpUseList) {
        addType(variable.getSignature());
      }
    }
  }

  private void visitPhpVariableNew(final Variable variable) {
    final CharSequence variableName = variable.getNameCS();

    // Variables without a name add nothing.
    if (StringUtil.isEmpty(variableName)) return;

    // A declared type takes precedence and skips the flow walk entirely.
    final PhpType declaredType = PhpTypeInferenceUtil.getDeclaredType(variable);

    if (declaredType != null) {
      addType(declaredType);
      return;
    }

    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

    // Without an enclosing scope holder there is no control flow to walk, so nothing is added.
    if (scopeHolder == null) return;
    
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();

    final PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessVariableInstruction(controlFlow, variable);

    // If the variable has no access instruction in the flow graph, nothing is added.
    if (instruction != null) {
      final PhpTypeAnalyzerProcessor processor =
        new PhpVariableTypeAnalyzerProcessor(getStackDepth(), variableName, scopeHolder);

      // Walks backward from this access through predecessor instructions, ignoring initial back
      // edges, letting the processor gather the types that reach this point; its collected type is
      // then merged.
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);

      addType(processor.getType());
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    // An assignment is typed by its right-hand value.
    addType(expr.getValue());
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    final PsiElement operation = expression.getOperation();
    // A .= compound assignment is always a string; others such as += fall through to the value's
    // type, so $a += 1 is typed from the literal 1.
    if (operation != null && operation.getNode().getElementType() == PhpTokenTypes.opCONCAT_ASGN) {
      addType(PhpType.STRING);
    } else {
      visitPhpAssignmentExpression(expression);
    }
  }

  @Override
  public void visitPhpMultiassignmentExpression(final MultiassignmentExpression multiassignmentExpression) {
    // A multi-assignment is typed from its value like a plain assignment.
    visitPhpAssignmentExpression(multiassignmentExpression);
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    PsiElement value = constant.getValue();
    // A constant with no value, or whose value text equals its own name ignoring case, adds
    // nothing.
    if (value == null || value.getText().equalsIgnoreCase(constant.getName())) return;
    addType(value);
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    addType(PhpType.ARRAY);
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    // With an index, the element type of the accessed value's type is used; the index-less form
    // $a[] is typed as an array.
    if (PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
      PsiElement index = expression.getIndex();
      if (index != null) {
        PsiElement value = expression.getValue();
        if (value instanceof PhpTypedElement) {
          PhpType arrayType = ((PhpTypedElement)value).getType();
          addType(arrayType.elementType());
        }
      }
      else {
        addType(PhpType.ARRAY);
      }
    }
    else {
      PsiElement index = expression.getIndex();
      if (index != null) {
        PsiElement value = expression.getValue();
        // The old path builds a type from the accessed value and lets applyIndex derive the result
        // from the specific index.
        PhpType arr = new PhpType().add(value);
        addType(arr.applyIndex(index));
      }
      else {
        addType(PhpType.ARRAY);
      }
    }
  }

  /**
   * Expressions without a more specific visit method contribute nothing, leaving the accumulated
   * type unchanged.
   */
  @Override
  public void visitPhpExpression(PhpExpression expression) {
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    // Parentheses are stripped so the inner expression is added.
    addType(ParenthesizedExpression.unparenthesize(expression));
  }

  @Override
  public void visitPhpBinaryExpression(final BinaryExpression expression) {
    PsiElement operation = expression.getOperation();
    // A missing operation yields a null token type, which matches none of the branches and ends in
    // the left-operand case.
    IElementType o = operation != null ? operation.getNode().getElementType() : null;
    if (o == PhpTokenTypes.opCONCAT) {
      addType(PhpType.STRING);
    }
    else if (o == PhpTokenTypes.kwINSTANCEOF || PhpTokenTypes.tsLOGICAL_OPS.contains(o) || PhpTokenTypes.tsCOMPARE_OPS.contains(o)) {
      addType(PhpType.BOOLEAN);
    }
    else if (o == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(o)) {
      addType(PhpType.INT);
    }
    else if (o == PhpTokenTypes.opDIV) {
      addType(PhpType.FLOAT);
    }
    else {
      // Remaining operators such as + - * take the left operand's type, so $i + 1.5 is typed like
      // $i rather than as a float.
      addType(expression.getLeftOperand());
    }
  }

  @Override
  public void visitPhpTernaryExpression(final TernaryExpression expression) {
    // The accumulator is reset first, discarding anything gathered earlier. With three or more
    // children the last two (the branches) are added; with exactly two, only the last.
    PsiElement[] children = expression.getChildren();
    type = new PhpType();
    if (children.length > 2) {
      addType(children[children.length - 2]);
    }
    if (children.length > 1) {
      addType(children[children.length - 1]);
    }
  }

  @Override
  public void visitPhpParameter(final Parameter parameter) {
    PhpType local = parameter.getLocalType();
    Function function = PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF);
    // When the parameter's own type is empty or incomplete and it belongs to a method, a signature
    // for the same-position parameter is added for the superclass and for each interface. For
    // parameter 1 of foo in a class extending \Base, the string "\Base.foo.1" is signed with the
    // CLASS, METHOD and PARAMETER keys in that nesting.
    if ((local.isEmpty() || !local.isComplete()) && function instanceof Method) {
      // also take the type of the same parameter in the parent class and interfaces
      PhpClass aClass = ((Method)function).getContainingClass();
      assert aClass != null;
      final List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
      for (String superFQN : names) {
        // The superclass FQN is null for a class with no parent, so that entry is skipped.
        if (superFQN == null) {
          continue;
        }
        final Parameter[] parameters = function.getParameters();
        for (int i = 0; i < parameters.length; i++) {
          Parameter p = parameters[i];
          // The loop exists only to find the parameter's index, which forms the last part of the
          // signature.
          if (p.equals(parameter)) {
            String sig = PhpTypeSignatureKey.PARAMETER.sign(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(
              superFQN + "." + function.getName() + "." + i)));
            addType(sig);
          }
        }
      }
    }
    // The parameter's own local type is always added, after any inherited signatures.
    addType(local);
  }

  @Override
  public void visitPhpNewExpression(NewExpression value) {
    if (PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
      final ClassReference reference = value.getClassReference();

      if (reference != null) {
        // A new expression without a class reference adds nothing on this path.
        addType(reference.resolveLocalType());
      }
      return;
    }
    ClassReference reference = value.getClassReference();
    if (reference != null) {
      // When local resolution finds classes, each is added; otherwise the type is built from the
      // name as written.
      Set<? extends PhpNamedElement> phpNamedElements = ClassReferenceImpl.resolveLocal(reference);
      if (phpNamedElements.size() > 0) {
        for (PhpNamedElement phpNamedElement : phpNamedElements) {
          addType(phpNamedElement);
        }
      }
      else {
        String name = reference.getName();
        // A plain class name adds its FQN. Dynamic names starting with $, and self and static, add
        // nothing; parent adds the enclosing class's superclass FQN prefixed with "#C".
        if (name != null && name.length() > 0 && name.charAt(0) != '$' && !name.equals("self") && !name.equals("parent") &&
            !name.equals("static")) {
          addType(reference.getFQN());
        }
        else if ("parent".equals(name)) {
          PhpClass phpClass = PhpPsiUtil.getParentByCondition(value, false, PhpClass.INSTANCEOF);
          if (phpClass != null) {
            addType("#C" + phpClass.getSuperFQN());
          }
        }
      }
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    addType(function.getLocalType());
  }

  @Override
  public void visitPhpMethod(Method method) {
    // A constructor is typed as its containing class, so calling __construct yields that class's
    // FQN.
    if ("__construct".equals(method.getName())) {
      PhpClass containingClass = method.getContainingClass();
      if (containingClass != null) addType(containingClass.getFQN());
    }
    else {
      visitPhpFunction(method);
      // without a documented return type, also take the return type of the same method in the parent class and interfaces
      PhpDocComment comment = method.getDocComment();
      // Parent and interface return types are added when there is no doc comment, or when it has
      // no return tag or an empty one.
        PhpDocReturnTag returnTag = comment != null ? comment.getReturnTag() : null;
        // When there is no doc comment, no return tag or a return tag with an empty type, a "#M#C"
        // signature for the same-named method is added for the superclass and each interface,
        // written straight into type.
        if (returnTag == null || returnTag.getType().isEmpty()) {
          PhpClass aClass = method.getContainingClass();
          assert aClass != null;
          List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
          for (String superFQN : names) {
            if (superFQN == null) {
              continue;
            }
            String sig = "#M#C" + superFQN + "." + method.getName();
            type.add(sig);
          }
        }
    }
  }

  @Override
  public void visitPhpField(final Field field) {
    // A field's type combines its default value, its doc comment's var tag and, below, what its
    // class's own constructor assigns to it.
    PsiElement value = field.getDefaultValue();
    addType(value);
    PhpDocComment docComment = field.getDocComment();
    if (docComment != null) {
      PhpDocTag varTag = docComment.getVarTag();
      addType(varTag);
    }
    PhpClass phpClass = field.getContainingClass();
    Method method = phpClass != null ? phpClass.getOwnConstructor() : null;
    if (INFER_FROM_CONSTRUCTOR && method != null) {
      method.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpAssignmentExpression(final AssignmentExpression expr) {
          PsiElement v = expr.getVariable();
          if (v instanceof FieldReference) {
            try {
              CharSequence name = field.getNameCS();
              FieldReference reference = (FieldReference)v;
              PhpExpression classReference = reference.getClassReference();
              // Only assignments whose target is $this->name or self->name with the field's exact
              // name (compared case-sensitively) count; their assignment types are added to the
              // outer visitor's accumulator.
              if (classReference != null &&
                  ("$this".equals(classReference.getText()) || "self".equals(classReference.getText())) &&
                  reference.getNameNode() != null && StringUtil.equals(reference.getNameCS(), name)) {
                addType(expr.getType());
              }
            }
            catch (ProcessCanceledException e) {
              throw e;
            }
            catch (Exception e) {
              throw new RuntimeException("expr = " + expr.getText() + " for " + field.getText(), e);
            }
          }
        }

        @Override
        public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
          // Compound and multi-assignments run the same target check as plain assignments.
          visitPhpAssignmentExpression(expression);
        }

        @Override
        public void visitPhpMultiassignmentExpression(final MultiassignmentExpression multiassignmentExpression) {
          visitPhpAssignmentExpression(multiassignmentExpression);
        }
      });
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference ref) {
    // Class, method, class-constant, constant and function-call references are all typed through
    // visitPhpReference.
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpMethodReference(MethodReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpFieldReference(final FieldReference fieldReference) {
    if (PhpProperties.USE_DFA_FOR_TYPE_INFERENCE) {
      final CharSequence fieldName = fieldReference.getNameCS();

      // Flow analysis applies only to named field references in object context; a declared type
      // again takes precedence over the walk.
      if (!StringUtil.isEmpty(fieldName) && PhpControlFlowUtil.isInObjectContext(fieldReference)) {
        final PhpType declaredType = PhpTypeInferenceUtil.getDeclaredType(fieldReference);

        if (declaredType != null) {
          addType(declaredType);
          return;
        }

        final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(fieldReference);

        // With no scope holder the method returns without falling back to reference resolution.
        if (scopeHolder == null) {
          return;
        }

        final PhpAccessFieldInObjectContextInstruction instruction =
          PhpControlFlowUtil.getAccessFieldInObjectContextInstruction(scopeHolder, fieldReference);

        if (instruction != null) {
          final PhpTypeAnalyzerProcessor processor =
            new PhpFieldReferenceInObjectContextTypeAnalyzer(getStackDepth(), fieldName, fieldReference);

          // Unlike the variable walk, this one ignores all back edges, not just initial ones.
          PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);

          addType(processor.getType());

          return;
        }
      }
    }

    // Reached when data-flow inference is off, the name is empty, the reference is outside object
    // context, or no access instruction exists.
    visitPhpReference(fieldReference);
  }

  @Override
  public void visitPhpConstantReference(ConstantReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference ref) {
    visitPhpReference(ref);
  }
}
