/*
 * Dispatches PHP syntax tree elements to one hook per element kind; each hook by default hands its
 * element to visitPhpElement, which hands it to the platform's visitElement, while visitPhpFile
 * alone goes to visitFile instead. No default passes through a broader hook such as
 * visitPhpExpression, visitPhpStatement or visitPhpTypeDeclaration, so a general hook sees an
 * element only when its accept() calls that hook directly. A subclass that overrides a hook
 * without calling super cuts the chain there, and in PhpRecursiveElementVisitor that also stops
 * the descent into the element's children, because that descent lives in visitElement.
 */
package com.jetbrains.php.lang.psi.visitors;

import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClone;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.PipeExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;

/**
 * A visitor over PHP elements: each element calls its own visitPhp method from accept(). By default each of
 * them goes on to visitPhpElement, and that to visitElement.
 */
public class PhpElementVisitor extends PsiElementVisitor {
  /**
   * A visitor that does nothing, for inspections that have nothing to check.
   */
  public static final PhpElementVisitor EMPTY = new PhpElementVisitor();

  /**
   * Catch-all for every default hook except visitPhpFile, so overriding this one method sees each
   * PHP element whose specific hook is left alone.
   */
  public void visitPhpElement(PhpPsiElement element) {
    // Reaching visitElement is what lets PhpRecursiveElementVisitor walk into children; an
    // override that returns without calling super keeps a recursive subclass from descending.
    visitElement(element);
  }

