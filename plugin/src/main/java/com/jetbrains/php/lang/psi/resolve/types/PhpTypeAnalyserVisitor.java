package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.Lists;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceByVariableTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceInObjectContextTypeAnalyzer;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {
    public static final boolean INFER_FROM_CONSTRUCTOR = true;
    public static final int MAX_STACK_DEPTH = 200;
    /** How many values of an array literal are looked at for its element types. */
    public static final int MAX_ARRAY_VALUES = 100;
    private final int myStackDepth;
    @NotNull private PhpType type = new PhpType();

    public PhpTypeAnalyserVisitor(int stackDepth) {
        myStackDepth = stackDepth;
    }

    public PhpTypeAnalyserVisitor() {
        this(0);
    }

    /**
     * The type this visitor finds for the element by itself, without the type providers.
     */
    @NotNull
    public PhpType getTypeFromAST(@NotNull PsiElement psi) {
        psi.accept(this);
        return getType();
    }

    /**
     * Whether the analyser wants the type of the element alone and no inference through the elements
     * it refers to; overridden by analysers that stop at once.
     */
    public boolean shouldStop() {
        return false;
    }

    /**
     * The type providers asked for the element besides this visitor.
     */
    @NotNull
    public List<PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
        return PhpTypeProvider4.EP_NAME.getExtensionList();
    }

    /**
     * Whether mixed is dropped from what the type providers add.
     */
    public boolean filterOutMixed() {
        return false;
    }

    /**
     * The type a variable has at the instruction, from the assignments that reach it.
     */
    @NotNull
    public PhpType inferVariableType(Variable variable, CharSequence variableName, PhpInstruction instruction, PhpScopeHolder scopeHolder) {
        return PhpVariableInferredTypeAnalyzerProcessor.inferTypeDfaBasedTypeStateAware(variable, variableName, scopeHolder,
                                                                                     (PhpAccessVariableInstruction)instruction);
    }

    /**
     * In this example
     * <pre>
     * {@code
     *
     * $a = <T1>
     * while(true) {
     *   $a = <T2>
     * }
     * <T3>
     * }
     * </pre>
     * if we analyze the type of <T3> we will end up with infinite recursion. The stack depth value will help us to
     * stop at some threshold.
     *
     * @return Type analysis stack depth
     */
    public int getStackDepth() {
        return myStackDepth;
    }

    /**
     * The processor that gathers the type of the element value[key] of an array held in a variable from the writes
     * before it (with a null key, of any element); null where the array value is no variable.
     */
    public static @Nullable PhpTypeAnalyzerProcessor createProcessor(@NotNull PsiElement value, @Nullable PsiElement key) {
        if (!(value instanceof Variable) || StringUtil.isEmpty(((Variable) value).getNameCS())) {
            return null;
        }
        final CharSequence variableName = ((Variable) value).getNameCS();
        return new PhpArrayAccessTypeAnalyzer(key) {
            @Override
            protected boolean isSameValue(PhpArrayAccessInstruction instruction) {
                return PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName());
            }

            @Override
            protected @NotNull PhpArrayAccessTypeDFAnalyzer createAnalyzer(@Nullable PsiElement analyzedKey) {
                return new PhpArrayAccessTypeDFAnalyzer(variableName, StringUtil.notNullize(getKey(analyzedKey)));
            }
        };
    }

    /**
     * Adds the type of what is assigned to the field reference ($this->foo = $data gives the type of $data); nothing
     * where the reference is not the assigned side of an assignment.
     */
    public void addTypeFromExpression(@NotNull FieldReference ref) {
        if (ref.getParent() instanceof AssignmentExpression assignment && assignment.getVariable() == ref) {
            addType(assignment.getValue());
        }
    }

    public void addType(@Nullable PsiElement element) {
        type.add(element);
    }

    public void addType(@Nullable String signature) {
        type.add(signature);
    }

    public void addType(@NotNull PhpType phpType) {
        if (!phpType.isEmpty()) type.add(phpType);
    }

    @NotNull
    public PhpType getType() {
        return type;
    }

    /**
     * Prefers the locally resolved type. Only when that is empty does it fall back to the
     * reference's signature, which is resolved later.
     */
    public void visitPhpReference(PhpReference ref) {
        PhpType localType = ref.resolveLocalType();
        if (!localType.isEmpty()) {
            addType(localType);
        } else {
            // Avoid double rendering.
            if (getType().isEmpty()) {
                String signature = ref.getSignature();

                // A signature holding no '|' is added whole. Otherwise each part is added on its
                // own. For example "#C\A|#C\B" becomes the two signatures "#C\A" and "#C\B".
                if (signature.indexOf('|') < 0) {
                    addType(signature);
                } else {
                    List<String> split = StringUtil.split(signature, "|");

                    for (String s : split)
                        addType(s);
                }
            }
        }
    }

    /**
     * A PHPDoc type is the type its text names: primitives, classes, arrays of them, shapes and the like.
     */
    @Override
    public void visitPhpDocType(PhpDocType phpDocType) {
        addType(PhpDocTypeImpl.getLocalType(phpDocType));
    }

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expression) {
        IElementType o = expression.getOperation().getNode().getElementType();

        if (PhpTokenTypes.tsCAST_OPS.contains(o)) {
            if (o == PhpTokenTypes.opINTEGER_CAST) {
                addType(PhpType.INT);
            } else if (o == PhpTokenTypes.opFLOAT_CAST) {
                addType(PhpType.FLOAT);
            } else if (o == PhpTokenTypes.opBOOLEAN_CAST) {
                addType(PhpType.BOOLEAN);
            } else if (o == PhpTokenTypes.opSTRING_CAST) {
                addType(PhpType.STRING);
            } else if (o == PhpTokenTypes.opARRAY_CAST) {
                addType(PhpType.ARRAY);
            } else if (o == PhpTokenTypes.opOBJECT_CAST) {
                addType(PhpType.OBJECT);
            } else if (o == PhpTokenTypes.opUNSET_CAST) {
                addType(PhpType.UNSET);
            }
        } else if (o == PhpTokenTypes.opNOT) {
            addType(PhpType.BOOLEAN);
        } else {
            addType(expression.getValue());
        }
    }

    @Override
    public void visitPhpVariable(Variable variable) {
        CharSequence variableName = variable.getNameCS();
        if (StringUtil.isEmpty(variableName)) {
            return;
        }
        // An inline @var type wins over everything below.
        final PhpType docType = variable.getDocType();
        addType(docType);
        if (!docType.isEmpty()) {
            return;
        }
        // A type inferred up front by PhpTypeInferenceUtil wins, and flow analysis is skipped.
        // Variables with no name are ignored.
        PhpType declaredType = PhpTypeInferenceUtil.inferType(variable);
        if (declaredType != null) {
            addType(declaredType);
            return;
        }
        // TODO Special case for "$this" -- use class-level instructions
        // TODO Add support for param refs

        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        if (scopeHolder == null) {
            return;
        }
        PhpControlFlow controlFlow = scopeHolder.getControlFlow();
        PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessVariableInstruction(controlFlow, variable);
        if (instruction != null) {
            // The control flow is walked backwards from this access to the assignments that reach
            // it. The stack depth is passed on so that nested analysis can stop at
            // MAX_STACK_DEPTH.
            // Loop assignments reaching the variable count, and the conditions passed on the way
            // narrow it (a failed '=== null' leaves no null).
            addType(inferVariableType(variable, variableName, instruction, scopeHolder));
        }
    }

    @Override
    public void visitPhpAssignmentExpression(AssignmentExpression expr) {
        addType(expr.getValue());
    }

    @Override
    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        // ".=" always produces a string. Every other compound assignment takes the type of the
        // assigned value.
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
            addType(PhpType.STRING);
        } else {
            visitPhpAssignmentExpression(expression);
        }
    }

    @Override
    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
        // visitArrayAcceptedExpression
        visitPhpAssignmentExpression(multiassignmentExpression);
    }

    @Override
    public void visitPhpConstant(Constant constant) {
        PsiElement value = constant.getValue();
        if (value != null) {
            // Constant declaration || Constant reference
            if (!value.getText().equalsIgnoreCase(constant.getName())) {
                addType(value);
            }
        }
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        addType(PhpType.ARRAY);
    }

    @Override
    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        PsiElement reference = expression.getValue();
        if (reference instanceof Variable) {
            CharSequence variableName = ((Variable) reference).getNameCS();
            if (!StringUtil.isEmpty(variableName)) {
                ArrayIndex index = expression.getIndex();
                if (index != null) {
                    CharSequence key = PhpCodeInsightUtil.getKey(index);
                    if (!StringUtil.isEmpty(key)) {
                        // The flow analysis below runs only for a variable indexed by a non-empty
                        // key, such as $a['k']. Any other shape falls through to the element-type
                        // branch further down.
                        PhpType declaredType = PhpTypeInferenceUtil.inferType(expression);
                        if (declaredType != null) {
                            addType(declaredType);
                            return;
                        }

                        PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, PhpArrayAccessInstruction.class);
                        if (instruction != null) {
                            PhpTypeAnalyzerProcessor processor = createProcessor(reference, index.getValue());
                            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
                            PhpType phpType = processor.getType();
                            // An empty result from flow analysis is not final. It falls through to
                            // the element type of the array's own type.
                            if (!phpType.isEmpty()) {
                                addType(phpType);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // $functionCall()[0]
        PsiElement index = expression.getIndex();
        if (index != null) {
            final PsiElement value = expression.getValue();
            if (value instanceof PhpTypedElement) {
                final PhpType arrayType = ((PhpTypedElement) value).getType();
                addType(arrayType.elementType());
            }
        } else {
            addType(PhpType.ARRAY);
        }
    }

    @Override
    public void visitPhpExpression(PhpExpression expression) {

    }

    @Override
    public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
        addType(expression.unparenthesize());
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
        IElementType o = expression.getOperationType();

        if (o == PhpTokenTypes.opCONCAT) {
            addType(PhpType.STRING);
        }
        // TODO: check operands resolved type without scope analyze
        else if (o == PhpTokenTypes.opCOALESCE) {
            // TODO: check primitive and array types
            addType(expression.getRightOperand());
            // the left operand's value is taken only when it is not null; of an unknown type, it may be any value
            if (expression.getLeftOperand() instanceof PhpTypedElement left) addType(left.getType().isEmpty() ? PhpType.MIXED : left.getType().filterNull());
        } else if (o == PhpTokenTypes.opSPACESHIP) {
            // the three-way comparison gives -1, 0 or 1
            addType(PhpType.INT);
        } else if (o == PhpTokenTypes.kwINSTANCEOF || PhpTokenTypes.tsLOGICAL_OPS.contains(o) || PhpTokenTypes.tsCOMPARE_OPS.contains(o)) {
            addType(PhpType.BOOLEAN);
        } else if ((o == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(o))) {
            addType(PhpType.INT);
        } else if (o == PhpTokenTypes.opDIV) {
            addType(PhpType.FLOAT);
        } else {
            // FIXME: More likely it is wrong for PlusExpression and MinusExpression if they are applied to dates, etc. Could be checked using declared/inferred types for the left operand
            addType(expression.getLeftOperand());
        }
    }

    @Override
    public void visitPhpTernaryExpression(TernaryExpression expression) {
        PsiElement[] children = expression.getChildren();
        // Clears any type added before this visit, so a ternary yields only the union of its two
        // branch types.
        type = new PhpType();
        // A ternary's last two children are its two result branches. With three children
        // (condition, true branch, false branch) that is children[1] and children[2]. With two
        // children (the short "?:" form) they are the condition, which is also the true branch, and
        // the false branch. A branch of unknown type (an untyped parameter) may be any value.
        for (int i = children.length - 2; i >= 0 && i < children.length; i++) {
            if (children[i] instanceof PhpTypedElement branch) addType(branch.getType().isEmpty() ? PhpType.MIXED : branch.getType());
        }
    }

    @Override
    public void visitPhpParameter(Parameter parameter) {
        PhpType local = parameter.getLocalType();

        Function function = (Function) PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF);
        // Infere from abstract ?
        if (local.isEmpty() || !local.isComplete()) {
            if (function instanceof Method) {
                PhpClass containingClass = ((Method) function).getContainingClass();
                // Parameter is not local
                assert containingClass != null;
                List<String> names = Lists.asList(containingClass.getSuperFQN(), containingClass.getInterfaceNames());

                for (String superFQN : names) {
                    // The super class name is null when the class extends nothing. It is skipped,
                    // but the interface names are still tried.
                    if (superFQN == null) continue;

                    Parameter[] parameters = function.getParameters();

                    for (int i = 0; i < parameters.length; i++) {
                        Parameter p = parameters[i];

                        if (p.equals(parameter)) {
                            // The signature key encodes "<super>.<method>.<index>". For the second
                            // parameter of foo in class \P, it wraps "\P.foo.1" in the class,
                            // method and parameter keys, in that order.
                            String sig = PhpTypeSignatureKey.PARAMETER.sign(
                                PhpTypeSignatureKey.METHOD.sign(
                                    PhpTypeSignatureKey.CLASS.sign(
                                        superFQN + "." + function.getName() + "." + i)));

                            addType(sig);
                        }
                    }
                }
            }
        }
        // The local type is added last, even when it is empty or incomplete. addType ignores an
        // empty type.
        addType(local);
    }

    @Override
    public void visitPhpNewExpression(NewExpression value) {
        ClassReference reference = value.getClassReference();
        if (reference != null) {
            addType(reference.resolveLocalType());
        }
        else if (value.getFirstPsiChild() instanceof PhpClass anonymous) {
            addType(anonymous);
        }
    }

    @Override
    public void visitPhpFunction(Function function) {
        addType(function.getLocalType(false));
    }

    @Override
    public void visitPhpMethod(Method method) {
        // The method's own type: its class for a constructor, else the declared or inferred type, and without either the
        // same method's type in the super class and interfaces.
        addType(method.getLocalType(false));
    }

    @Override
    public void visitPhpReturnType(PhpReturnType returnType) {
        addType(returnType.getType());
    }

    @Override
    public void visitPhpField(Field field) {
        PhpDocComment docComment = field.getDocComment();
        if (docComment != null) {
            PhpDocTag varTag = docComment.getVarTag();
            addType(varTag);
        }

        // The default value is used only when no @var tag gave a type.
        if (type.isEmpty()) {
            PsiElement value = field.getDefaultValue();
            addType(value);
        }
        // a typed property holds values of its declared type
        addType(field.getDeclaredType());

        // Assignments made in the class's own constructor are also added, on top of the doc or
        // default type.
        if (INFER_FROM_CONSTRUCTOR) {
            PhpClass phpClass = field.getContainingClass();
            if (phpClass != null) {
                // The constructor scan is cached on the class. The cache entry depends on the
                // constructor, so editing it triggers a rescan.
                Map<CharSequence, PhpExpression> accessMap = CachedValuesManager.getCachedValue(phpClass, new ConstructorAssignmentsCachedValueProvider(phpClass, field));
                if (accessMap != null) {
                    PhpExpression expression = accessMap.get(field.getNameCS());
                    if (expression != null) {
                        addType(expression.getType());
                    }
                }
            }
        }
    }

    @Override
    public void visitPhpEnumCase(PhpEnumCase enumCase) {
        // a case is an instance of its enum
        PhpClass enumClass = enumCase.getContainingClass();
        if (enumClass != null) addType(enumClass.getFQN());
    }

    @Override
    public void visitPhpClassReference(ClassReference ref) {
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
    public void visitPhpFieldReference(FieldReference fieldReference) {
        CharSequence fieldName = fieldReference.getNameCS();
        if (!StringUtil.isEmpty(fieldName)) {
            PhpType declaredType = PhpTypeInferenceUtil.inferType(fieldReference);
            if (declaredType != null) {
                addType(declaredType);
                return;
            }
            PhpExpression reference = fieldReference.getClassReference();
            if (reference != null) {
                if (reference instanceof Variable) {
                    CharSequence variableName = ((Variable) reference).getNameCS();
                    if (!StringUtil.isEmpty(variableName)) {
                        PhpAccessFieldByVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
                        if (instruction != null) {
                            PhpTypeAnalyzerProcessor processor = new PhpFieldReferenceByVariableTypeAnalyzer(getStackDepth(), fieldName, variableName);
                            PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
                            PhpType phpType = processor.getType();
                            if (!phpType.isEmpty()) {
                                addType(phpType);
                            }
                        }
                    }
                } else if (reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference) reference)) {
                    PhpAccessFieldInObjectContextInstruction instruction = PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldInObjectContextInstruction.class);
                    if (instruction != null) {
                        PhpTypeAnalyzerProcessor processor = new PhpFieldReferenceInObjectContextTypeAnalyzer(getStackDepth(), fieldName);
                        PhpControlFlowUtil.processPredecessorsIgnoreBackEdges(instruction, false, processor);
                        PhpType phpType = processor.getType();
                        if (!phpType.isEmpty()) {
                            addType(phpType);
                        }
                    }
                }
            }
        }

        // The reference's own local type or signature is always considered too. visitPhpReference
        // adds a signature only if nothing was collected above.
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

    /**
     * Maps each field name to the last assignment to $this->name or self::name found in the
     * class's own constructor. Inherited constructors are not looked at.
     */
    private static class ConstructorAssignmentsCachedValueProvider implements CachedValueProvider<Map<CharSequence, PhpExpression>> {
        private final Field myField;
        private final PhpClass myPhpClass;

        public ConstructorAssignmentsCachedValueProvider(PhpClass phpClass, Field field) {
            myPhpClass = phpClass;
            myField = field;
        }

        @Nullable
        @Override
        public Result<Map<CharSequence, PhpExpression>> compute() {
            Method myMethod = myPhpClass.getOwnConstructor();
            final Map<CharSequence, PhpExpression> accessMap = new HashMap<CharSequence, PhpExpression>();

            if (myMethod != null) {
                myMethod.accept(new PhpRecursiveElementVisitor() {
                    @Override
                    public void visitPhpAssignmentExpression(AssignmentExpression expr) {
                        PsiElement v = expr.getVariable();
                        if (v instanceof FieldReference) {
                            try {
                                FieldReference reference = (FieldReference) v;
                                PhpExpression classReference = reference.getClassReference();
                                // The receiver is matched by its text, so only the literal "$this"
                                // or "self" counts.
                                if (classReference != null && ("$this".equals(classReference.getText()) || "self".equals(classReference.getText()))) {
                                    if (reference.getNameNode() != null) {
                                        // A later assignment to the same field overwrites an
                                        // earlier one, so the map keeps the last one in tree
                                        // order.
                                        accessMap.put(reference.getNameCS(), expr);
                                    }
                                }
                            } catch (ProcessCanceledException e) {
                                throw e;
                            } catch (Exception e) {
                                // Any other failure is rethrown with the expression and field text
                                // attached, so the failing source can be identified.
                                throw new RuntimeException("expr = " + expr.getText() + " for " + myField.getText(), e);
                            }
                        }
                    }

                    @Override
                    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                        visitPhpAssignmentExpression(expression);
                    }

                    @Override
                    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
                        // visitArrayAcceptedExpression
                        visitPhpAssignmentExpression(multiassignmentExpression);
                    }
                });

                return new Result<Map<CharSequence, PhpExpression>>(accessMap, myMethod);
            }
            // With no own constructor nothing is cached, and the caller receives null instead of a
            // map.
            return null;
        }
    }

  /**
   * True when the class's own constructor assigns $this->field on every path through it, so the field's default value is
   * always overwritten. A static field, or a class without its own constructor or without such an assignment, gives false.
   */
  public static boolean fieldAssignmentAlwaysReachable(@NotNull Field field) {
    PhpClass phpClass = field.getContainingClass();
    Method constructor = phpClass != null ? phpClass.getOwnConstructor() : null;
    if (constructor == null || field.getModifier().isStatic()) return false;
    Map<CharSequence, PhpExpression> assignments =
      CachedValuesManager.getCachedValue(phpClass, new ConstructorAssignmentsCachedValueProvider(phpClass, field));
    PhpExpression assignment = assignments != null ? assignments.get(field.getNameCS()) : null;
    PsiElement variable = assignment instanceof AssignmentExpression ? ((AssignmentExpression)assignment).getVariable() : null;
    PhpExpression thisReference = variable instanceof FieldReference ? ((FieldReference)variable).getClassReference() : null;
    if (thisReference == null) return false;
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    PhpUndefinedFieldInspection.processReachability(thisReference, field.getName(), constructor.getControlFlow().getExitPoint(),
                                                    canBeDefined, canBeUndefined, null);
    return canBeDefined.get() && !canBeUndefined.get();
  }

  /** Whether the type holds an integer range such as "int<0, max>". */
  public static boolean isParametrisedInt(@NotNull PhpType type) {
    for (String t : type.getTypes()) {
      if (PhpType.hasParameterizedPart(t) && StringUtil.trimStart(PhpType.removeParametrisedType(t), "\\").equalsIgnoreCase("int")) return true;
    }
    return false;
  }

  /** A call to a void function evaluates to null: the void part of the type becomes null. */
  public static @NotNull PhpType replaceVoidWithNull(@NotNull PhpType type) {
    if (!type.getTypes().contains(PhpType._VOID)) return type;
    PhpType result = new PhpType();
    for (String t : type.getTypes()) {
      result.add(PhpType._VOID.equals(t) ? PhpType._NULL : t);
    }
    return result;
  }
}
