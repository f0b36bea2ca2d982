/*
 * Turns a finished AST node into its PSI element by testing the node's element type against a
 * long, ordered chain of checks. The first check that matches decides the class. PhpDoc types are
 * matched by class and handed to PhpDocPsiCreator. PHP types are compared by identity with the
 * constants inherited from PhpElementTypes, and a few are matched by set membership. Any type that
 * no check matches becomes a plain PhpPsiElementImpl, so every node gets some element.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiCreator;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameterImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagElementType;
import com.jetbrains.php.lang.psi.elements.impl.ArrayAccessExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayHashElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCallableFunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCallableMethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayIndexImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.AssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConcatenationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.BinaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.CatchImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstantReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConstantReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.DoWhileImpl;
import com.jetbrains.php.lang.psi.elements.impl.ElseIfImpl;
import com.jetbrains.php.lang.psi.elements.impl.ElseImpl;
import com.jetbrains.php.lang.psi.elements.impl.ExtendsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.FinallyImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.GlobalImpl;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementSimpleImpl;
import com.jetbrains.php.lang.psi.elements.impl.IfImpl;
import com.jetbrains.php.lang.psi.elements.impl.ImplementsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.IncludeImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.NewExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBreakImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCaseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpContinueImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEchoStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEmptyImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEvalImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExitImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoLabelImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpIssetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPrintExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCloneImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributesListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpFieldTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpParameterTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReturnTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefaultMatchArmImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchArmImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPropertyHookImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReturnImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpShellCommandExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpStaticStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpSwitchImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpThrowImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUnsetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.SelfAssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TernaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TryImpl;
import com.jetbrains.php.lang.psi.elements.impl.UnaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.elements.impl.WhileImpl;

/**
 * Implements PhpElementTypes only to use its constants without a prefix; the class itself holds no
 * state.
 */