  /**
   * Goes straight to visitPhpElement, not to visitPhpExpression, so an override of
   * visitPhpExpression alone never sees what arrives here.
   */
  public void visitPhpArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
    visitPhpElement(arrayAccessExpression);
  }

  public void visitPhpArrayCreationExpression(ArrayCreationExpression arrayCreationExpression) {
    visitPhpElement(arrayCreationExpression);
  }

  public void visitPhpArrayHashElement(ArrayHashElement arrayHashElement) {
    visitPhpElement(arrayHashElement);
  }

  public void visitPhpArrayIndex(ArrayIndex arrayIndex) {
    visitPhpElement(arrayIndex);
  }

  /**
   * The defaults of visitPhpSelfAssignmentExpression and visitPhpMultiassignmentExpression do not
   * come here, so handling every assignment form takes all three overrides.
   */
  public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
    visitPhpElement(assignmentExpression);
  }

  /**
   * Separate from visitPhpAttributesList; neither default calls the other.
   */
  public void visitPhpAttribute(PhpAttribute phpAttribute) {
    visitPhpElement(phpAttribute);
  }

  public void visitPhpAttributesList(PhpAttributesList phpAttributesList) {
    visitPhpElement(phpAttributesList);
  }

  /**
   * Like the other expression hooks, its default skips visitPhpExpression.
   */
  public void visitPhpBinaryExpression(BinaryExpression binaryExpression) {
    visitPhpElement(binaryExpression);
  }

  /**
   * visitPhpBreak and visitPhpContinue share nothing but visitPhpElement, so code that handles
   * both kinds of jump needs both overrides.
   */
  public void visitPhpBreak(PhpBreak phpBreak) {
    visitPhpElement(phpBreak);
  }

  /**
   * Callable functions and callable methods have separate hooks whose defaults do not meet before
   * visitPhpElement.
   */
  public void visitPhpCallableFunction(PhpCallableFunction phpCallableFunction) {
    visitPhpElement(phpCallableFunction);
  }

  public void visitPhpCallableMethod(PhpCallableMethod phpCallableMethod) {
    visitPhpElement(phpCallableMethod);
  }

  public void visitPhpCase(PhpCase phpCase) {
    visitPhpElement(phpCase);
  }

  public void visitPhpCatch(Catch catchStatement) {
    visitPhpElement(catchStatement);
  }

  /**
   * In a recursive subclass, overriding this without calling super skips every element nested
   * inside the class.
   */
  public void visitPhpClass(PhpClass phpClass) {
    visitPhpElement(phpClass);
  }

  /**
   * Its default does not pass through visitPhpConstantReference, so class constant references need
   * their own override.
   */
  public void visitPhpClassConstantReference(ClassConstantReference classConstantReference) {
    visitPhpElement(classConstantReference);
  }

  public void visitPhpClassFieldsList(PhpClassFieldsList phpClassFieldsList) {
    visitPhpElement(phpClassFieldsList);
  }

  public void visitPhpClassReference(ClassReference classReference) {
    visitPhpElement(classReference);
  }

  public void visitPhpClone(PhpClone phpClone) {
    visitPhpElement(phpClone);
  }

  /**
   * Constant declarations and constant references have separate hooks; this one is for the
   * declaration.
   */
  public void visitPhpConstant(Constant constant) {
    visitPhpElement(constant);
  }

  public void visitPhpConstantReference(ConstantReference constantReference) {
    visitPhpElement(constantReference);
  }

  public void visitPhpContinue(PhpContinue phpContinue) {
    visitPhpElement(phpContinue);
  }

  /**
   * Each loop form, do-while, for, foreach and while, has its own hook with no shared default
   * besides visitPhpElement.
   */
  public void visitPhpDoWhile(DoWhile doWhile) {
    visitPhpElement(doWhile);
  }

  /**
   * The doc comment hooks also default to visitPhpElement, so a catch-all override there meets doc
   * tags, doc types and doc variables too and may have to filter them out.
   */
  public void visitPhpDocTag(PhpDocTag phpDocTag) {
    visitPhpElement(phpDocTag);
  }

  public void visitPhpDocType(PhpDocType phpDocType) {
    visitPhpElement(phpDocType);
  }

  public void visitPhpDocVariable(PhpDocVariable phpDocVariable) {
    visitPhpElement(phpDocVariable);
  }

  public void visitPhpEchoStatement(PhpEchoStatement phpEchoStatement) {
    visitPhpElement(phpEchoStatement);
  }

  /**
   * Else and elseif branches have their own hooks; visitPhpIf's default does not call them.
   */
  public void visitPhpElse(Else elseStatement) {
    visitPhpElement(elseStatement);
  }

  public void visitPhpElseIf(ElseIf elseIf) {
    visitPhpElement(elseIf);
  }

  public void visitPhpEmpty(PhpEmpty phpEmpty) {
    visitPhpElement(phpEmpty);
  }

  public void visitPhpEnumCase(PhpEnumCase phpEnumCase) {
    visitPhpElement(phpEnumCase);
  }

  public void visitPhpExit(PhpExit phpExit) {
    visitPhpElement(phpExit);
  }

  /**
   * No other default hook here forwards to this one; it runs only for elements whose accept()
   * calls it directly.
   */
  public void visitPhpExpression(PhpExpression phpExpression) {
    visitPhpElement(phpExpression);
  }

  /**
   * Unlike visitPhpFile, this default goes through visitPhpElement, so a catch-all override there
   * sees code fragments.
   */
  public void visitPhpExpressionCodeFragment(PhpExpressionCodeFragment phpExpressionCodeFragment) {
    visitPhpElement(phpExpressionCodeFragment);
  }

  /**
   * Field declarations and field references arrive at separate hooks.
   */
  public void visitPhpField(Field field) {
    visitPhpElement(field);
  }

  public void visitPhpFieldReference(FieldReference fieldReference) {
    visitPhpElement(fieldReference);
  }

  /**
   * Takes a PhpFieldType, and its default skips visitPhpTypeDeclaration and goes straight to
   * visitPhpElement.
   */
  public void visitPhpFieldTypeDeclaration(PhpFieldType phpFieldType) {
    visitPhpElement(phpFieldType);
  }

  /**
   * The only default that bypasses visitPhpElement: the file goes to the platform's visitFile, so
   * a visitPhpElement override never sees the file itself.
   */
  public void visitPhpFile(PhpFile phpFile) {
    visitFile(phpFile);
  }

  public void visitPhpFinally(Finally finallyStatement) {
    visitPhpElement(finallyStatement);
  }

  public void visitPhpFor(For forStatement) {
    visitPhpElement(forStatement);
  }

  public void visitPhpForeach(ForeachStatement foreachStatement) {
    visitPhpElement(foreachStatement);
  }

  /**
   * visitPhpMethod's default does not come here, so functions and methods need separate overrides.
   */
  public void visitPhpFunction(Function function) {
    visitPhpElement(function);
  }

  /**
   * Takes a FunctionReference; visitPhpMethodReference's default does not forward here.
   */
  public void visitPhpFunctionCall(FunctionReference functionReference) {
    visitPhpElement(functionReference);
  }

  public void visitPhpGlobal(Global global) {
    visitPhpElement(global);
  }

  public void visitPhpGoto(PhpGoto phpGoto) {
    visitPhpElement(phpGoto);
  }

  public void visitPhpGotoLabel(PhpGotoLabel phpGotoLabel) {
    visitPhpElement(phpGotoLabel);
  }

  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    visitPhpElement(groupStatement);
  }

  public void visitPhpIf(If ifStatement) {
    visitPhpElement(ifStatement);
  }

  public void visitPhpInclude(Include include) {
    visitPhpElement(include);
  }

  public void visitPhpIsset(PhpIsset phpIsset) {
    visitPhpElement(phpIsset);
  }

  public void visitPhpMatchExpression(PhpMatchExpression phpMatchExpression) {
    visitPhpElement(phpMatchExpression);
  }

  public void visitPhpMethod(Method method) {
    visitPhpElement(method);
  }

  public void visitPhpMethodReference(MethodReference methodReference) {
    visitPhpElement(methodReference);
  }

  public void visitPhpModifierList(PhpModifierList phpModifierList) {
    visitPhpElement(phpModifierList);
  }

  /**
   * Not forwarded to visitPhpAssignmentExpression by default.
   */
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    visitPhpElement(multiassignmentExpression);
  }

  /**
   * In a recursive subclass, an override that skips super also skips everything nested in the
   * namespace element.
   */
  public void visitPhpNamespace(PhpNamespace phpNamespace) {
    visitPhpElement(phpNamespace);
  }

  public void visitPhpNamespaceReference(PhpNamespaceReference phpNamespaceReference) {
    visitPhpElement(phpNamespaceReference);
  }

  public void visitPhpNewExpression(NewExpression newExpression) {
    visitPhpElement(newExpression);
  }

  /**
   * Single parameters and the parameter list have separate hooks; neither default calls the other.
   */
  public void visitPhpParameter(Parameter parameter) {
    visitPhpElement(parameter);
  }

  public void visitPhpParameterList(ParameterList parameterList) {
    visitPhpElement(parameterList);
  }

  public void visitPhpParenthesizedExpression(ParenthesizedExpression parenthesizedExpression) {
    visitPhpElement(parenthesizedExpression);
  }

  public void visitPhpPipeExpression(PipeExpression pipeExpression) {
    visitPhpElement(pipeExpression);
  }

  /**
   * Takes a PhpPrintExpression and, like the echo hook, defaults only to visitPhpElement.
   */
  public void visitPhpPrint(PhpPrintExpression phpPrintExpression) {
    visitPhpElement(phpPrintExpression);
  }


  /**
   * Return statements and return type declarations use separate hooks.
   */
  public void visitPhpReturn(PhpReturn phpReturn) {
    visitPhpElement(phpReturn);
  }

  /**
   * Its default skips visitPhpTypeDeclaration.
   */
  public void visitPhpReturnType(PhpReturnType phpReturnType) {
    visitPhpElement(phpReturnType);
  }

  /**
   * Not forwarded to visitPhpAssignmentExpression by default.
   */
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression selfAssignmentExpression) {
    visitPhpElement(selfAssignmentExpression);
  }

  /**
   * Like visitPhpExpression, this broad hook is not reached from any specific statement hook's
   * default.
   */
  public void visitPhpStatement(Statement statement) {
    visitPhpElement(statement);
  }

  public void visitPhpStaticStatement(PhpStaticStatement phpStaticStatement) {
    visitPhpElement(phpStaticStatement);
  }

  public void visitPhpStringLiteralExpression(StringLiteralExpression stringLiteralExpression) {
    visitPhpElement(stringLiteralExpression);
  }

  public void visitPhpSwitch(PhpSwitch phpSwitch) {
    visitPhpElement(phpSwitch);
  }

  public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
    visitPhpElement(ternaryExpression);
  }

  /**
   * The statement and expression forms of throw have separate hooks; handling every throw takes
   * both overrides.
   */
  public void visitPhpThrow(PhpThrow phpThrow) {
    visitPhpElement(phpThrow);
  }

  public void visitPhpThrowExpression(PhpThrowExpression phpThrowExpression) {
    visitPhpElement(phpThrowExpression);
  }

  public void visitPhpTraitUseRule(PhpTraitUseRule phpTraitUseRule) {
    visitPhpElement(phpTraitUseRule);
  }

  public void visitPhpTry(Try tryStatement) {
    visitPhpElement(tryStatement);
  }

  /**
   * visitPhpFieldTypeDeclaration and visitPhpReturnType do not forward here by default.
   */
  public void visitPhpTypeDeclaration(PhpTypeDeclaration phpTypeDeclaration) {
    visitPhpElement(phpTypeDeclaration);
  }

  public void visitPhpUnaryExpression(UnaryExpression unaryExpression) {
    visitPhpElement(unaryExpression);
  }

  public void visitPhpUnset(PhpUnset phpUnset) {
    visitPhpElement(phpUnset);
  }

  /**
   * A use list and its entries have separate hooks; neither default calls the other.
   */
  public void visitPhpUse(PhpUse phpUse) {
    visitPhpElement(phpUse);
  }

  public void visitPhpUseList(PhpUseList phpUseList) {
    visitPhpElement(phpUseList);
  }

  /**
   * Variables inside doc comments arrive at visitPhpDocVariable instead; neither hook calls the
   * other.
   */
  public void visitPhpVariable(Variable variable) {
    visitPhpElement(variable);
  }

  public void visitPhpWhile(While whileStatement) {
    visitPhpElement(whileStatement);
  }

  public void visitPhpYield(PhpYield phpYield) {
    visitPhpElement(phpYield);
  }
}
