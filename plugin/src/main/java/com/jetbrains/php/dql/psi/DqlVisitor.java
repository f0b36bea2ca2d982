/*
 * Base visitor for the Dql PSI tree, with one typed hook per element kind. Each hook's default
 * passes its argument to visitElement, and visitElement(DqlElement) passes it on to
 * PsiElementVisitor.visitElement. A subclass overrides only the kinds it acts on, and every kind
 * it leaves alone falls through to the same shared fallback. The class holds no state, so
 * instances put no order on calls and can be reused across trees.
 */
package com.jetbrains.php.dql.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses pick the node kinds they handle by overriding the matching visit methods. An
 * overriding method that still wants the generic handling must call super, or the fallback to
 * visitElement is skipped for that kind.
 */
public class DqlVisitor extends PsiElementVisitor
{
  /**
   * Each hook here has the same default. If one is overridden, only its own kind changes, and
   * every other kind keeps falling through to visitElement.
   */
  public void visitAbstractSchemaName(@NotNull DqlAbstractSchemaName o)
  {
    // Java overload resolution picks the most specific visitElement for the static type of o. When
    // that type is a DqlElement, the call lands in visitElement(DqlElement) below, so overriding
    // that one method intercepts this kind too.
    visitElement(o);
  }

  public void visitAggregateExpression(@NotNull DqlAggregateExpression o)
  {
    visitElement(o);
  }

  public void visitAliasIdentificationVariable(@NotNull DqlAliasIdentificationVariable o)
  {
    visitElement(o);
  }

  public void visitAliasResultVariable(@NotNull DqlAliasResultVariable o)
  {
    visitElement(o);
  }

  /**
   * The arithmetic hooks (expression, term, factor, primary) are separate entry points. Overriding
   * visitArithmeticExpression does not change how terms, factors or primaries are handled, because
   * each keeps its own fallback.
   */
  public void visitArithmeticExpression(@NotNull DqlArithmeticExpression o)
  {
    visitElement(o);
  }

  public void visitArithmeticFactor(@NotNull DqlArithmeticFactor o)
  {
    visitElement(o);
  }

  public void visitArithmeticPrimary(@NotNull DqlArithmeticPrimary o)
  {
    visitElement(o);
  }

  public void visitArithmeticTerm(@NotNull DqlArithmeticTerm o)
  {
    visitElement(o);
  }

  public void visitAssociationPathExpression(@NotNull DqlAssociationPathExpression o)
  {
    visitElement(o);
  }

  /**
   * Like every hook here, this one reads nothing from its argument and does not step into its
   * children. Any walk over subexpressions must be written in the subclass.
   */
  public void visitBetweenExpression(@NotNull DqlBetweenExpression o)
  {
    visitElement(o);
  }

  public void visitBooleanExpression(@NotNull DqlBooleanExpression o)
  {
    visitElement(o);
  }

  public void visitBooleanPrimary(@NotNull DqlBooleanPrimary o)
  {
    visitElement(o);
  }

  public void visitCaseExpression(@NotNull DqlCaseExpression o)
  {
    visitElement(o);
  }

  public void visitCaseOperand(@NotNull DqlCaseOperand o)
  {
    visitElement(o);
  }

  public void visitCoalesceExpression(@NotNull DqlCoalesceExpression o)
  {
    visitElement(o);
  }

  public void visitCollectionMemberExpression(@NotNull DqlCollectionMemberExpression o)
  {
    visitElement(o);
  }

  public void visitCollectionValuedAssociationField(@NotNull DqlCollectionValuedAssociationField o)
  {
    visitElement(o);
  }

  public void visitCollectionValuedPathExpression(@NotNull DqlCollectionValuedPathExpression o)
  {
    visitElement(o);
  }

  public void visitComparisonExpression(@NotNull DqlComparisonExpression o)
  {
    visitElement(o);
  }

  public void visitComparisonOperator(@NotNull DqlComparisonOperator o)
  {
    visitElement(o);
  }

