/*
 * Computes the PHP type of a PSI element as a visitor: a caller dispatches the element here, the
 * matching visit method adds types or type signatures through the addType overloads into the
 * shared type field, and getType returns what was gathered. Many visits first try the static
 * helper inferType, which reads a type from the element's syntactic context such as a foreach,
 * catch, global or assignment. They then locate the element's control-flow access instruction and
 * walk its predecessors with a type analyzer processor. Because every visit adds to the same
 * field, visiting several elements with one instance merges their types, except that a ternary
 * visit starts the field afresh.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.Lists;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceByVariableTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceInObjectContextTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableDeclaredTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {

  /**
   * Constant true, checked by visitPhpNewExpression, so inference from the class named in a new
   * expression is always on.
   */
  public static final boolean INFER_FROM_CONSTRUCTOR = true;

  /**
   * Accumulated result shared by all visit methods; visitPhpTernaryExpression replaces it,
   * dropping anything added before, and the binary and field visits test whether it is still empty
   * to decide on fallbacks.
   */
  @NotNull
  private PhpType type = new PhpType();

  public void addType(@Nullable PsiElement element) {this.type.add(element);}

  public void addType(@Nullable String signature) {this.type.add(signature);}

  /**
   * Empty types are skipped, so they never count toward the emptiness checks that later visit
   * steps make on the accumulated type.
   */
  public void addType(@NotNull PhpType phpType) {
    if (!phpType.isEmpty()) {
      this.type.add(phpType);
    }
  }

  /**
   * Adds the context type from inferType and tells the caller whether to stop: true for any found
   * type other than plain array. For $a = 5 it returns true, while $a[] = 1 yields PhpType.ARRAY
   * and returns false, so the caller still runs its control-flow analysis.
   */
  private boolean addTypeFromExpression(@NotNull PhpExpression expression) {
    PhpType declaredType = inferType(expression);
    if (declaredType != null) {
      addType(declaredType);
      return !declaredType.equals(PhpType.ARRAY);
    }
    return false;
  }

  /**
   * Only a variable named this gets a type. That type joins doc-comment variables found by local
   * resolution, the enclosing class (the search stops at a namespace) and every class tested with
   * "$this instanceof X" in nearby conditions; anything else gets PhpType.EMPTY.
   */
  @NotNull
  private static PhpType inferThis(@NotNull PhpPsiElement curAnchor) {
    if (curAnchor instanceof Variable) {
      Variable variable = (Variable) curAnchor;
      if ("this".contentEquals(variable.getNameCS())) {
        final PhpType type = new PhpType();

        final List<? extends PhpNamedElement> dds = variable.resolveLocal()
          .stream()
          .filter(e -> e instanceof PhpDocVariable)
          .collect(Collectors.toList());

        dds.forEach(d -> type.add(d));

        final PhpClass phpClass = PhpPsiUtil.getParentByCondition(variable, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        type.add(phpClass);

        // collects classes from "$this instanceof X" checks in enclosing conditions
        final PhpRecursiveElementVisitor elementVisitor = new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpBinaryExpression(BinaryExpression expression) {
            if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
              PsiElement left = expression.getLeftOperand();
              PsiElement right = expression.getRightOperand();
              if (left instanceof Variable && left.getText().equals("$this") && right instanceof ClassReference) {
                type.add(((ClassReference) right).getFQN());
              }
            }
            super.visitPhpBinaryExpression(expression);
          }
        };

        // Only the nearest ternary inside the same statement is scanned, and only its condition,
        // not its branches.
        TernaryExpression ternary = PhpPsiUtil.getParentByCondition(variable, true, TernaryExpression.INSTANCEOF, Statement.INSTANCEOF);
        if (ternary != null) {
          elementVisitor.apply(ternary.getCondition());
        }

        // Walks outward through at most three enclosing control statements, never past the
        // function boundary; with four nested ifs, the condition of the outermost one is not
        // scanned.
        int i = 0;
        ControlStatement control = PhpPsiUtil.getParentByCondition(variable, true, ControlStatement.INSTANCEOF, Function.INSTANCEOF);
        while (control != null && i < 3) {
          elementVisitor.apply(control.getCondition());
          control = PhpPsiUtil.getParentByCondition(control, true, ControlStatement.INSTANCEOF, Function.INSTANCEOF);
          ++i;
        }

        return type;
      }
    }

    return PhpType.EMPTY;
  }


  /**
   * Returns null when no known context applies, which addTypeFromExpression treats as "keep
   * going"; a non-null result may still be an empty type.
   */
  @Nullable
  private static PhpType inferType(@NotNull PhpPsiElement curAnchor) {

    // foreach (... as $a) : $a -> elementType
    if (curAnchor instanceof Variable) {
      Variable variable = (Variable) curAnchor;
      PsiElement parent = variable.getParent();
      if (parent instanceof ForeachStatement) {
        ForeachStatement foreach = (ForeachStatement) parent;
        PsiElement arr = foreach.getArray();
        if (arr instanceof PhpTypedElement) {
          // For the key variable, each signature of the iterated value is wrapped in an ARRAY_KEY
          // signature, and NUMERIC is added because keys may be integers; a value typed with two
          // signatures yields two key signatures plus NUMERIC.
          if (variable == foreach.getKey()) {
            PhpType type = new PhpType();
            for (String t : ((PhpTypedElement) arr).getType().getTypes()) {
              type.add(PhpTypeSignatureKey.ARRAY_KEY.sign(PhpTypeSignatureKey.CLASS.signIfUnsigned(t)));
            }
            type.add(PhpType.NUMERIC);
            return type;
          } else if (variable == foreach.getValue()) {
            return (((PhpTypedElement) arr).getType()).elementType();
          }
        }
      } else if (parent instanceof Catch) {
        // A caught variable gets the base exception type plus each type listed in the catch
        // clause.
        PhpType phpType = new PhpType().add(PhpType.EXCEPTION);

        ((Catch) parent).getExceptionTypes().forEach(phpType::add);
        return phpType;
      } else if (parent instanceof Global) {
        return new PhpType().add(variable.getSignature());
      }
    }

    // * = $a
    PsiElement parent = curAnchor.getParent();
    // In destructuring such as [$a, $b] = expr, the variable sits in an ARRAY_VALUE inside an
    // ArrayCreationExpression, so the parent moves up two levels to reach the multi-assignment.
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_VALUE)) {
      PsiElement grandParent = parent.getParent();
      if (grandParent instanceof ArrayCreationExpression) {
        parent = grandParent.getParent();
      }
    }
    // The destructured variable gets the element type of the right-hand value, but only when that
    // value is wrapped in an EXPRESSION node.
    if (parent instanceof MultiassignmentExpression) {
      PhpPsiElement valueExpression = ((MultiassignmentExpression) parent).getValue();
      if (PhpPsiUtil.isOfType(valueExpression, PhpElementTypes.EXPRESSION)) {
        PhpPsiElement value = valueExpression.getFirstPsiChild();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement) value).getType().elementType();
        }
      }
    }
    // * = $a.=
    else if (parent instanceof SelfAssignmentExpression) {
      SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression) parent;
      PhpPsiElement variable = selfAssignmentExpression.getVariable();
      // Applies only when the anchor is the assigned variable; .= always gives string, while
      // another compound operator such as += gives the right-hand value's type.
      if (variable == curAnchor) {
        PsiElement operation = selfAssignmentExpression.getOperation();
        if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
          return PhpType.STRING;
        }
        PhpPsiElement value = selfAssignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement) value).getType();
        }
      }
    }
    // * = $a
    else if (parent instanceof AssignmentExpression) {
      AssignmentExpression assignmentExpression = (AssignmentExpression) parent;
      // An anchor on the right-hand side of the assignment falls through and returns null.
      if (assignmentExpression.getVariable() == curAnchor) {
        PhpPsiElement value = assignmentExpression.getValue();
        if (value instanceof PhpTypedElement) {
          return ((PhpTypedElement) value).getType();
        }
      }
    }
    // * = $a[]
    else if (parent instanceof ArrayAccessExpression) {
      ArrayAccessExpression arrayAccessExpression = (ArrayAccessExpression) parent;
      ArrayIndex arrayIndex = arrayAccessExpression.getIndex();
      // An empty index, as in $a[] = x, means the variable is used as an array.
      if (arrayIndex != null && arrayIndex.getFirstPsiChild() == null) {
        return PhpType.ARRAY;
      }
    }

    return null;
  }

  @NotNull
  public PhpType getType() {
    return type;
  }

  /**
   * Prefers the locally resolved type; otherwise the reference's signature is added, split at each
   * '|' so that a two-part signature becomes two separate entries.
   */
  protected void visitPhpReference(PhpReference ref) {
    PhpType localType = ref.resolveLocalType();
    if (!localType.isEmpty()) {
      addType(localType);
    }
    else {
      String signature = ref.getSignature();
      if (signature.indexOf('|') < 0) {
        addType(signature);
      }
      else {
        List<String> split = StringUtil.split(signature, "|");
        for (String s : split) {
          addType(s);
        }
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expression) {

    IElementType operationType = expression.getOperation().getNode().getElementType();
    // Postfix increment or decrement always yields int; an infix-typed unary yields int for + or -
    // and boolean for anything else.
    if (PhpPsiUtil.isOfType(expression, POSTFIX_EXPRESSION)) {
      addType(PhpType.INT);
    }
    else if (PhpPsiUtil.isOfType(expression, INFIX_EXPRESSION)) {
      if (operationType == PhpTokenTypes.opPLUS || operationType == PhpTokenTypes.opMINUS) {
        addType(PhpType.INT);
      }
      else {
        addType(PhpType.BOOLEAN);
      }
    }
    else if (PhpTokenTypes.tsCAST_OPS.contains(operationType)) {
      if (operationType == PhpTokenTypes.opINTEGER_CAST) {
        addType(PhpType.INT);
      }
      else if (operationType == PhpTokenTypes.opFLOAT_CAST) {
        addType(PhpType.FLOAT);
      }
      else if (operationType == PhpTokenTypes.opBOOLEAN_CAST) {
        addType(PhpType.BOOLEAN);
      }
      else if (operationType == PhpTokenTypes.opSTRING_CAST) {
        addType(PhpType.STRING);
      }
      else if (operationType == PhpTokenTypes.opARRAY_CAST) {
        addType(PhpType.ARRAY);
      }
      else if (operationType == PhpTokenTypes.opOBJECT_CAST) {
        addType(PhpType.OBJECT);
      }
      else if (operationType == PhpTokenTypes.opUNSET_CAST) {
        addType(PhpType.UNSET);
      }
    }
    else if (operationType == PhpTokenTypes.opNOT) {
      addType(PhpType.BOOLEAN);
    }
    else {
      // Any other operator passes the operand's own type through.
      addType(expression.getValue());
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {

    // A non-empty doc type ends the visit, so annotated variables are never inferred further.
    final PhpType docType = variable.getDocType();
    addType(docType);
    if (!docType.isEmpty()) {
      return;
    }

    // $this is typed only by inferThis and skips the control-flow steps.
    if (PhpLangUtil.isThisReference(variable)) {
      final PhpType t = inferThis(variable);
      addType(t);
      return;
    }

    String variableName = variable.getName();
    if (!StringUtil.isEmpty(variableName)) {
      // First pass: collects declared types from the flow predecessors of this read; if the result
      // is a primitive that isNotExtendablePrimitiveType reports as final, nothing more is
      // gathered.
      PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
      if (instruction != null) {
        PhpTypeAnalyzerProcessor processor = new PhpVariableDeclaredTypeAnalyzerProcessor(variableName);
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
        PhpType type = processor.getType();
        addType(type);
        if (type.isNotExtendablePrimitiveType()) {
          return;
        }
      }
    }

    CharSequence variableNameCS = variable.getNameCS();

    final PhpType result = new PhpType();

    if (!StringUtil.isEmpty(variableNameCS)) {

      // Second pass: the syntactic context type is tried first, and only when it is missing or
      // plain array does the inferred-type processor walk the flow within the enclosing scope
      // holder.
      boolean finish = addTypeFromExpression(variable);
      if (!finish) {
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        if (scopeHolder != null) {
          PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
          if (instruction != null) {
            PhpTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(variableNameCS, scopeHolder);
            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
            result.add(processor.getType());
          }
        }
      }
    }

    for (String s : result.getTypes()) {
      if (!docType.isEmpty() && (PhpType.isMixedType(s) || PhpType.isArray(s) || PhpType.isObject(s) || PhpType.isUnresolved(s))) {
        continue;
      }
      addType(s);
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    // An assignment's type is that of its right-hand value; the self- and multi-assignment visits
    // reuse this path.
    addType(expr.getValue());
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    PsiElement operation = expression.getOperation();
    // .= always produces string; other compound operators take the assigned value's type.
    if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
      addType(PhpType.STRING);
    }
    else {
      visitPhpAssignmentExpression(expression);
    }
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    visitPhpAssignmentExpression(multiassignmentExpression);
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    // A constant without a value adds nothing.
    PsiElement value = constant.getValue();
    if (value != null) {
      addType(value);
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    addType(PhpType.ARRAY);
  }

  /**
   * For $var[key], key-tracking control-flow analysis is tried first; otherwise the element type
   * of the accessed value is used, and an access with no index marks an array.
   */
  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement reference = expression.getValue();

    if (reference instanceof Variable) {

      CharSequence variableName = ((Variable) reference).getNameCS();

      if (!StringUtil.isEmpty(variableName)) {
        ArrayIndex index = expression.getIndex();
        // we try to analyse if it is possible that $a[1][2] is array
        if (index != null) {
          // When the key is empty, the context and flow steps are skipped and the element-type
          // fallback below applies.
          CharSequence key = PhpCodeInsightUtil.getKey(index);
          if (!StringUtil.isEmpty(key)) {
            boolean finish = addTypeFromExpression(expression);
            if (finish) {
              return;
            }

            // Any non-empty type found for this key along the flow predecessors ends the visit.
            PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, PhpArrayAccessInstruction.class);
            if (instruction != null) {
              PhpTypeAnalyzerProcessor processor = new PhpArrayAccessTypeAnalyzer(variableName, key);
              PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
              PhpType phpType = processor.getType();
              if (!phpType.isEmpty()) {
                addType(phpType);
                return;
              }
            }
          }
        }
      }
    }
    PsiElement index = expression.getIndex();
    // $a = foo(); -> return a[];
    if (index != null) {
      PsiElement value = expression.getValue();
      if (value instanceof PhpTypedElement) {
        PhpType elementType = (((PhpTypedElement) value).getType()).elementType();
        Collection<String> types = elementType.getTypes();
        for (String s : types) {
          // An element typed $this or static is replaced by the member reference's class
          // reference; for $obj->items[0] with items typed static[], the element takes the type of
          // $obj.
          if (("$this".equals(s) || "static".equals(s)) && reference instanceof MemberReference) {
            addType(((MemberReference) reference).getClassReference());
          }
          else {
            addType(s);
          }
        }
      }
    }
    // foo[] -> foo is array
    else {
      // An access without an index, as in foo[], only says that the value is an array.
      addType(PhpType.ARRAY);
    }
  }

  /**
   * Expressions with no more specific visit add nothing here.
   */
  @Override
  public void visitPhpExpression(PhpExpression expression) {

  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    addType(expression.unparenthesize());
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    IElementType operationType = expression.getOperationType();
    // Concatenation yields string, the spaceship operator yields int, other logical and comparison
    // operators yield boolean, and % and bitwise operators yield int.
    if (operationType == PhpTokenTypes.opCONCAT) {
      addType(PhpType.STRING);
    }
    else if (PhpTokenTypes.tsLOGICAL_OPS.contains(operationType) || PhpTokenTypes.tsCOMPARE_OPS.contains(operationType)) {
      if (operationType == PhpTokenTypes.opSPACESHIP) {
        addType(PhpType.INT);
      }
      else {
        addType(PhpType.BOOLEAN);
      }
    }
    else if (operationType == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(operationType)) {
      addType(PhpType.INT);
    }
    else if (PhpTokenTypes.tsCOMPARE_OPS.contains(operationType)) {
      addType(PhpType.BOOLEAN);
    }
    else if (PhpTokenTypes.tsMATH_OPS.contains(operationType)) {
      PsiElement rightOperand = expression.getRightOperand();
      PsiElement leftOperand = expression.getLeftOperand();
      // A math operation yields float alone when either operand is a number literal whose type
      // intersects float, so $x * 1.5 is float and the visit ends.
      if (PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.NUMBER) &&
          PhpType.intersects(PhpType.FLOAT, ((PhpTypedElement) rightOperand).getType()) ||
          PhpPsiUtil.isOfType(leftOperand, PhpElementTypes.NUMBER) &&
          PhpType.intersects(PhpType.FLOAT, ((PhpTypedElement) leftOperand).getType())) {
        addType(PhpType.FLOAT);
        return;
      }
    }
    // Division and multiplication without a float literal may give either int or float, so both
    // are added: $a / $b is int|float.
    if (operationType == PhpTokenTypes.opDIV || operationType == PhpTokenTypes.opMUL) {
      addType(PhpType.INT);
      addType(PhpType.FLOAT);
    }

    // When nothing has been added so far, the operands' own types are used, so $a + $b with no
    // float literal takes the types of $a and $b; this test reads the accumulated field, so it
    // works as a fallback only on an instance that is still empty.
    if (type.isEmpty()) {
      PsiElement leftOperand = expression.getLeftOperand();
      PsiElement rightOperand = expression.getRightOperand();
      addType(leftOperand);
      addType(rightOperand);
    }
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    // The last two children are taken as the result branches: for $c ? $a : $b that gives $a and
    // $b, and with only two children, as in the short $c ?: $b form, both of them are added.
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
  public void visitPhpParameter(Parameter parameter) {
    // A method parameter with no complete local type, in any method except a constructor, also
    // gets a signature that points at the parameter with the same index in the same-named method
    // of the parent class and of each interface.
    PhpType local = parameter.getLocalType();

    Function function = PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF);

    if ((local.isEmpty() || !local.isComplete()) && function instanceof Method) {
      if (((Method) function).getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
        PhpClass aClass = ((Method) function).getContainingClass();
        assert aClass != null;
        List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
        for (String superFQN : names) {
          // Entries without a name are skipped, so a class with no parent class contributes only
          // its interfaces.
          if (superFQN == null) {
            continue;
          }

          Parameter[] parameters = function.getParameters();

          for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];

            if (p.equals(parameter)) {
              // For the third parameter of foo in a class extending \Base, the inner text is
              // "\Base.foo.2", wrapped in CLASS, then METHOD, then PARAMETER signatures.
              String sig = PhpTypeSignatureKey.PARAMETER.sign(
                PhpTypeSignatureKey.METHOD.sign(
                  PhpTypeSignatureKey.CLASS.sign(
                    superFQN + "." + function.getName() + "." + i
                  )
                )
              );

              addType(sig);
            }
          }
        }
      }
    }

    // The local type is added last in every case, so inherited signatures only add to it.
    addType(local);
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    if (INFER_FROM_CONSTRUCTOR) {
      // With no class reference, the expression may declare its class inline, and that class
      // element is added directly.
      ClassReference reference = expression.getClassReference();
      if (reference != null) {
        PhpType type = reference.resolveLocalType();
        addType(type);
      }
      else {
        PhpPsiElement child = expression.getFirstPsiChild();
        if (child instanceof PhpClass) {
          addType(child);
        }
      }
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    addType(function.getLocalType(false));
  }

  @Override
  public void visitPhpMethod(Method method) {
    addType(method.getLocalType(false));
  }

  @Override
  public void visitPhpField(Field field) {

    // A field takes its @var tag first, then its default value only if nothing has been collected
    // yet, and then the type of the assignment that the class records for that field name.
    PhpDocComment docComment = field.getDocComment();
    if (docComment != null) {
      PhpDocTag varTag = docComment.getVarTag();
      addType(varTag);
    }
    if (type.isEmpty()) {
      PsiElement value = field.getDefaultValue();
      addType(value);
    }

    PhpClass phpClass = field.getContainingClass();

    if (phpClass != null) {
      Map<String, AssignmentExpression> accessMap = PhpClassImpl.getAssignmentsPerField(phpClass);
      AssignmentExpression expression = accessMap.get(field.getName());
      if (expression != null) {
        addType(expression.getType());
      }
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    addType(returnType.getType());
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
  public void visitPhpFieldReference(FieldReference fieldReference) {
    final CharSequence fieldName = fieldReference.getNameCS();
    if (!StringUtil.isEmpty(fieldName)) {
      // A definite context type ends the visit, and a field reference with no class part falls
      // back to plain reference resolution.
      boolean finish = addTypeFromExpression(fieldReference);
      if (finish) {
        return;
      }

      PhpExpression reference = fieldReference.getClassReference();

      if (reference == null) {
        visitPhpReference(fieldReference);
        return;
      }

      // For $obj->name the flow is searched for earlier accesses of that field through the same
      // variable; a self-type class reference instead uses object-context field tracking.
      if (reference instanceof Variable) {

        CharSequence variableName = ((Variable) reference).getNameCS();

        if (!StringUtil.isEmpty(variableName)) {
          PhpAccessFieldByVariableInstruction instruction =
            PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);

          if (instruction != null) {
            PhpTypeAnalyzerProcessor processor = new PhpFieldReferenceByVariableTypeAnalyzer(fieldName, variableName);
            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
            PhpType phpType = processor.getType();
            if (!phpType.isEmpty()) {
              addType(phpType);
            }
          }
        }
      }

      else if (reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference) reference)) {
        final PhpAccessFieldInObjectContextInstruction instruction = PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldInObjectContextInstruction.class);

        if (instruction != null) {
          PhpTypeAnalyzerProcessor processor = new PhpFieldReferenceInObjectContextTypeAnalyzer(fieldName);
          PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
          PhpType phpType = processor.getType();
          if (!phpType.isEmpty()) {
            addType(phpType);
          }
        }
      }
    }
    // Reached unless an earlier branch returned, so the reference's resolved type or signature is
    // added on top of any type found through flow.
    visitPhpReference(fieldReference);
  }

  @Override
  public void visitPhpConstantReference(ConstantReference ref) {
    visitPhpReference(ref);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference ref) {
    // Function calls are typed just like the other references, through local resolution or their
    // signature.
    visitPhpReference(ref);
  }
}
