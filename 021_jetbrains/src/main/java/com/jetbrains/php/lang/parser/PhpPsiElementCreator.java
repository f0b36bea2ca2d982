/*
 * Maps each syntax node from the PHP parser to the PSI element class that wraps it, chosen by the
 * node's element type. PhpDoc element types go to the PhpDoc creator first; the rest pass through
 * a chain of identity comparisons and two token-set membership tests, and any type matched by none
 * of them gets a generic PHP element. The chain stops at its first match, so where a type meets
 * more than one test, the earlier branch decides its class.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiCreator;
import com.jetbrains.php.lang.psi.elements.impl.ArrayAccessExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayIndexImpl;
import com.jetbrains.php.lang.psi.elements.impl.AssignmentExpressionImpl;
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
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpBreakImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCaseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpContinueImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEchoStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEmptyImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExitImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpIssetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPrintExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReturnImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpStaticStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpSwitchImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpThrowImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUnsetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.elements.impl.SelfAssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TernaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TryImpl;
import com.jetbrains.php.lang.psi.elements.impl.UnaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.elements.impl.WhileImpl;

/**
 * Implementing PhpElementTypes lets the element-type constants be used below without
 * qualification.
 */
public class PhpPsiElementCreator implements PhpElementTypes {
  public static PsiElement create(ASTNode node) {
    IElementType type = node.getElementType();

    // Checked before any PHP type, so every PhpDoc node is built by the PhpDoc creator and never
    // reaches the chain below.
    if (type instanceof PhpDocElementType) {
      return PhpDocPsiCreator.createElement(node);
    }
    if (type == VARIABLE) {
      return new VariableImpl(node);
    } else if (type == STATEMENT) {
      return new StatementImpl(node);
    } else if (type == CONSTANTS) {
      return new StatementImpl(node);
    } else if (type == ECHO) {
      return new PhpEchoStatementImpl(node);
    } else if (type == THROW) {
      return new PhpThrowImpl(node);
    } else if (type == TOP_GROUP_STATEMENT) {
      return new GroupStatementSimpleImpl(node);
    } else if (type == GROUP_STATEMENT) {
      return new GroupStatementImpl(node);
    } else if (type == SWITCH) {
      return new PhpSwitchImpl(node);
    } else if (type == CASE) {
      return new PhpCaseImpl(node);
    } else if (type == CASE_DEFAULT) {
      return new PhpCaseImpl(node);
    } else if (type == ARRAY_CREATION_EXPRESSION) {
      return new ArrayCreationExpressionImpl(node);
    } else if (type == ARRAY_ACCESS_EXPRESSION) {
      return new ArrayAccessExpressionImpl(node);
    } else if (type == ARRAY_INDEX) {
      return new ArrayIndexImpl(node);
    } else if (type == EXPRESSION || type == CLOSURE) {
      return new PhpExpressionImpl(node);
    } else if (type == EXIT_EXPRESSION) {
      return new PhpExitImpl(node);
    } else if (type == DO_WHILE) {
      return new DoWhileImpl(node);
    } else if(type == FUNCTION){
      return new FunctionImpl(node);
    } else if(type == DEFINE){
      return new ConstantImpl(node);
    } else if(type == USE_LIST) {
      return new PhpUseListImpl(node);
    } else if(type == USE) {
      return new PhpUseImpl(node);
    } else if(type == TRAIT_USE_RULE) {
      return new PhpTraitUseRuleImpl(node);
    } else if(type == NS_REFERENCE) {
      return new PhpNamespaceReferenceImpl(node);
    } else if(type == PARAMETER_LIST){
      return new ParameterListImpl(node);
    } else if(type == PARAMETER){
      return new ParameterImpl(node);
    } else if(type == NEW_EXPRESSION){
      return new NewExpressionImpl(node);
    } else if(BINARY_EXPRESSIONS.contains(type)){
      return new BinaryExpressionImpl(node);
    } else if(UNARY_EXPRESSIONS.contains(type)){
      return new UnaryExpressionImpl(node);
    } else if(type == PARENTHESIZED_EXPRESSION){
      return new ParenthesizedExpression(node);
    } else if(type == TERNARY_EXPRESSION){
      return new TernaryExpressionImpl(node);
    } else if(type == SILENCE_EXPRESSION){
      return new UnaryExpressionImpl(node);
    } else if(type == ASSIGNMENT_EXPRESSION){
      return new AssignmentExpressionImpl(node);
    } else if(type == RETURN){
      return new PhpReturnImpl(node);
    } else if(type == SELF_ASSIGNMENT_EXPRESSION){
      return new SelfAssignmentExpressionImpl(node);
    } else if(type == INCLUDE_EXPRESSION){
      return new IncludeImpl(node);
    } else if(type == CLASS_METHOD){
      return new MethodImpl(node);
    } else if(type == NAMESPACE){
      return new PhpNamespaceImpl(node);
    } else if(type == CLASS){
      return new PhpClassImpl(node);
    } else  if(type == CATCH) {
      return new CatchImpl(node);
    } else if(type == FOREACH) {
      return new ForeachImpl(node);
    } else if(type == WHILE) {
      return new WhileImpl(node);
    } else if(type == GLOBAL) {
      return new GlobalImpl(node);
    } else if(type == STATIC_STATEMENT) {
      return new PhpStaticStatementImpl(node);
    } else if(type == MULTIASSIGNMENT_EXPRESSION) {
      return new MultiassignmentExpressionImpl(node);
    } else if(type == CLASS_FIELD) {
      return new FieldImpl(node);
    } else if(type == IF) {
      return new IfImpl(node);
    } else if(type == ELSE_IF) {
      return new ElseIfImpl(node);
    } else if(type == ELSE) {
      return new ElseImpl(node);
    } else if(type == FOR) {
      return new ForImpl(node);
    } else if(type == CLASS_REFERENCE) {
      return new ClassReferenceImpl(node);
    } else if(type == FIELD_REFERENCE) {
      return new FieldReferenceImpl(node);
    } else if(type == FUNCTION_CALL) {
      return new FunctionReferenceImpl(node);
    } else if(type == METHOD_REFERENCE) {
      return new MethodReferenceImpl(node);
    } else if(type == EXTENDS_LIST) {
      return new ExtendsListImpl(node);
    } else if(type == IMPLEMENTS_LIST) {
      return new ImplementsListImpl(node);
    } else if(type == CLASS_CONSTANT_REFERENCE){
      return new ClassConstantReferenceImpl(node);
    } else if(type == CONSTANT_REF){
      return new ConstantReferenceImpl(node);
    } else if(type == TRY){
      return new TryImpl(node);
    } else if(type == STRING) {
      return new StringLiteralExpressionImpl(node);
    } else if (type == NUMBER) {
      return new PhpExpressionImpl(node);
    } else if (type == HEREDOC) {
      return new StringLiteralExpressionImpl(node);
    } else if (type == BREAK) {
      return new PhpBreakImpl(node);
    } else if (type == CONTINUE) {
      return new PhpContinueImpl(node);
    } else if (type == MODIFIER_LIST) {
      return new PhpModifierListImpl(node);
    } else if (type == ISSET_EXPRESSION) {
      return new PhpIssetImpl(node);
    } else if (type == EMPTY_EXPRESSION) {
      return new PhpEmptyImpl(node);
    } else if (type == UNSET) {
      return new PhpUnsetImpl(node);
    } else if (type == EXIT_EXPRESSION) {
      return new PhpExitImpl(node);
    } else if (type == PRINT_EXPRESSION) {
      return new PhpPrintExpressionImpl(node);
    }

    // Every type not matched above, whether a PHP type or any other, is wrapped in the generic PHP
    // element.
    return new PhpPsiElementImpl(node);
  }
}