  /**
   * The conditional hooks (expression, term, factor, primary) are independent of one another. A
   * subclass checking boolean structure usually overrides each level it needs.
   */
  public void visitConditionalExpression(@NotNull DqlConditionalExpression o)
  {
    visitElement(o);
  }

  public void visitConditionalFactor(@NotNull DqlConditionalFactor o)
  {
    visitElement(o);
  }

  public void visitConditionalPrimary(@NotNull DqlConditionalPrimary o)
  {
    visitElement(o);
  }

  public void visitConditionalTerm(@NotNull DqlConditionalTerm o)
  {
    visitElement(o);
  }

  public void visitCustomFunctionReturningDateTime(@NotNull DqlCustomFunctionReturningDateTime o)
  {
    visitElement(o);
  }

  public void visitCustomFunctionReturningNumeric(@NotNull DqlCustomFunctionReturningNumeric o)
  {
    visitElement(o);
  }

  public void visitCustomFunctionReturningString(@NotNull DqlCustomFunctionReturningString o)
  {
    visitElement(o);
  }

  public void visitDateTimeExpression(@NotNull DqlDateTimeExpression o)
  {
    visitElement(o);
  }

  public void visitDateTimePrimary(@NotNull DqlDateTimePrimary o)
  {
    visitElement(o);
  }

  /**
   * Delete, update and select statements, and their clauses, each have their own hook. Handling a
   * statement does not visit its clauses unless the subclass descends into them itself.
   */
  public void visitDeleteClause(@NotNull DqlDeleteClause o)
  {
    visitElement(o);
  }

  public void visitDeleteStatement(@NotNull DqlDeleteStatement o)
  {
    visitElement(o);
  }

  public void visitEmbeddedClassStateField(@NotNull DqlEmbeddedClassStateField o)
  {
    visitElement(o);
  }

  public void visitEmptyCollectionComparisonExpression(@NotNull DqlEmptyCollectionComparisonExpression o)
  {
    visitElement(o);
  }

  public void visitEntityExpression(@NotNull DqlEntityExpression o)
  {
    visitElement(o);
  }

  public void visitExistsExpression(@NotNull DqlExistsExpression o)
  {
    visitElement(o);
  }

  public void visitFieldIdentificationVariable(@NotNull DqlFieldIdentificationVariable o)
  {
    visitElement(o);
  }

  public void visitFromClause(@NotNull DqlFromClause o)
  {
    visitElement(o);
  }

  public void visitFunctionDeclaration(@NotNull DqlFunctionDeclaration o)
  {
    visitElement(o);
  }

  public void visitFunctionsReturningDateTime(@NotNull DqlFunctionsReturningDateTime o)
  {
    visitElement(o);
  }

  public void visitFunctionsReturningNumerics(@NotNull DqlFunctionsReturningNumerics o)
  {
    visitElement(o);
  }

  public void visitFunctionsReturningStrings(@NotNull DqlFunctionsReturningStrings o)
  {
    visitElement(o);
  }

  public void visitGeneralCaseExpression(@NotNull DqlGeneralCaseExpression o)
  {
    visitElement(o);
  }

  public void visitGroupByClause(@NotNull DqlGroupByClause o)
  {
    visitElement(o);
  }

  public void visitGroupByItem(@NotNull DqlGroupByItem o)
  {
    visitElement(o);
  }

  public void visitHavingClause(@NotNull DqlHavingClause o)
  {
    visitElement(o);
  }

  /**
   * Identification variables, their declarations and the alias and result variables are split into
   * separate hooks. A subclass that resolves names can therefore tell where a name is declared
   * from where it is used.
   */
  public void visitIdentificationVariable(@NotNull DqlIdentificationVariable o)
  {
    visitElement(o);
  }

  public void visitIdentificationVariableDeclaration(@NotNull DqlIdentificationVariableDeclaration o)
  {
    visitElement(o);
  }

  public void visitInExpression(@NotNull DqlInExpression o)
  {
    visitElement(o);
  }

