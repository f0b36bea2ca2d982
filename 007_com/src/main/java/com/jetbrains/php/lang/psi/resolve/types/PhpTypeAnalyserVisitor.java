/*
 * Works out the PHP type of whichever element accepts this visitor by adding to one mutable
 * PhpType that every visit method shares. Casts and most operators add fixed types. Variables,
 * keyed array reads and field reads first ask PhpTypeInferenceUtil, then walk control-flow
 * predecessors with an analyzer processor that is given the same stack depth. References fall back
 * to their signature strings. Parameters and methods add signatures that point at the same member
 * in the superclass and each interface. PhpTypeInfo creates one visitor per element, calls accept
 * once, then reads getType.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.Lists;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceByVariableTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpFieldReferenceInObjectContextTypeAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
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
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {
    public static final boolean INFER_FROM_CONSTRUCTOR = true;
    public static final int MAX_STACK_DEPTH = 200;

    /**
     * Never checked here; it is only passed unchanged to each analyzer processor this visitor
     * creates.
     */
    private final int myStackDepth;

    /**
     * The shared accumulator that every visit method adds to; only the ternary visit replaces it
     * with a new instance.
     */
    @NotNull
    private PhpType type = new PhpType();

    public PhpTypeAnalyserVisitor(int stackDepth) {
        myStackDepth = stackDepth;
    }

    public int getStackDepth() {
        return myStackDepth;
    }

    public void addType(@Nullable PsiElement element) {
        type.add(element);
    }

    public void addType(@Nullable final String signature) {
        type.add(signature);
    }

    /**
     * An empty type is skipped, so adding one never changes the result.
     */
    public void addType(@NotNull final PhpType phpType) {
        if (!phpType.isEmpty()) {
            type.add(phpType);
        }
    }

    /**
     * Adds the inferred type if there is one and returns true only when that type is not exactly
     * ARRAY. Callers return on true; a bare ARRAY is still added but returns false, so the caller
     * goes on to the control-flow search for something more specific.
     */
    private boolean addTypeFromExpression(@NotNull PhpExpression expression) {
        PhpType declaredType = PhpTypeInferenceUtil.inferType(expression);
        if (declaredType != null) {
            addType(declaredType);
            return !declaredType.equals(PhpType.ARRAY);
        }
        return false;
    }

    @NotNull
    public PhpType getType() {
        // Returns the live accumulator, so a later visit on the same instance changes an object
        // already handed out, unless the ternary visit has replaced it.
        return type;
    }

    /**
     * Prefers the reference's locally resolved type. The signature is used only when that is empty
     * and nothing has been added yet, so a field reference that already got types from control
     * flow skips it. A signature such as A|B is split and A and B are added separately.
     */
    protected void visitPhpReference(PhpReference ref) {
        PhpType localType = ref.resolveLocalType();
        if (!localType.isEmpty()) {
            addType(localType);
        } else if (getType().isEmpty()) {
            String signature = ref.getSignature();

            if (signature.indexOf('|') < 0) {
                addType(signature);
            } else {
                List<String> split = StringUtil.split(signature, "|");
                for (String s : split) {
                    addType(s);
                }
            }
        }
    }

    @Override
    public void visitPhpUnaryExpression(UnaryExpression expression) {
        IElementType o = expression.getOperation().getNode().getElementType();
        // Each cast maps to a fixed type; a cast token in tsCAST_OPS that matches none of these
        // branches adds nothing.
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
            // Any other unary operator takes the type of its operand.
            addType(expression.getValue());
        }
    }

    @Override
    public void visitPhpVariable(Variable variable) {
        CharSequence variableName = variable.getNameCS();
        // A variable with no name yields no type at all.
        if (StringUtil.isEmpty(variableName)) {
            return;
        }

        boolean finish = addTypeFromExpression(variable);
        if (finish) {
            return;
        }

        // Without a scope holder there is no control flow to search, so only what inferType gave
        // remains.
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
        if (scopeHolder == null) {
            return;
        }

        PhpControlFlow controlFlow = scopeHolder.getControlFlow();
        // Finds this variable's read in the control flow and hands each preceding instruction to a
        // processor keyed by the variable name. Initial back edges are ignored, and the
        // processor's collected type is added.
        PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessVariableInstruction(controlFlow, variable);
        if (instruction != null) {
            PhpTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(getStackDepth(), variableName, scopeHolder);
            PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, processor);
            addType(processor.getType());
        }
    }

    @Override
    public void visitPhpAssignmentExpression(AssignmentExpression expr) {
        // The type of an assignment is the type of the value being assigned.
        addType(expr.getValue());
    }

    @Override
    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        // The .= assignment always yields a string. Other compound assignments are treated as
        // plain assignments and take the type of their value.
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
            addType(PhpType.STRING);
        } else {
            visitPhpAssignmentExpression(expression);
        }
    }

    @Override
    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
        // A list assignment takes its type from the assigned value, the same as a plain
        // assignment.
        visitPhpAssignmentExpression(multiassignmentExpression);
    }

    @Override
    public void visitPhpConstant(Constant constant) {
        PsiElement value = constant.getValue();
        if (value == null) {
            return;
        }
        // A constant whose value text equals its own name, ignoring case, adds nothing, so it
        // never takes its type from itself.
        if (value.getText().equalsIgnoreCase(constant.getName())) {
            return;
        }
        addType(value);
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        addType(PhpType.ARRAY);
    }

    @Override
    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // A read such as $a['k'] on a named variable with a non-empty constant key is tried first:
        // inferType, then a backward control-flow walk keyed by variable name and key. A non-empty
        // result from either step ends the method.
        PsiElement reference = expression.getValue();
        if (reference instanceof Variable) {
            CharSequence variableName = ((Variable) reference).getNameCS();
            if (!StringUtil.isEmpty(variableName)) {
                ArrayIndex index = expression.getIndex();
                if (index != null) {
                    CharSequence key = PhpCodeInsightUtil.getKey(index);
                    if (!StringUtil.isEmpty(key)) {
                        boolean finish = addTypeFromExpression(expression);
                        if (finish) {
                            return;
                        }

                        PhpArrayAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, PhpArrayAccessInstruction.class);
                        if (instruction != null) {
                            PhpTypeAnalyzerProcessor processor = new PhpArrayAccessTypeAnalyzer(getStackDepth(), variableName, key);
                            // Unlike the variable case, all back edges are ignored here, not just
                            // initial ones.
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

        // Reached when the container is not a named variable, the key is not constant, or the
        // earlier steps found nothing. The result is then the element type of the container's
        // type.
        PsiElement index = expression.getIndex();
        if (index != null) {
            PsiElement value = expression.getValue();
            if (value instanceof PhpTypedElement) {
                PhpType elementType = ((PhpTypedElement) value).getType().elementType();
                Collection<String> types = elementType.getTypes();


                for (String s : types) {
                    // When the container is a member reference, the $this and static element types
                    // are replaced by the member reference's class reference element. Every other
                    // element type is added as it is.
                    if ((!"$this".equals(s) && !"static".equals(s)) || !(reference instanceof MemberReference)) {
                        addType(s);
                    } else {
                        addType(((MemberReference)reference).getClassReference());
                    }
                }
            }
        } else {
            // With no index element the expression's type is ARRAY.
            addType(PhpType.ARRAY);
        }
    }

    @Override
    public void visitPhpExpression(PhpExpression expression) {
    }

    @Override
    public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
        // A parenthesized expression has the type of the expression inside it.
        addType(expression.unparenthesize());
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Concatenation yields string. Coalesce adds both operands, right then left. instanceof,
        // logical and comparison operators yield boolean; % and bitwise operators yield int; /
        // yields float. Any other operator takes only the left operand's type, so $i + 1.5 gets
        // the type of $i.
        IElementType o = expression.getOperationType();
        if (o == PhpTokenTypes.opCONCAT) {
            addType(PhpType.STRING);
        } else if (o == PhpTokenTypes.opCOALESCE) {
            addType(expression.getRightOperand());
            addType(expression.getLeftOperand());
        } else if (o == PhpTokenTypes.kwINSTANCEOF || PhpTokenTypes.tsLOGICAL_OPS.contains(o) || PhpTokenTypes.tsCOMPARE_OPS.contains(o)) {
            addType(PhpType.BOOLEAN);
        } else if (o == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(o)) {
            addType(PhpType.INT);
        } else if (o == PhpTokenTypes.opDIV) {
            addType(PhpType.FLOAT);
        }
        else {
            addType(expression.getLeftOperand());
        }
    }

    @Override
    public void visitPhpTernaryExpression(TernaryExpression expression) {
        PsiElement[] children = expression.getChildren();
        // Anything accumulated so far is discarded. Only the last two children, the two result
        // branches, make up the type; with exactly two children both are added, and with fewer the
        // type stays empty.
        type = new PhpType();
        if (children.length > 1) {
            addType(children[children.length - 2]);
        }
        if (children.length > 1) {
            addType(children[children.length - 1]);
        }
    }

    @Override
    public void visitPhpParameter(final Parameter parameter) {
        // If the parameter's own type is empty or incomplete and it belongs to a method, the
        // parameter at the same position in the superclass and in each interface is referenced by
        // signature. For parameter 1 of foo in a class extending \Base, the string \Base.foo.1 is
        // signed with the CLASS, METHOD and PARAMETER keys in turn. The local type is always added
        // last.
        final PhpType local = parameter.getLocalType();
        Function function = PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF);
        if ((local.isEmpty() || !local.isComplete()) && function instanceof Method) {
            PhpClass aClass = ((Method) function).getContainingClass();
            // A method is expected to have a containing class. The superclass name may be null and
            // is then skipped.
            assert aClass != null;
            List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
            for (String superFQN : names) {
                if (superFQN == null) {
                    continue;
                }
                Parameter[] parameters = function.getParameters();
                // The index i of this parameter in the method's list becomes the position in the
                // signature.
                for (int i = 0; i < parameters.length; i++) {
                    Parameter candidate = parameters[i];
                    if (candidate.equals(parameter)) {
                        String sig = PhpTypeSignatureKey.PARAMETER.sign(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(superFQN + "." + function.getName() + "." + i)));
                        addType(sig);
                    }
                }
            }
        }
        addType(local);
    }

    @Override
    public void visitPhpNewExpression(NewExpression expression) {
        // A new expression has the type of its class reference; with no class reference nothing is
        // added.
        ClassReference reference = expression.getClassReference();
        if (reference != null) {
            addType(reference.resolveLocalType());
        }
    }

    @Override
    public void visitPhpFunction(Function function) {
        addType(function.getLocalType(false));
    }

    @Override
    public void visitPhpMethod(Method method) {
        // A constructor's type is its containing class's FQN. Any other method gets its own local
        // type, and when it has no @return tag or that tag's type is empty, it also gets a
        // signature for the same-named method in the superclass and each interface. For bar in a
        // class extending \Base and implementing \I, the signatures are #M#C\Base.bar and
        // #M#C\I.bar.
        if ("__construct".equals(method.getName())) {
            PhpClass containingClass = method.getContainingClass();
            if (containingClass != null) {
                addType(containingClass.getFQN());
            }
        } else {
            visitPhpFunction(method);
            PhpDocComment comment = method.getDocComment();
            PhpDocReturnTag returnTag = comment != null ? comment.getReturnTag() : null;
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
    public void visitPhpField(Field field) {
        // The @var tag is added first, and the default value only if nothing has been added by
        // then. The type of the assignment recorded for this field's name in its class is then
        // added on top.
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
            PhpExpression expression = accessMap.get(field.getName());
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
    public void visitPhpMethodReference(MethodReference ref) {
        visitPhpReference(ref);
    }

    @Override
    public void visitPhpClassConstantReference(ClassConstantReference ref) {
        visitPhpReference(ref);
    }

    @Override
    public void visitPhpFieldReference(FieldReference fieldReference) {
        // Order: inferType, which may end the method; then a control-flow walk chosen by the
        // container. A named variable container such as $o->f is searched by field and variable
        // name; a self-reference class container uses the object-context instruction.
        // visitPhpReference always runs last, but its signature fallback applies only if nothing
        // was added before.
        CharSequence fieldName = fieldReference.getNameCS();
        if (!StringUtil.isEmpty(fieldName)) {
            boolean finish = addTypeFromExpression(fieldReference);
            if (finish) {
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
                    // A self-reference container uses the object-context instruction, whose
                    // analyzer is keyed by field name only.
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
