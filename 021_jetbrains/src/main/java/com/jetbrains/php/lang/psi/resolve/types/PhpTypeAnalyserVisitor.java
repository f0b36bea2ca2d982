/*
 * Works out a PHP type for one PSI element: the caller makes a fresh visitor, has the element
 * accept it, and reads the `type` field that the matching visit method filled in. Some visit
 * methods replace `type` with a fixed type (casts, comparisons, concatenation, division), while
 * others add to it a PSI element, a signature string or another type, so several sources merge
 * into one result. References that resolve to nothing locally add their signature and mark the
 * type incomplete. Field types also draw on `$this->field` and `self::field` assignments in the
 * class's own constructor.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.google.common.collect.Lists;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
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
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhpTypeAnalyserVisitor extends PhpElementVisitor implements PhpElementTypes {

    public static final boolean INFER_FROM_CONSTRUCTOR = true;

    /**
     * Holds the visitor's result; it starts empty and is package-visible, so `PhpTypeInfo.getType`
     * can read it straight after `accept`.
     */
    PhpType type = new PhpType();

    /**
     * Resolves within the local scope; if nothing is found, the reference's signature string is
     * added and the type is marked incomplete, otherwise every resolved element is added, so a
     * name with two local declarations contributes both.
     */
    private void visitPhpReference(PhpReference ref) {
        Set<? extends PhpNamedElement> src = ref.resolveLocal();
        if (src.size() == 0) {
            type.add(ref.getSignature());
            type.setComplete(false);
        } else {
            for (PhpNamedElement r : src) {
                type.add(r);
            }
        }
    }

    public void visitPhpUnaryExpression(UnaryExpression expression) {
        // Casts pick a fixed type and `!` gives boolean; any other unary operator takes the type
        // of the operand from `getValue`, so `-$x` is typed like `$x`.
        IElementType o = expression.getOperation().getNode().getElementType();
        if (PhpTokenTypes.tsCAST_OPS.contains(o)) {
            if (o == PhpTokenTypes.opINTEGER_CAST)
                type = PhpType.INT;
            else if (o == PhpTokenTypes.opFLOAT_CAST)
                type = PhpType.FLOAT;
            else if (o == PhpTokenTypes.opBOOLEAN_CAST)
                type = PhpType.BOOLEAN;
            else if (o == PhpTokenTypes.opSTRING_CAST)
                type = PhpType.STRING;
            else if (o == PhpTokenTypes.opARRAY_CAST)
                type = PhpType.ARRAY;
            else if (o == PhpTokenTypes.opOBJECT_CAST)
                type = PhpType.OBJECT;
            else if (o == PhpTokenTypes.opUNSET_CAST)
                type = PhpType.UNSET;
        } else if (o == PhpTokenTypes.opNOT) {
            this.type = PhpType.BOOLEAN;
        } else {
            type.add(expression.getValue());
        }
    }

    public void visitPhpVariable(Variable variable) {
        // A use site, not a declaration, is resolved like any other reference.
        if (!variable.isDeclaration()) {  // site
            visitPhpReference(variable);
            return;
        }
        // declaration
        PsiElement parent = variable.getParent();
        // For `$a['k'] = 1` or `$a[] = 1` the variable sits inside an array access, so step up one
        // more level to reach the assignment.
        if (parent instanceof ArrayAccessExpression) {
            parent = parent.getParent();
        }
        if (parent instanceof AssignmentExpression) {
            // Adds the assignment's own type and then at most 8 other declarations of the same
            // name, which bounds the work for a variable assigned many times.
            this.type.add(parent);
            Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(variable, false, variable.getName());
            Iterator<? extends PhpNamedElement> it = declarations.iterator();
            for (int i = 0; i < 8 && it.hasNext(); i++) {
                this.type.add(it.next());
            }
        } else if (parent instanceof ForeachStatement) {
            ForeachStatement foreach = (ForeachStatement) parent;
            PsiElement arr = foreach.getArray();

            if (arr instanceof PhpTypedElement) {
                PhpType collection = ((PhpTypedElement) arr).getType();
                // A foreach key is typed as int or string and the value as the element type of the
                // iterated expression; if that expression is not typed, nothing is added.
                if (variable == foreach.getKey())
                    this.type.add("\\int").add("\\string");
                else if (variable == foreach.getValue())
                    this.type.add(collection.elementType());
            }
        } else if (parent instanceof Global || parent instanceof ParameterList) {
            // Globals and parameters contribute their own signature, and the type stays marked
            // complete.
            this.type.add(variable.getSignature());
        } else if (parent instanceof Catch) {
            ClassReference classReference = ((Catch) parent).getExceptionType();
            this.type.add(classReference);
        } else if (parent instanceof PhpUseList) {
            // Variables in a closure `use` list add their signature but leave the type incomplete,
            // like an unresolved reference.
            this.type.add(variable.getSignature());
            this.type.setComplete(false);
        }
    }

    public void visitPhpAssignmentExpression(AssignmentExpression expr) {
        PsiElement variable = expr.getVariable();
        if (variable != null) {
            PsiElement lastChild = variable.getLastChild();
            // A target ending in `]`, as in `$a[] = $x` or `$a['k'] = $x`, makes the result array
            // whatever the value is; through `visitPhpVariable` this types `$a` as array.
            if (lastChild != null && lastChild.getNode().getElementType() == PhpTokenTypes.chRBRACKET) {
                type.add(PhpType.ARRAY);
                return;
            }
        }
        PsiElement value = expr.getValue();
        type.add(value);
    }

    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        // `.=` always yields string; other compound operators such as `+=` fall back to the plain
        // assignment rule, which uses the right-hand value's type.
        if (operation != null && operation.getNode().getElementType() == PhpTokenTypes.opCONCAT_ASGN) {
            type.add("\\string");
        } else {
            visitPhpAssignmentExpression(expression);
        }
    }

    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
        // `list(...)` assignments are typed by the same rule as plain assignments.
        visitPhpAssignmentExpression(multiassignmentExpression);
    }

    public void visitPhpConstant(Constant constant) {
        PsiElement value = constant.getValue();
        // A value whose text matches the constant's own name, ignoring case, is not added, so the
        // constant is not typed from an expression spelled as itself.
        if (value != null && !value.getText().equalsIgnoreCase(constant.getName()))
            this.type.add(value);
    }

    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        // Replaces, rather than adds to, any type gathered so far.
        type = new PhpType().add(PhpType.ARRAY);
    }

    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        PsiElement index = expression.getIndex();
        // With an index, the container's type is narrowed through `applyIndex`; with no index, as
        // in `$a[]`, the result is simply array.
        if (index != null) {
            PsiElement value = expression.getValue();
            PhpType arr = new PhpType().add(value);
            type = arr.applyIndex(index);
        } else {
            type = new PhpType().add(PhpType.ARRAY);
        }
    }

    /**
     * Expressions with no more specific handler contribute nothing and leave the type empty.
     */
    public void visitPhpExpression(PhpExpression expression) {
    }

    public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
        // `($x)` takes the type of `$x`.
        type.add(ParenthesizedExpression.unparenthesize(expression));
    }

    public void visitPhpBinaryExpression(BinaryExpression expression) {
        PsiElement operation = expression.getOperation();
        // A missing operator node gives null, which matches no branch and so falls through to the
        // left operand's type.
        IElementType o = operation != null ? operation.getNode().getElementType() : null;
        if (o == PhpTokenTypes.opCONCAT) {
            this.type = PhpType.STRING;
        } else if (o == PhpTokenTypes.kwINSTANCEOF ||
                PhpTokenTypes.tsLOGICAL_OPS.contains(o) ||
                PhpTokenTypes.tsCOMPARE_OPS.contains(o)) {
            this.type = PhpType.BOOLEAN;
        } else if (o == PhpTokenTypes.opREM || PhpTokenTypes.tsBIT_OPS.contains(o)) {
            this.type = PhpType.INT;
        } else if (o == PhpTokenTypes.opDIV) {
            this.type = PhpType.FLOAT;
        } else {
            // Arithmetic such as `$i + 1` takes the left operand's type, so an int `$i` gives int.
            type.add(expression.getLeftOperand());
        }
    }

    public void visitPhpTernaryExpression(TernaryExpression expression) {
        // The last two children are the two branches: `$c ? $a : $b` has three children and yields
        // `$a` and `$b` merged, while `$c ?: $b` has two and yields only `$b`.
        PsiElement[] children = expression.getChildren();
        type = new PhpType();
        if (children.length > 2) {
            type.add(children[children.length - 2]);
        }
        if (children.length > 1) {
            type.add(children[children.length - 1]);
        }
    }

    public void visitPhpParameter(Parameter parameter) {
        PhpType local = parameter.getLocalType();
        Function function = (Function) PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF);
        // When the declared type is missing or incomplete inside a method, one positional
        // signature is added per parent class and interface.
        if ((local.isEmpty() || !local.isComplete()) && function instanceof Method) {
            PhpClass aClass = ((Method) function).getContainingClass();
            assert aClass != null;
            // `Lists.asList` puts the superclass first, then the interfaces; a null entry, as for
            // a class without a parent, is skipped.
            List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
            for (String superFQN : names) {
                if (superFQN == null)
                    continue;
                Parameter[] parameters = function.getParameters();
                for (int i = 0; i < parameters.length; i++) {
                    Parameter p = parameters[i];
                    if (p.equals(parameter)) {
                        // For the first parameter of `run` in a class extending `\Base` this
                        // builds `#A#M#C\Base.run.0`.
                        String sig = "#A#M#C" + superFQN + '.' + function.getName() + '.' + i;
                        type.add(sig);
                    }
                }
            }
        }
        type.add(local);
    }

    public void visitPhpNewExpression(NewExpression expression) {
        ClassReference reference = expression.getClassReference();
        if (reference != null) {
            Set<? extends PhpNamedElement> psiElements = reference.resolveLocal();
            // Resolved classes are added directly; otherwise a literal name adds its FQN, `parent`
            // adds `#C` plus the enclosing class's superclass FQN, and `$var`, `self`, `static` or
            // an empty name add nothing.
            if (psiElements.size() > 0) {
                for (PhpNamedElement phpNamedElement : psiElements) {
                    type.add(phpNamedElement);
                }
            } else {
                String name = reference.getName();
                if (name != null && name.length() > 0 && name.charAt(0) != '$' &&
                        !name.equals("self") && !name.equals("parent") && !name.equals("static")) {
                    type.add(reference.getFQN());
                } else if ("parent".equals(name)) {
                    PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF);
                    if (phpClass != null)
                        type.add("#C" + phpClass.getSuperFQN());
                }
            }
        }
    }

    public void visitPhpFunction(Function function) {
        PhpType local = function.getLocalType();
        type.add(local);
    }

    public void visitPhpMethod(final Method method) {
        // Constructors are typed as their own class; every other method uses its declared local
        // type.
        if ("__construct".equals(method.getName())) {
            PhpClass containingClass = method.getContainingClass();
            if (containingClass != null)
                type.add(containingClass.getFQN());
        } else {
            visitPhpFunction(method);
        }

        PhpDocComment comment = method.getDocComment();
        {
            PhpDocReturnTag returnTag = comment != null ? comment.getReturnTag() : null;
            // With no `@return` tag or an empty one, signatures such as `#M#C\Base.save` are added
            // for the same method name on the parent class and on each interface.
            if (returnTag == null || returnTag.getType().isEmpty()) {
                PhpClass aClass = method.getContainingClass();
                assert aClass != null;
                List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());
                for (String superFQN : names) {
                    if (superFQN == null)
                        continue;
                    String sig = "#M#C" + superFQN + '.' + method.getName();
                    type.add(sig);
                }
            }
        }
    }

    public void visitPhpField(final Field field) {
        // Field types come from three sources: the default value, the `@var` tag and assignments
        // in the class's own constructor.
        PsiElement value = field.getDefaultValue();
        type.add(value);
        PhpDocComment docComment = field.getDocComment();
        if (docComment != null) {
            PhpDocTag varTag = docComment.getVarTag();
            type.add(varTag);
        }

        // resolve field type from constructor
        PhpClass phpClass = field.getContainingClass();
        Method method = phpClass != null ? phpClass.getOwnConstructor() : null;
        if (method != null) {
            // Walks the whole constructor body; `$this->db = new Db()` adds the assignment's type
            // to field `db`, while assignments to other fields or other objects are ignored.
            method.accept(new PhpRecursiveElementVisitor() {
                public void visitPhpAssignmentExpression(AssignmentExpression expr) {
                    PsiElement v = expr.getVariable();
                    if (v instanceof FieldReference) {
                        try {// if we are in $this->field = --> field equal field
                            CharSequence name = field.getNameCS();
                            FieldReference reference = (FieldReference) v;
                            PhpExpression classReference = reference.getClassReference();
                            if (classReference != null &&
                                    ("$this".equals(classReference.getText()) || "self".equals(classReference.getText())) &&
                                    reference.getNameNode() != null &&
                                    StringUtil.equals(reference.getNameCS(), name)) {
                                type.add(expr.getType());
                            }
                        }
                        catch (ProcessCanceledException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            throw new RuntimeException("expr = "+expr.getText()+" for "+field.getText(), e);
                        }
                    }
                }

                public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                    // Compound and `list(...)` assignments inside the constructor go through the
                    // same field-name check.
                    visitPhpAssignmentExpression(expression);
                }

                public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
                    visitPhpAssignmentExpression(multiassignmentExpression);
                }
            });
        }
    }

    public void visitPhpClassReference(ClassReference ref) {
        // Every reference kind below shares `visitPhpReference`: resolved targets are added, and
        // unresolved ones give an incomplete signature.
        visitPhpReference(ref);
    }

    public void visitPhpMethodReference(MethodReference ref) {
        visitPhpReference(ref);
    }

    public void visitPhpClassConstantReference(ClassConstantReference ref) {
        visitPhpReference(ref);
    }

    public void visitPhpFieldReference(FieldReference ref) {
        visitPhpReference(ref);
    }

    public void visitPhpConstantReference(ConstantReference ref) {
        visitPhpReference(ref);
    }

    public void visitPhpFunctionCall(FunctionReference ref) {
        visitPhpReference(ref);
    }

}
