/*
 * Static helpers for PHP type inference. They read parameter and closure-import types, resolve a
 * reference to a local type, and merge the name-to-type maps that conditions produce under && and
 * ||. They also infer a variable's type from its syntactic context. For foreach keys, a declared
 * key type is searched for in three steps: control-flow predecessors first, then doc tags on the
 * resolved declarations, then Iterator-like class declarations. getType tries the declared type
 * first and falls back to the inferred one.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class PhpTypeInferenceUtil {
    private PhpTypeInferenceUtil() {
    }

    /**
     * Returns the type of the first parameter whose name matches, or null when the function has
     * none by that name.
     */
    @Nullable
    public static PhpType getParameterType(@NotNull Function function, @NotNull CharSequence parameterName) {
        for (Parameter parameter : function.getParameters()) {
            if (PhpLangUtil.equalsVariableNames(parameterName, parameter.getName())) {
                return parameter.getType();
            }
        }
        return null;
    }

    /**
     * Searches the variables the closure imports via use() and returns the first match's type, or
     * null. Null entries in the collection are skipped.
     */
    @Nullable
    public static PhpType getImportedVariableType(@NotNull Function function, @NotNull CharSequence variableName) {
        Collection<Variable> variables = PhpPsiUtil.getUsedVariables(function);

        for (Variable variable : variables) {
            if (variable != null && PhpLangUtil.equalsVariableNames(variableName, variable.getName())) {
                return variable.getType();
            }
        }
        return null;
    }

    /**
     * A reference that resolves to nothing locally keeps its own signature for later resolution.
     * Otherwise every local target is added to the result.
     */
    public static @NotNull PhpType getLocalType(@NotNull PhpReference phpReference) {
        PhpType type = new PhpType();
        Collection<? extends PhpNamedElement> targets = phpReference.resolveLocal();
        if (targets.size() == 0) {
            type.add(phpReference.getSignature());
        }
        else {
            for (PhpNamedElement target : targets) {
                type.add(target);
            }
        }
        return type;
    }

    /**
     * Merges the type maps of two conditions joined by &&. Every key from either side is kept, and
     * a key on both sides gets PhpType.or of its two types. An empty operand returns the other
     * operand object itself, not a copy.
     */
    @NotNull
    public static Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> leftOperand,
                                                 @NotNull Map<CharSequence, PhpType> rightOperand) {
        if (leftOperand.isEmpty()) {
            return rightOperand;
        }
        else if (rightOperand.isEmpty()) {
            return leftOperand;
        }
        else {
            Map<CharSequence, PhpType> result = new HashMap<CharSequence, PhpType>();
            for (CharSequence key : leftOperand.keySet()) {
                PhpType leftType = leftOperand.get(key);
                // Each key in these maps must map to a non-null type, which the assertions check.
                assert leftType != null;
                PhpType rightType = rightOperand.get(key);
                if (rightType == null) {
                    result.put(key, leftType);
                    continue;
                }
                // For example, {$a: int} and {$a: string, $b: array} yield $a as PhpType.or(int,
                // string), with $b added by the second loop.
                result.put(key, PhpType.or(leftType, rightType));
            }
            // Keys present only on the right are copied unchanged.
            for (CharSequence key : rightOperand.keySet()) {
                if (leftOperand.get(key) == null) {
                    PhpType rightType = rightOperand.get(key);
                    assert rightType != null;
                    result.put(key, rightType);
                }
            }
            return result;
        }
    }

    /**
     * Merges the maps of two conditions joined by ||. Only keys on both sides survive, each
     * combined with PhpType.and. For example, {$a: int, $b: string} and {$a: float} yield just $a.
     */
    @NotNull
    public static Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand,
                                                @NotNull Map<CharSequence, PhpType> rightOperand) {
        if (leftOperand.isEmpty() || rightOperand.isEmpty()) {
            // An empty side means the other branch narrows nothing, so the result is an immutable
            // empty map.
            return Collections.emptyMap();
        }
        else {
            Map<CharSequence, PhpType> result = new HashMap<CharSequence, PhpType>();
            for (CharSequence key : leftOperand.keySet()) {
                PhpType rightType = rightOperand.get(key);
                if (rightType != null) {
                    PhpType leftType = leftOperand.get(key);
                    assert leftType != null;
                    result.put(key, PhpType.and(leftType, rightType));
                }
            }
            return result;
        }
    }

    /**
     * Infers the type a single occurrence receives from its parent construct. It returns null when
     * the construct gives no type; for example, a foreach variable that is neither the key nor the
     * value falls through to null.
     */
    @Nullable
    public static PhpType inferType(@NotNull PhpPsiElement curAnchor) {
        if (curAnchor instanceof Variable) {
            Variable variable = (Variable)curAnchor;
            PsiElement parent = variable.getParent();
            if (parent instanceof ForeachStatement) {
                ForeachStatement foreach = (ForeachStatement)parent;
                PsiElement arr = foreach.getArray();
                if (arr instanceof PhpTypedElement) {
                    // A key is of the key type (array<string, int>) that the iterated value's declaration names, else
                    // an int or a string. The collection's type is asked only for the value: asked for the iterated
                    // variable itself, it would ask for its own type.
                    if (variable == foreach.getKey()) {
                        PhpType keyType = getDeclaredKeyType(arr);
                        // For example, foreach ($rows as $k => $v) with no declared key type gives
                        // $k the type int|string.
                        return keyType.isEmpty() ? new PhpType().add(PhpType.INT).add(PhpType.STRING) : keyType;
                    }
                    else if (variable == foreach.getValue()) {
                        // The value's type is the element type of the iterated expression's type.
                        return ((PhpTypedElement)arr).getType().elementType();
                    }
                }
            }
            else if (parent instanceof com.jetbrains.php.lang.psi.elements.Catch) {
                // A catch variable always includes the generic exception type, plus the caught
                // class when one is named.
                PhpType phpType = new PhpType().add(PhpType.EXCEPTION);
                ClassReference classReference = ((Catch)parent).getExceptionType();
                if (classReference != null) {
                    phpType.add(classReference.getType());
                }
                return phpType;
            }
            else if (parent instanceof Global) {
                // A variable in a global statement keeps its own signature, so it is resolved by
                // name elsewhere.
                return new PhpType().add(variable.getSignature());
            }
        }
        PsiElement parent = curAnchor.getParent();
        if (parent instanceof SelfAssignmentExpression) {
            SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression)parent;
            final PhpPsiElement variable = selfAssignmentExpression.getVariable();
            if (variable == curAnchor) {
                PsiElement operation = selfAssignmentExpression.getOperation();
                if (operation != null) {
                    IElementType elementType = operation.getNode().getElementType();
                    // The .= operator always yields a string, whatever the right-hand side is.
                    // Other compound operators take the right-hand value's type.
                    if (elementType == PhpTokenTypes.opCONCAT_ASGN) {
                        return PhpType.STRING;
                    }
                }
                PhpPsiElement value = selfAssignmentExpression.getValue();
                if (value instanceof PhpTypedElement) {
                    return ((PhpTypedElement)value).getType();
                }
            }
        }
        else if (parent instanceof AssignmentExpression) {
            AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
            // Only the assigned-to side counts; the same element on the right of an assignment
            // gets nothing here.
            if (assignmentExpression.getVariable() == curAnchor) {
                PhpPsiElement value = assignmentExpression.getValue();
                if (value instanceof PhpTypedElement) {
                    return ((PhpTypedElement)value).getType();
                }
            }
        }
        else if (parent instanceof ArrayAccessExpression) {
            ArrayAccessExpression arrayAccessExpression = (ArrayAccessExpression)parent;
            ArrayIndex arrayIndex = arrayAccessExpression.getIndex();
            // An empty index, as in $a[] = 1, makes the accessed element an array.
            if (arrayIndex != null && arrayIndex.getFirstPsiChild() == null) {
                return PhpType.ARRAY;
            }
        }
        return null;
    }

    /**
     * The key type that the declaration of an iterated value names: for a variable a @var reaching it (as one right
     * above the loop), else the value it was last assigned, else its parameter's or field's tag; for a call the
     * @return of the function or method called; else, for an Iterator or IteratorAggregate, the key its class gives.
     * Empty when none names it.
     */
    @NotNull
    private static PhpType getDeclaredKeyType(@NotNull PsiElement collection) {
        PhpType keyType = new PhpType();
        // Only a plain variable has an access instruction to walk back from. Calls and other
        // expressions go straight to the declaration lookups below.
        PhpAccessVariableInstruction access = collection instanceof Variable ? PhpControlFlowUtil.getAccessVariableInstruction((Variable)collection) : null;
        // Predecessors are visited with back edges at the start ignored, so a loop body's own
        // writes do not count as the source of the collection.
        if (access != null) PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(access, false, new PhpInstructionProcessor() {
            @Override
            public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
                if (!StringUtil.equals(access.getVariableName(), instruction.getVariableName())) return true;
                // The key type is read from the whole doc tag enclosing the documented variable.
                // Returning false ends the search once a matching @var is found.
                keyType.add(PhpDocTypeImpl.getKeyType(PhpPsiUtil.getParentByCondition(instruction.getPhpDocVariable(), PhpDocTag.INSTANCEOF)));
                return false;
            }

            @Override
            public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                // Reads and instructions for other names are passed over. The first write to the
                // variable ends the search, whether or not it yields a key type.
                if (!StringUtil.equals(access.getVariableName(), instruction.getVariableName()) || !instruction.getAccess().isWrite()) return true;
                PsiElement parent = instruction.getAnchor().getParent();
                // A call assigned to the variable ($t = totals()) names the key by its @return.
                if (parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == instruction.getAnchor() &&
                    ((AssignmentExpression)parent).getValue() instanceof FunctionReference) {
                    // The recursion receives a FunctionReference, so it skips the control-flow
                    // walk and reads the @return of the resolved callee.
                    keyType.add(getDeclaredKeyType(((AssignmentExpression)parent).getValue()));
                }
                return false;
            }
        });
        if (!keyType.isEmpty()) return keyType;
        if (collection instanceof PhpReference) {
            // Function calls resolve globally because their declarations may be in other files;
            // variables and other references resolve locally.
            Collection<? extends PhpNamedElement> declarations = collection instanceof FunctionReference
                                                                 ? ((PhpReference)collection).resolveGlobal(false)
                                                                 : ((PhpReference)collection).resolveLocal();
            for (PhpNamedElement declaration : declarations) keyType.add(getTagKeyType(declaration));
        }
        // The class-based lookup is tried only when neither the control flow nor the doc tags
        // named a key type.
        return keyType.isEmpty() ? getIteratorKeyType(collection) : keyType;
    }

    /** The key type that a declaration's tag names: a parameter's, a function's @return, else its @var; empty without one. */
    @NotNull
    private static PhpType getTagKeyType(@NotNull PhpNamedElement declaration) {
        PhpDocComment doc = declaration.getDocComment();
        // A parameter carries its own doc tag. A function uses its @return and any other
        // declaration uses its @var; no doc comment means no tag and an empty type.
        PsiElement tag = declaration instanceof Parameter ? ((Parameter)declaration).getDocTag()
                         : doc == null ? null : declaration instanceof Function ? doc.getReturnTag() : doc.getVarTag();
        return tag == null ? new PhpType() : PhpDocTypeImpl.getKeyType(tag);
    }

    /**
     * The key type of the iterated value's classes: what their @implements tag names (Iterator<string, int>), else what
     * the member that PhpIndexImpl.ARRAY_KEY_PROVIDERS names gives, an Iterator's key() by its type, an IteratorAggregate's
     * getIterator() ("#Y", the keys of its value) by the key its @return names.
     */
    @NotNull
    private static PhpType getIteratorKeyType(@NotNull PsiElement collection) {
        PhpType keyType = new PhpType();
        if (!(collection instanceof PhpTypedElement)) return keyType;
        Project project = collection.getProject();
        PhpIndex index = PhpIndex.getInstance(project);
        // Each fully qualified type of the collection is handled separately, and the per-class
        // results are unioned into keyType.
        for (String fqn : ((PhpTypedElement)collection).getType().global(project).getTypes()) {
            PhpType classKeyType = new PhpType();
            for (PhpClass phpClass : index.getAnyByFQN(fqn)) {
                PhpDocComment doc = phpClass.getDocComment();
                // @implements tags on any class with that name take precedence over the providers
                // below.
                if (doc != null) for (PhpDocTag tag : doc.getTagElementsByName("@implements")) classKeyType.add(PhpDocTypeImpl.getKeyType(tag));
            }
            for (Map.Entry<String, String> provider : PhpIndexImpl.ARRAY_KEY_PROVIDERS.entrySet()) {
                // A provider is used only for classes that extend or implement its key type. Once
                // a class has a key type, the remaining providers are skipped.
                if (!classKeyType.isEmpty() || !PhpType.findSuper(provider.getKey(), fqn, index)) continue;
                // The "*" in the provider's signature is replaced by the class name. A signed
                // result is read from the member's doc tag, and an unsigned one from the member's
                // resolved type.
                String signature = provider.getValue().replace("*", fqn);
                for (PhpNamedElement member : index.getBySignature(PhpTypeSignatureKey.ARRAY_KEY.unsign(signature))) {
                    classKeyType.add(PhpTypeSignatureKey.ARRAY_KEY.isSigned(signature) ? getTagKeyType(member) : member.getType().global(project));
                }
            }
            keyType.add(classKeyType);
        }
        return keyType;
    }

    /**
     * A type counts as defined only when its globally resolved form is non-empty and has no
     * unknown part.
     */
    public static boolean isTypeDefined(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
        PhpType phpType = typedElement.getType().global(project);
        if (phpType.isEmpty() || phpType.hasUnknown()) {
            return false;
        }
        return true;
    }

    @NotNull
    public static <T extends PhpDynamicTypedElement & PsiElement> PhpType getType(@NotNull T typedElement) {
        // Depth 0 starts a fresh computation; the depth is passed on so nested lookups can be
        // bounded.
        return getType(typedElement, 0);
    }

    @NotNull
    public static <T extends PhpDynamicTypedElement & PsiElement> PhpType getType(@NotNull T typedElement, int stackDepth) {
        // A non-empty declared type wins; inference runs only when nothing is declared.
        PhpType type = getDeclaredType(typedElement, stackDepth);

        if (!type.isEmpty()) {
            return type;
        }
        return getInferredType(typedElement, stackDepth);
    }

    @NotNull
    public static <T extends PhpDynamicTypedElement & PsiElement> PhpType getDeclaredType(@NotNull T typedElement, int stackDepth) {
        return PhpTypeInfo.getDeclaredType(typedElement, stackDepth);
    }

    @NotNull
    public static <T extends PhpDynamicTypedElement & PsiElement> PhpType getInferredType(@NotNull T typedElement, int stackDepth) {
        return PhpTypeInfo.getType(typedElement, stackDepth);
    }
}
