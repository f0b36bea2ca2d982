/*
 * Offers array-key completions inside PHP index expressions, using the column names of SQL SELECT
 * statements injected into string literals that flow into the indexed value. The provider hands
 * the indexed expression to tryFetchSqlStatements, which walks method-call chains and call
 * arguments. It also follows earlier assignments of variables, found through control flow, up to a
 * configured number of hops. The first non-empty set of statements found wins. Column names come
 * from each query's resolved table type, and lookup elements that sit inside a string literal are
 * swapped for plain ones.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.database.types.DasTableType;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlSelectStatement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.completion.expectedArguments.PhpExpectedFunctionScalarArgumentLookupElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Suggest fields on PHP arrays by tracking a little bit how SQL results get into such arrays
 * through e.g. {@code DB::prepare('select id from table')->fetchAll(ASSOC)[...]}.
 */
final class PhpSqlSelectedFieldsCompletionContributor extends CompletionContributor {
  PhpSqlSelectedFieldsCompletionContributor() {
    // Matches a caret token whose grandparent is an ArrayIndex, such as the literal inside
    // $row['|'].
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpSqlSelectedFieldsCompletionProvider()
    );
  }

  private static class PhpSqlSelectedFieldsCompletionProvider extends PhpUsageContextArrayIndexCompletionProviderBase {
    @Override
    protected Stream<LookupElement> getLookupElements(PhpPsiElement parent, Collection<String> arrayIndexKeysFromUsageContext) {
      // The base class builds the lookup elements from the keys, and each one is then passed
      // through remapLookupElement.
      return super.getLookupElements(parent, arrayIndexKeysFromUsageContext)
        .map(PhpSqlSelectedFieldsCompletionContributor::remapLookupElement);
    }

    @Override
    protected Collection<String> getArrayIndexKeysFromUsageContext(@NotNull PsiElement variable) {
      // The advanced setting caps how many variable-to-assignment hops the search may take. Column
      // names from all found statements are merged into a set, so a column selected twice is
      // offered once.
      return tryFetchSqlStatements(variable, AdvancedSettings.getInt("php.sql.completion.recursive.jumps.limit"))
        .stream().flatMap(statement -> getSelectedColumnNames(statement).stream()).collect(Collectors.toSet());
    }
  }

  private static LookupElement remapLookupElement(LookupElement e) {
    // A scalar-argument element that is inside a string literal becomes a plain element with only
    // its lookup string; every other element is returned unchanged.
    return e instanceof PhpExpectedFunctionScalarArgumentLookupElement &&
           ((PhpExpectedFunctionScalarArgumentLookupElement)e).isInsideStringLiteral() ?
           LookupElementBuilder.create(e.getLookupString()) : e;
  }

  private static Collection<String> getSelectedColumnNames(SqlSelectStatement statement) {
    SqlQueryExpression expression = statement.getQueryExpression();
    // Only a query whose DAS type is a table type yields columns; any other type, or a missing
    // query expression, gives an empty list.
    if (expression != null && expression.getDasType() instanceof DasTableType) {
      return getColumnNames((DasTableType)expression.getDasType());
    }
    else {
      return Collections.emptyList();
    }
  }

  private static @NotNull Collection<String> getColumnNames(DasTableType t) {
    // Reads names at indexes 0 to count-1 into a set, so duplicate column names collapse and a
    // zero-column type gives an empty set.
    return IntStream.range(0, t.getColumnCount()).mapToObj(i -> t.getColumnName(i)).collect(Collectors.toSet());
  }

  private static Collection<SqlSelectStatement> getSqlSelectStatements(PsiElement parameter) {
    Collection<SqlSelectStatement> res = new HashSet<>();
    for (StringLiteralExpression expression : PhpPsiUtil.findChildrenNonStrict(parameter, StringLiteralExpression.class)) {
      List<Pair<PsiElement, TextRange>> files =
        InjectedLanguageManager.getInstance(parameter.getProject()).getInjectedPsiFiles(expression);
      // A null result means no language is injected into this literal, so it is skipped.
      if (files == null) continue; // no injection
      for (Pair<PsiElement, TextRange> file : files) {
        // Only SQL injections count, and every SELECT statement inside one is collected, including
        // nested subqueries.
        if (file.first instanceof SqlFile) {
          res.addAll(PsiTreeUtil.findChildrenOfType(file.first, SqlSelectStatement.class));
        }
      }
    }
    return res;
  }

  private static Collection<SqlSelectStatement> tryFetchSqlStatements(PsiElement element, int assignmentJumpsLeft) {
    // A literal or concatenation ends this branch of the search and uses no assignment hops.
    if (element instanceof StringLiteralExpression || element instanceof ConcatenationExpression) {
      return getSqlSelectStatements(element);
    }
    else {
      // Walks a chain from right to left. For $db->prepare('select id from t')->fetchAll(), the
      // arguments of fetchAll are searched first, then those of prepare. The loop stops at the
      // first receiver that is not a method call.
      for (; element instanceof MethodReference; element = ((MethodReference)element).getClassReference()) {
        // check for fetchAll method call chain
        // recursively inspect all parameters of all method calls
        Collection<SqlSelectStatement> statements = tryFetchSqlStatements((FunctionReference)element, assignmentJumpsLeft);
        if (!statements.isEmpty()) return statements;
      }

      // A plain function call, either at the root of a chain or passed in directly, has its
      // arguments searched too.
      if (element instanceof FunctionReference) {
        Collection<SqlSelectStatement> sqlSelectStatements = tryFetchSqlStatements((FunctionReference)element, assignmentJumpsLeft);
        if (!sqlSelectStatements.isEmpty()) return sqlSelectStatements;
      }

      // Each value assigned before this access is tried with one hop fewer, so a budget of 0 never
      // follows variables and the hop count bounds how deep assignments are chased.
      if (assignmentJumpsLeft > 0 && element instanceof Variable) {
        for (PsiElement value : getAssignedValues((Variable)element)) {
          Collection<SqlSelectStatement> statements = tryFetchSqlStatements(value, assignmentJumpsLeft - 1);
          if (!statements.isEmpty()) return statements;
        }
      }

      // An empty set means nothing was found; callers test isEmpty and move on to their next
      // candidate.
      return Collections.emptySet();
    }
  }

  /**
   * Arguments are tried in order with the same hop budget, and the first non-empty result is
   * returned.
   */
  private static Collection<SqlSelectStatement> tryFetchSqlStatements(FunctionReference element, int assignmentJumps) {
    for (PsiElement parameter : element.getParameters()) {
      Collection<SqlSelectStatement> sqlSelectStatements = tryFetchSqlStatements(parameter, assignmentJumps);
      if (!sqlSelectStatements.isEmpty()) return sqlSelectStatements;
    }

    return Collections.emptySet();
  }

  private static Collection<PsiElement> getAssignedValues(Variable target) {
    PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(target, PhpAccessVariableInstruction.class);
    // A variable with no access instruction in the flow graph has no known assignments.
    if (instruction == null) {
      return Collections.emptyList();
    }

    Collection<PsiElement> res = new HashSet<>();
    // Visits the accesses that come before this one. Each write records its value and returns
    // false, which stops the walk there, while reads defer to the base processor.
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.getAccess().isWrite()) {
          PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
          if (assignedValue != null)  {
            res.add(assignedValue);
          } else if (instruction.getAnchor().getParent() instanceof ForeachStatement)  {
            ForeachStatement foreach = (ForeachStatement)instruction.getAnchor().getParent();
            // Only the value variable maps to the array; for foreach ($rows as $k => $row), a
            // write to $k adds nothing.
            if (foreach.getValue() == instruction.getAnchor()) {
              ContainerUtil.addIfNotNull(res, foreach.getArray());
            }
          }
          return false;
        } else {
          return super.processAccessVariableInstruction(instruction);
        }
      }
    });

    return res;
  }
}
