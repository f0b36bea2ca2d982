/*
 * Turns a call whose second argument holds a closure into a foreach loop that fills a new result
 * array. applyFix locates the call, picks a result variable name not declared around it, and
 * chooses key and value loop variables from the closure parameters and the optional third
 * argument. It then builds the loop body from the closure's statements. replaceCallWithStatement
 * inserts the initialiser and the loop before the enclosing statement and puts the result variable
 * in place of the call. Every name choice goes through generateName.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpNameStyle;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertArrayFilterToLoopQuickFix extends PhpQuickFixBase {
  @Nls
  public static final String NAME = PhpBundle.message("quickfix.convert.arrayfilter.to.loop");
  public static final PhpConvertArrayFilterToLoopQuickFix INSTANCE = new PhpConvertArrayFilterToLoopQuickFix();

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // With the strict flag false, the start element itself counts when it is already a function
    // reference.
    FunctionReference arrayFilterCall = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, FunctionReference.INSTANCEOF);
    if (arrayFilterCall == null) {
      return;
    }

    PsiElement[] arguments = arrayFilterCall.getParameters();
    // With fewer than two arguments there is no callback to inline, so nothing changes.
    if (arguments.length < 2) {
      return;
    }

    // A callback given as a string or a variable has no Function child, so the fix stops here.
    Function closure = PhpPsiUtil.getChildByCondition(arguments[1], Function.INSTANCEOF);
    if (closure == null) {
      return;
    }

    GroupStatement statement = PhpPsiUtil.getChildByCondition(closure, GroupStatement.INSTANCEOF);
    if (statement == null) {
      return;
    }

    String resultArrayName = getResultArrayName(arrayFilterCall);
    // The third argument's text is compared literally, so only a bare ARRAY_FILTER_USE_KEY swaps
    // the parameter roles; any other text, including ARRAY_FILTER_USE_BOTH, keeps the value-first
    // order.
    Pair<String, String> pair = getKeyAndValueNames(arguments.length > 2 ? arguments[2].getText() : null, closure);
    String foreachBody = getForeachBody(statement, resultArrayName, pair.getFirst(), pair.getSecond());
    // When the closure does not end in a value return, the body is null and the code is left as it is.
    if (foreachBody == null) {
      return;
    }
    // Example: with result name r and the closure function($x){ return $x > 0; } over $xs, this
    // gives foreach($xs as $key => $x){\nif($x > 0){$r[$key] = $x;}}, which keeps each element's
    // original key.
    String template = String.format("foreach(%s as $%s => $%s){%s}",
                                    arguments[0].getText(), pair.getFirst(), pair.getSecond(),
                                    foreachBody);
    ForeachStatement foreach = PhpPsiElementFactory.createFromText(project, ForeachStatement.class, template);
    replaceCallWithStatement(project, arrayFilterCall, resultArrayName, foreach);
  }

  /**
   * Does nothing when the statement is null or the call has no enclosing Statement. Otherwise the
   * final order is the initialiser, then the loop, then the original statement, which now reads
   * the variable instead of the call.
   */
  public static void replaceCallWithStatement(@NotNull Project project,
                                              @NotNull FunctionReference functionCall,
                                              @NotNull String resultArrayName,
                                              @Nullable PsiElement statement) {
    if (statement == null) {
      return;
    }

    Statement parentStatement = PhpPsiUtil.getParentByCondition(functionCall, Statement.INSTANCEOF);
    if (parentStatement == null) {
      return;
    }

    // The other fix's restoreComments is run on the enclosing statement before any new element is
    // inserted around it.
    PhpConvertLoopToArrayMapQuickFix.restoreComments(parentStatement);
    PsiElement parent = parentStatement.getParent();
    // addBefore returns the inserted copy, which then anchors the loop so that the loop lands
    // between the initialiser and the original statement.
    PsiElement newAssignment = parent.addBefore(PhpPsiElementFactory.createStatement(project, "$" + resultArrayName + " = [];"), parentStatement);
    parent.addAfter(statement, newAssignment);
    // Example: return array_filter($xs, ...); becomes return $r; once the two new statements
    // precede it.
    functionCall.replace(PhpPsiElementFactory.createVariable(project, resultArrayName, true));
  }

  @NotNull
  public static String getResultArrayName(@NotNull FunctionReference arrayFilterCall) {
    Set<String> occupiedNames =
      StreamEx.of(VariableImpl.collectDeclarations(arrayFilterCall, false, null))
        .map(PhpNamedElement::getName)
        .toSet();

    String result = generateName(ContainerUtil.getFirstItem(PhpNameSuggestionUtil.nameByReference(arrayFilterCall, PhpNameStyle.DECAPITALIZE), "x"), occupiedNames);

    return result;
  }

  /**
   * Builds the loop body: all closure statements except the last one, followed by
   * a condition on the returned value that stores the element into the result array.
   * Returns null if the closure does not end with a return of a value.
   */
  @Nullable
  private static String getForeachBody(@Nullable GroupStatement closureBody,
                                       @NotNull String declaredArrayName,
                                       @NotNull String keyName,
                                       @NotNull String valueName) {
    if (closureBody == null) {
      return null;
    }

    List<PsiElement> statements = ContainerUtil.filter(closureBody.getStatements(), Statement.INSTANCEOF);
    // The limit of size minus one drops the last statement, which is the return consumed below;
    // Math.max keeps the limit at zero for an empty body.
    String bodyText =
      StreamEx.of(statements).limit(Math.max(0, statements.size() - 1))
        .map(PsiElement::getText).joining("\n");
    PhpReturn phpReturn = ObjectUtils.tryCast(ContainerUtil.getLastItem(statements), PhpReturn.class);
    PsiElement returnValue = phpReturn != null ? phpReturn.getArgument() : null;

    // Example: { $y = f($x); return $y > 0; } with result r, key key and value x gives "$y =
    // f($x);\nif($y > 0){$r[$key] = $x;}".
    return returnValue != null
      ? String
      .format("%s\nif(%s){$%s[$%s] = $%s;}",
              bodyText, returnValue.getText(), declaredArrayName, keyName, valueName)
      : null;
  }

  @NotNull
  private static Pair<String, String> getKeyAndValueNames(@Nullable String flagArgument, @NotNull Function closure) {
    Parameter[] parameters = closure.getParameters();
    String firstParameterName = parameters.length > 0 ? parameters[0].getName() : null;
    String secondParameterName = parameters.length > 1 ? parameters[1].getName() : null;

    Set<String> usedVariableNames =
      PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(closure, ContainerUtil.newHashSet(firstParameterName, secondParameterName));
    boolean keyFlagUsed = StringUtil.equals(flagArgument, "ARRAY_FILTER_USE_KEY");

    if (keyFlagUsed) {
      String keyName = generateName(firstParameterName, usedVariableNames, "key", "index");
      usedVariableNames.add(keyName);
      String valueName = generateName(secondParameterName, usedVariableNames, "item", "value");
      Pair pair = Pair.create(keyName, valueName);
      return pair;
    }

    String valueName = generateName(firstParameterName, usedVariableNames, "item", "value");
    usedVariableNames.add(valueName);
    String keyName = generateName(secondParameterName, usedVariableNames, "key", "index");
    Pair pair = Pair.create(keyName, valueName);
    return pair;
  }

  @NotNull
  public static String generateName(@Nullable String name, @NotNull Set<String> occupiedNames, String... preferedNames) {
    if (name != null && !occupiedNames.contains(name)) {
      return name;
    }

    String preferedUniqueName =
      StreamEx.of(preferedNames)
        .filter(preferedName -> {
          return !occupiedNames.contains(preferedName);
        }).findFirst().orElse(null);

    if (preferedUniqueName == null) {
      name = StreamEx.of(name, ArrayUtil.getFirstElement(preferedNames), occupiedNames.iterator().next())
        .nonNull()
        .findFirst()
        .orElse("x");

      return PhpNameUtil.unique(name, "", "", occupiedNames::contains);
    }

    return preferedUniqueName;
  }
}