public class PhpPsiElementCreator implements PhpElementTypes {
  /**
   * The node must not be null, since its type is read at once; every branch returns an element
   * built around this node.
   */
  public static PsiElement create(ASTNode node) {
    // Read once and then compared with == against the singleton type constants, so only the exact
    // constant instance matches.
    IElementType elementType = node.getElementType();
    // The PhpDoc family is tested with instanceof, which catches every instance of these five type
    // classes. It runs first, so such nodes never reach the PHP checks below.
    if (elementType instanceof PhpDocElementType || elementType instanceof PhpDocCommentElementType ||
        elementType instanceof PhpDocTagElementType || elementType instanceof PhpDocPropertyElementType ||
        elementType instanceof PhpDocMethodElementType) {
      return PhpDocPsiCreator.createElement(node);
    }
    // Compared by identity; this is reached only when the template type is not an instance of any
    // of the five classes tested above.
    if (elementType == PhpDocElementTypes.phpDocTemplate) {
      return new PhpDocTemplateParameterImpl(node);
    }
    if (elementType == VARIABLE) {
      return new VariableImpl(node);
    }
    if (elementType == STATEMENT) {
      return new StatementImpl(node);
    }
    // Constant declaration statements share StatementImpl with ordinary statements, so callers
    // can't tell them apart by PSI class alone.
    if (elementType == CONSTANTS) {
      return new StatementImpl(node);
    }
    if (elementType == ECHO) {
      return new PhpEchoStatementImpl(node);
    }
    if (elementType == THROW) {
      return new PhpThrowImpl(node);
    }
    // The top-level group gets the simple implementation, while nested groups take the branch just
    // below.
    if (elementType == TOP_GROUP_STATEMENT) {
      return new GroupStatementSimpleImpl(node);
    }
    if (elementType == GROUP_STATEMENT) {
      return (GroupStatementImpl)node;
    }
    if (elementType == SWITCH) {
      return new PhpSwitchImpl(node);
    }
    // CASE and CASE_DEFAULT both build PhpCaseImpl, so a default branch is told apart only by the
    // node's type or contents.
    if (elementType == CASE) {
      return new PhpCaseImpl(node);
    }
    if (elementType == CASE_DEFAULT) {
      return new PhpCaseImpl(node);
    }
    if (elementType == ARRAY_CREATION_EXPRESSION) {
      return new ArrayCreationExpressionImpl(node);
    }
    if (elementType == HASH_ARRAY_ELEMENT) {
      return new ArrayHashElementImpl(node);
    }
    if (elementType == ARRAY_ACCESS_EXPRESSION) {
      return new ArrayAccessExpressionImpl(node);
    }
    if (elementType == ARRAY_INDEX) {
      return new ArrayIndexImpl(node);
    }
    // Closures get the generic expression class, the same as EXPRESSION.
    if (elementType == EXPRESSION || elementType == CLOSURE) {
      return new PhpExpressionImpl(node);
    }
    if (elementType == EXIT_EXPRESSION) {
      return new PhpExitImpl(node);
    }
    if (elementType == DO_WHILE) {
      return new DoWhileImpl(node);
    }
    if (elementType == FUNCTION) {
      return new FunctionImpl(node);
    }
    // DEFINE has its own PSI class here, PhpDefineImpl.
    if (elementType == DEFINE) {
      return new PhpDefineImpl(node);
    }
    if (elementType == USE_LIST) {
      return new PhpUseListImpl(node);
    }
    if (elementType == USE) {
      return new PhpUseImpl(node);
    }
    if (elementType == TRAIT_USE_RULE) {
      return new PhpTraitUseRuleImpl(node);
    }
    if (elementType == NS_REFERENCE) {
      return new PhpNamespaceReferenceImpl(node);
    }
    if (elementType == PARAMETER_LIST) {
      return new ParameterListImpl(node);
    }
    // Ordinary and explicitly non-promoted parameters share ParameterImpl; only
    // PROMOTED_FIELD_PARAMETER, tested next, gets the promoted-field class.
    if (elementType == PARAMETER || elementType == NOT_PROMOTED_PARAMETER) {
      return new ParameterImpl(node);
    }
    if (elementType == PROMOTED_FIELD_PARAMETER) {
      return new PhpPromotedFieldParameterImpl(node);
    }
    if (elementType == NEW_EXPRESSION) {
      return new NewExpressionImpl(node);
    }
    // Tested before the BINARY_EXPRESSIONS set, so even if that set also held this type,
    // ConcatenationExpressionImpl would win.
    if (elementType == CONCATENATION_EXPRESSION) {
      return new ConcatenationExpressionImpl(node);
    }
    // A set lookup that maps a whole group of operator types to one class, instead of one check
    // per type.
    if (BINARY_EXPRESSIONS.contains(elementType)) {
      return new BinaryExpressionImpl(node);
    }
    // Unary operators in this set, like the silence expression handled a few checks below, all
    // become UnaryExpressionImpl.
    if (UNARY_EXPRESSIONS.contains(elementType)) {
      return new UnaryExpressionImpl(node);
    }
    if (elementType == PARENTHESIZED_EXPRESSION) {
      return new ParenthesizedExpressionImpl(node);
    }
    if (elementType == TERNARY_EXPRESSION) {
      return new TernaryExpressionImpl(node);
    }
    if (elementType == SILENCE_EXPRESSION) {
      return new UnaryExpressionImpl(node);
    }
    // Plain assignment is kept apart from SELF_ASSIGNMENT_EXPRESSION, which gets its own class
    // below.
    if (elementType == ASSIGNMENT_EXPRESSION) {
      return new AssignmentExpressionImpl(node);
    }
    if (elementType == RETURN) {
      return new PhpReturnImpl(node);
    }
    if (elementType == YIELD) {
      return new PhpYieldImpl(node);
    }
    if (elementType == SELF_ASSIGNMENT_EXPRESSION) {
      return new SelfAssignmentExpressionImpl(node);
    }
    // Include expressions become IncludeImpl, the PSI side of the include type.
    if (elementType == INCLUDE_EXPRESSION) {
      return new IncludeImpl(node);
    }
    if (elementType == CLASS_METHOD) {
      return new MethodImpl(node);
    }
    if (elementType == NAMESPACE) {
      return new PhpNamespaceImpl(node);
    }
    if (elementType == CLASS) {
      return new PhpClassImpl(node);
    }
    if (elementType == CATCH) {
      return new CatchImpl(node);
    }
    if (elementType == FINALLY) {
      return new FinallyImpl(node);
    }
    if (elementType == FOREACH) {
      return new ForeachImpl(node);
    }
    if (elementType == WHILE) {
      return new WhileImpl(node);
    }
    if (elementType == GLOBAL) {
      return new GlobalImpl(node);
    }
    if (elementType == STATIC_STATEMENT) {
      return new PhpStaticStatementImpl(node);
    }
    // Multi-assignment is its own type, so it never reaches the plain assignment check above.
    if (elementType == MULTIASSIGNMENT_EXPRESSION) {
      return new MultiassignmentExpressionImpl(node);
    }
    if (elementType == CLASS_FIELD) {
      return new FieldImpl(node);
    }
    // The stub-backed types the parser builds; their stub builders need their own PSI classes.
    if (elementType == CLASS_FIELDS) {
      return new com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl(node);
    }
    if (elementType == CLASS_CONSTANTS) {
      return new com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl(node);
    }
    // Class constants get ClassConstImpl here, while CONST, tested next, builds ConstantImpl.
    if (elementType == CLASS_CONST) {
      return new com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl(node);
    }
    if (elementType == CONST) {
      return new ConstantImpl(node);
    }
    // The first check for ATTRIBUTE that matches decides its class; the attribute list has its own
    // type, ATTRIBUTES_LIST, further down.
    if (elementType == ATTRIBUTE) {
      return new com.jetbrains.php.lang.psi.elements.impl.PhpAttributeImpl(node);
    }
    if (elementType == ENUM_CASE) {
      return new com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl(node);
    }
    if (elementType == PROPERTY_HOOK) {
      return new com.jetbrains.php.lang.psi.elements.impl.PhpPropertyHookImpl(node);
    }
    // If, elseif and else each have their own type and class, so each branch of a conditional is a
    // separate element.
    if (elementType == IF) {
      return new IfImpl(node);
    }
    if (elementType == ELSE_IF) {
      return new ElseIfImpl(node);
    }
    if (elementType == ELSE) {
      return new ElseImpl(node);
    }
    if (elementType == FOR) {
      return new ForImpl(node);
    }
    if (elementType == CLASS_REFERENCE) {
      return new ClassReferenceImpl(node);
    }
    if (elementType == FIELD_REFERENCE) {
      return new FieldReferenceImpl(node);
    }
    // A function call node is wrapped as FunctionReferenceImpl, so the call and the reference to
    // the called function are one element.
    if (elementType == FUNCTION_CALL) {
      return new FunctionReferenceImpl(node);
    }
    if (elementType == METHOD_REFERENCE) {
      return new MethodReferenceImpl(node);
    }
    if (elementType == EXTENDS_LIST) {
      return new ExtendsListImpl(node);
    }
    if (elementType == IMPLEMENTS_LIST) {
      return new ImplementsListImpl(node);
    }
    // Class constant access such as A::B gets ClassConstantReferenceImpl, while a bare constant
    // name is handled by CONSTANT_REF next.
    if (elementType == CLASS_CONSTANT_REFERENCE) {
      return new ClassConstantReferenceImpl(node);
    }
    if (elementType == CONSTANT_REF) {
      return new ConstantReferenceImpl(node);
    }
    if (elementType == TRY) {
      return new TryImpl(node);
    }
    // Quoted strings and heredocs, at the HEREDOC check below, both become
    // StringLiteralExpressionImpl, so callers see one string literal type.
    if (elementType == STRING) {
      return new StringLiteralExpressionImpl(node);
    }
    // Number literals have no class of their own and get the generic expression class.
    if (elementType == NUMBER) {
      return new PhpExpressionImpl(node);
    }
    if (elementType == HEREDOC) {
      return new StringLiteralExpressionImpl(node);
    }
    if (elementType == BREAK) {
      return new PhpBreakImpl(node);
    }
    if (elementType == CONTINUE) {
      return new PhpContinueImpl(node);
    }
    if (elementType == MODIFIER_LIST) {
      return new PhpModifierListImpl(node);
    }
    // Callable references to a function and to a method get separate classes.
    if (elementType == CALLABLE_FUNCTION) {
      return new PhpCallableFunctionImpl(node);
    }
    if (elementType == CALLABLE_METHOD) {
      return new PhpCallableMethodImpl(node);
    }
    // The language constructs isset, empty, eval and unset each get their own class rather than
    // being treated as function calls.
    if (elementType == ISSET_EXPRESSION) {
      return new PhpIssetImpl(node);
    }
    if (elementType == EMPTY_EXPRESSION) {
      return new PhpEmptyImpl(node);
    }
    if (elementType == EVAL_EXPRESSION) {
      return new PhpEvalImpl(node);
    }
    if (elementType == UNSET) {
      return new PhpUnsetImpl(node);
    }
    if (elementType == EXIT_EXPRESSION) {
      return new PhpExitImpl(node);
    }
    if (elementType == PRINT_EXPRESSION) {
      return new PhpPrintExpressionImpl(node);
    }
    if (elementType == CLONE_EXPRESSION) {
      return new PhpCloneImpl(node);
    }
    if (elementType == GOTO) {
      return new PhpGotoImpl(node);
    }
    if (elementType == GOTO_LABEL) {
      return new PhpGotoLabelImpl(node);
    }
    if (elementType == SHELL_COMMAND) {
      // Backtick shell commands get their own expression class.
      return new PhpShellCommandExpressionImpl(node);
    }
    // Newer constructs whose PSI classes take the node.
    if (elementType == PARAMETER_TYPE) {
      // Parameter and return type declarations are separate types, each with its own class.
      return new PhpParameterTypeImpl(node);
    }
    if (elementType == RETURN_TYPE) {
      return new PhpReturnTypeImpl(node);
    }
    if (elementType == FIELD_TYPE) {
      // the type after "enum E:" is the enum's backing type, which PhpClassImpl.getTypeDeclaration looks for
      ASTNode parent = node.getTreeParent();
      // Only the direct tree parent is checked. A FIELD_TYPE whose parent is a CLASS node becomes
      // the backed enum type. Any other parent, or no parent at all, falls through to
      // PhpFieldTypeImpl.
      if (parent != null && parent.getElementType() == CLASS) {
        return new PhpBackedEnumTypeImpl(node);
      }
      return new PhpFieldTypeImpl(node);
    }
    // Typed class constants carry their type in a separate CLASS_CONSTANT_TYPE node.
    if (elementType == CLASS_CONSTANT_TYPE) {
      return new PhpClassConstantTypeImpl(node);
    }
    if (elementType == ATTRIBUTES_LIST) {
      return new PhpAttributesListImpl(node);
    }
    if (elementType == ATTRIBUTE) {
      return new PhpAttributeImpl(node);
    }
    // The match expression, its arms and its default arm are three types, each with its own class.
    if (elementType == MATCH_EXPRESSION) {
      return new PhpMatchExpressionImpl(node);
    }
    if (elementType == MATCH_ARM) {
      return new PhpMatchArmImpl(node);
    }
    if (elementType == DEFAULT_MATCH_ARM) {
      return new PhpDefaultMatchArmImpl(node);
    }
    if (elementType == ENUM_CASE) {
      return new PhpEnumCaseImpl(node);
    }
    if (elementType == CLASS_FIELDS || elementType == CLASS_CONSTANTS) {
      return new PhpClassFieldsListImpl(node);
    }
    if (elementType == CLASS_CONST) {
      return new FieldImpl(node);
    }
    if (elementType == CONST) {
      return new ConstantImpl(node);
    }
    if (elementType == CLASS_CONSTANTS) {
      return new PhpClassConstantsListImpl(node);
    }
    if (elementType == PROPERTY_HOOK) {
      return new PhpPropertyHookImpl(node);
    }
    // Declare statements get DeclareImpl.
    if (elementType == DECLARE) {
      return new DeclareImpl(node);
    }
    // Fallback for every type not matched above, so create never returns null and new types still
    // get a generic element.
    return new PhpPsiElementImpl(node);
  }
}