  public void visitInParameter(@NotNull DqlInParameter o)
  {
    visitElement(o);
  }

  public void visitIndexBy(@NotNull DqlIndexBy o)
  {
    visitElement(o);
  }

  /**
   * Input, named and positional parameters each get their own hook. Overriding visitInputParameter
   * alone leaves named and positional parameters on the default fallback.
   */
  public void visitInputParameter(@NotNull DqlInputParameter o)
  {
    visitElement(o);
  }

  public void visitInstanceOfExpression(@NotNull DqlInstanceOfExpression o)
  {
    visitElement(o);
  }

  public void visitInstanceOfParameter(@NotNull DqlInstanceOfParameter o)
  {
    visitElement(o);
  }

  public void visitJoinAssociationDeclaration(@NotNull DqlJoinAssociationDeclaration o)
  {
    visitElement(o);
  }

  public void visitJoinAssociationPathExpression(@NotNull DqlJoinAssociationPathExpression o)
  {
    visitElement(o);
  }

  public void visitJoinBody(@NotNull DqlJoinBody o)
  {
    visitElement(o);
  }

  public void visitLikeExpression(@NotNull DqlLikeExpression o)
  {
    visitElement(o);
  }

  public void visitLiteral(@NotNull DqlLiteral o)
  {
    visitElement(o);
  }

  public void visitNamedParameter(@NotNull DqlNamedParameter o)
  {
    visitElement(o);
  }

  public void visitNewObjectArg(@NotNull DqlNewObjectArg o)
  {
    visitElement(o);
  }

  public void visitNewObjectExpression(@NotNull DqlNewObjectExpression o)
  {
    visitElement(o);
  }

  public void visitNewValue(@NotNull DqlNewValue o)
  {
    visitElement(o);
  }

  public void visitNullComparisonExpression(@NotNull DqlNullComparisonExpression o)
  {
    visitElement(o);
  }

  public void visitNullIfExpression(@NotNull DqlNullIfExpression o)
  {
    visitElement(o);
  }

  public void visitOrderByClause(@NotNull DqlOrderByClause o)
  {
    visitElement(o);
  }

  public void visitOrderByItem(@NotNull DqlOrderByItem o)
  {
    visitElement(o);
  }

  public void visitPartialFieldSet(@NotNull DqlPartialFieldSet o)
  {
    visitElement(o);
  }

  public void visitPartialObjectExpression(@NotNull DqlPartialObjectExpression o)
  {
    visitElement(o);
  }

  public void visitPositionalParameter(@NotNull DqlPositionalParameter o)
  {
    visitElement(o);
  }

  public void visitQuantifiedExpression(@NotNull DqlQuantifiedExpression o)
  {
    visitElement(o);
  }

  public void visitRangeVariableDeclaration(@NotNull DqlRangeVariableDeclaration o)
  {
    visitElement(o);
  }

  public void visitResultVariable(@NotNull DqlResultVariable o)
  {
    visitElement(o);
  }

  public void visitScalarExpression(@NotNull DqlScalarExpression o)
  {
    visitElement(o);
  }

  public void visitSelectClause(@NotNull DqlSelectClause o)
  {
    visitElement(o);
  }

  public void visitSelectExpression(@NotNull DqlSelectExpression o)
  {
    visitElement(o);
  }

  /**
   * With no override, a select statement takes the same default path as any other kind. It gets no
   * special root handling here.
   */
  public void visitSelectStatement(@NotNull DqlSelectStatement o)
  {
    visitElement(o);
  }

  public void visitSimpleArithmeticExpression(@NotNull DqlSimpleArithmeticExpression o)
  {
    visitElement(o);
  }

  public void visitSimpleCaseExpression(@NotNull DqlSimpleCaseExpression o)
  {
    visitElement(o);
  }

  public void visitSimpleConditionalExpression(@NotNull DqlSimpleConditionalExpression o)
  {
    visitElement(o);
  }

  public void visitSimpleEntityExpression(@NotNull DqlSimpleEntityExpression o)
  {
    visitElement(o);
  }

  public void visitSimpleSelectClause(@NotNull DqlSimpleSelectClause o)
  {
    visitElement(o);
  }

  public void visitSimpleSelectExpression(@NotNull DqlSimpleSelectExpression o)
  {
    visitElement(o);
  }

  public void visitSimpleStateField(@NotNull DqlSimpleStateField o)
  {
    visitElement(o);
  }

  public void visitSimpleWhenClause(@NotNull DqlSimpleWhenClause o)
  {
    visitElement(o);
  }

  public void visitSingleValuedAssociationField(@NotNull DqlSingleValuedAssociationField o)
  {
    visitElement(o);
  }

  public void visitSingleValuedAssociationPathExpression(@NotNull DqlSingleValuedAssociationPathExpression o)
  {
    visitElement(o);
  }

  public void visitSingleValuedPathExpression(@NotNull DqlSingleValuedPathExpression o)
  {
    visitElement(o);
  }

  public void visitStateField(@NotNull DqlStateField o)
  {
    visitElement(o);
  }

  public void visitStateFieldPathExpression(@NotNull DqlStateFieldPathExpression o)
  {
    visitElement(o);
  }

  public void visitStringExpression(@NotNull DqlStringExpression o)
  {
    visitElement(o);
  }

  public void visitStringPrimary(@NotNull DqlStringPrimary o)
  {
    visitElement(o);
  }

  /**
   * Subselect hooks are separate from the top-level select hooks. Code written for select clauses
   * does not run for subselects unless those hooks are overridden as well.
   */
  public void visitSubselect(@NotNull DqlSubselect o)
  {
    visitElement(o);
  }

  public void visitSubselectFromClause(@NotNull DqlSubselectFromClause o)
  {
    visitElement(o);
  }

  public void visitSubselectIdentificationVariableDeclaration(@NotNull DqlSubselectIdentificationVariableDeclaration o)
  {
    visitElement(o);
  }

  public void visitUpdateClause(@NotNull DqlUpdateClause o)
  {
    visitElement(o);
  }

  public void visitUpdateItem(@NotNull DqlUpdateItem o)
  {
    visitElement(o);
  }

  public void visitUpdateStatement(@NotNull DqlUpdateStatement o)
  {
    visitElement(o);
  }

  public void visitWhenClause(@NotNull DqlWhenClause o)
  {
    visitElement(o);
  }

  public void visitWhereClause(@NotNull DqlWhereClause o)
  {
    visitElement(o);
  }

  /**
   * The name, identifier, integer and namespace reference hooks cover leaf-like kinds. Their
   * default is the same forward to visitElement.
   */
  public void visitAliasedName(@NotNull DqlAliasedName o)
  {
    visitElement(o);
  }

  public void visitCustomFunctionName(@NotNull DqlCustomFunctionName o)
  {
    visitElement(o);
  }

  public void visitFullyQualifiedName(@NotNull DqlFullyQualifiedName o)
  {
    visitElement(o);
  }

  public void visitIdentifier(@NotNull DqlIdentifier o)
  {
    visitElement(o);
  }

  public void visitInteger(@NotNull DqlInteger o)
  {
    visitElement(o);
  }

  /**
   * This is the last typed hook. A new element kind needs a matching method here, or it gets no
   * typed entry point.
   */
  public void visitNamespaceReferenceExpression(@NotNull DqlNamespaceReferenceExpression o)
  {
    visitElement(o);
  }

  /**
   * This shared fallback takes over wherever a typed hook is left unchanged. Overriding it gives a
   * subclass one place to handle every such kind, and the typed argument lets that code use the
   * Dql element type.
   */
  public void visitElement(@NotNull DqlElement o)
  {
    // The element is handed to the platform visitor's generic handler, so whatever
    // PsiElementVisitor does by default still runs. Dropping this call in an override would cut
    // that default off for every kind that falls back here.
    super.visitElement(o);
  }
}
