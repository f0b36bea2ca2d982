/*
 * Rebuilds a model of the SQL statement that a chain of JDatabaseQuery builder calls produces, so
 * an injected fragment can be understood in context. Starting from one call, it finds the receiver
 * at the root of any call chain, resolves it to a declaration, and uses that declaration as the
 * key into the project-wide cache in JoomlaSQLCaches. On a cache miss it walks the control flow of
 * the enclosing function or file, and every supported call on the same root receiver fills one
 * clause of a fresh JDatabaseQuery. Argument text is turned into names by unwrapping driver quote
 * calls, flattening arrays and concatenations, and expanding the #__ table prefix.
 */
package com.jetbrains.php.joomla.injection.builder;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.joomla.injection.JDatabaseQueryInjector;
import com.jetbrains.php.joomla.injection.JoomlaSQLCaches;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;

import java.util.stream.Collectors;

public class JDbQueryAnalyzer {

  public static final JDbQueryAnalyzer INSTANCE = new JDbQueryAnalyzer();

  /**
   * The result is stored in the cache even when no scope holder is found, so later lookups for the
   * same root return that empty query.
   */
  public JDatabaseQuery doQuery(MemberReference reference) {
    JDatabaseQuery query = new JDatabaseQuery();

    // When MemberReferenceImpl reports a depth of exactly 200 for the reference, an empty query is
    // returned without touching the cache.
    if (MemberReferenceImpl.getDepth(reference) == 200) {
      return query;
    }

    // The cache key is the resolved root receiver, so every call made on the same $query variable
    // shares one cached model.
    PhpExpression classReference = getClassRef(reference);
    PsiElement startClass = getDeclaration(classReference);

    JDatabaseQuery cachedQuery = JoomlaSQLCaches.getInstance(reference.getProject()).SQL_CACHE.get(startClass);
    if (cachedQuery != null) {
      return cachedQuery;
    }

    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(reference);
    // Instructions are visited in control-flow order, so clauses that are set rather than merged
    // end up holding the last call seen.
    if (scopeHolder != null)
      PhpControlFlowUtil.processFlow(
        scopeHolder.getControlFlow(),
        new PhpInstructionProcessor() {

          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            FunctionReference functionReference = instruction.getFunctionReference();
            if (functionReference instanceof MethodReference && JDatabaseQueryInjector.isQueryClassMethodReference((MemberReference)functionReference)) {
              MethodReference methodReference = (MethodReference) functionReference;
              PsiElement declaration = getDeclaration(getClassRef(methodReference));
              // The root of the reference is computed again for every instruction; it matches only
              // calls whose own chain resolves to the same declaration.
              if (declaration != null && declaration.equals(getDeclaration(getClassRef(reference)))) {
                String name = methodReference.getName();
                if (name != null) {
                  // Each branch compares the name case-insensitively, so $query->FROM(...) is
                  // recorded just like from(...).
                  if (name.equalsIgnoreCase("from")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setFrom(new JDbQueryElement("from", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("join")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 1) {
                      String text = parameters[0].getText();
                      // The first argument's text, minus its first and last characters (the quotes
                      // of a literal), becomes the join type: 'LEFT' and '#__users' give "LEFT
                      // join" over the prefixed table name.
                      query.addJoin(new JDbQueryElement(text.substring(1, text.length() - 1) + " join", new JDbQueryElement(convertToNames(parameters[1]))));
                    }
                  }
                  if (name.equalsIgnoreCase("innerjoin")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.addJoin(new JDbQueryElement("inner join", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("outerjoin")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      parameters[0].getText();
                      query.addJoin(new JDbQueryElement("outer join", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("leftjoin")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.addJoin(new JDbQueryElement("left join", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("rightjoin")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      parameters[0].getText();
                      query.addJoin(new JDbQueryElement("right join", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("select")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      // Repeated select calls merge: a second select('b') adds an element to the
                      // existing select clause instead of replacing it.
                      if (query.getSelect() == null) {
                        query.setSelect(new JDbQueryElement("select", new JDbQueryElement(convertToNames(parameters[0]))));
                      }
                      else {
                        query.getSelect().myElements.add(new JDbQueryElement(convertToNames(parameters[0])));
                      }
                    }
                  }
                  if (name.equalsIgnoreCase("columns")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setColumns(new JDbQueryElement("()", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("insert")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setInsert(new JDbQueryElement("insert into", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("values")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setValues(new JDbQueryElement("()", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("where")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setWhere(new JDbQueryElement("where", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("delete")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      // A delete call records both the delete keyword and its argument as the from
                      // clause, overwriting any earlier from.
                      query.setDelete(new JDbQueryElement("delete"));
                      query.setFrom(new JDbQueryElement("from", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  if (name.equalsIgnoreCase("order")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      query.setOrder(new JDbQueryElement("order by", new JDbQueryElement(convertToNames(parameters[0]))));
                    }
                  }
                  // Group by merges like select, while update and set below keep only the first
                  // call seen.
                  if (name.equalsIgnoreCase("group")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      JDbQueryElement group = query.getGroup();
                      if (group != null) {
                        group.myElements.add(new JDbQueryElement(convertToNames(parameters[0])));
                      }
                      else {
                        query.setGroup(new JDbQueryElement("group by", new JDbQueryElement(convertToNames(parameters[0]))));
                      }
                    }
                  }
                  if (name.equalsIgnoreCase("update")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      JDbQueryElement update = query.getUpdate();
                      if (update == null) {
                        query.setUpdate(new JDbQueryElement("update", new JDbQueryElement(convertToNames(parameters[0]))));
                      }
                    }
                  }
                  if (name.equalsIgnoreCase("set")) {
                    PsiElement[] parameters = methodReference.getParameters();
                    if (parameters.length > 0) {
                      JDbQueryElement set = query.getSet();
                      if (set == null) {
                        query.setSet(new JDbQueryElement("set", new JDbQueryElement(convertToNames(parameters[0]))));
                      }
                    }
                  }
                }
              }
            }
            // Returning true lets the walk continue over every remaining instruction.
            return true;
          }
        }
      );
    JoomlaSQLCaches.getInstance(reference.getProject()).SQL_CACHE.put(startClass, query);
    return query;
  }

  /**
   * A PhpReference such as a $query variable resolves to its declaration, which may be null if
   * resolution fails; any other expression, such as a method call result, is used as is.
   */
  public PsiElement getDeclaration(PhpExpression classReference) {
    PsiElement declaration;
    if (classReference instanceof PhpReference) {
      declaration = ((PhpReference) classReference).resolve();
    }
    else {
      declaration = classReference;
    }
    return declaration;
  }

  /**
   * Walks down a chain like $db->getQuery(true)->select(...)->from(...) through supported
   * JDatabaseQuery calls until the receiver is something else, here the getQuery call.
   */
  public PhpExpression getClassRef(MemberReference reference) {
    PhpExpression classReference = reference.getClassReference();
    PhpExpression temp = classReference;
    while (classReference instanceof MemberReference && JDatabaseQueryInjector.isQueryClassMethodReference((MemberReference)classReference)) {
      classReference = ((MemberReference)classReference).getClassReference();
      // Stops the walk if it ever lands back on the first receiver, so a chain that returns to its
      // start cannot loop forever.
      if (temp == classReference) {
        break;
      }
    }
    return classReference;
  }

  /**
   * Selects the element values of an array literal, whose first child is the value expression read
   * below.
   */
  private static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE);

  /**
   * An array gives its values joined with commas, so array('a.id', 'a.title') becomes "a.id,
   * a.title"; a concatenation joins both sides with nothing between, so 'a.' . 'b' gives "a.b".
   */
  private static String convertToNames(PsiElement parameter) {
    parameter = unwrapQuoteMethod(parameter);

    if (parameter instanceof ArrayCreationExpression) {
      ArrayCreationExpression arrayCreationExpression = (ArrayCreationExpression) parameter;
      return PhpPsiUtil.getChildren(arrayCreationExpression, ARRAY_VALUE).stream()
        .map(i -> PhpCodeInsightUtil.toString(i.getFirstChild()))
        .collect(Collectors.joining(", "));
    } else
    if (parameter instanceof ConcatenationExpression) {
      PsiElement rightOperand = ((ConcatenationExpression) parameter).getRightOperand();
      PsiElement leftOperand = ((ConcatenationExpression) parameter).getLeftOperand();

      return convertToNames(leftOperand) + convertToNames(rightOperand);
    } else {
      return convertToTableNamesSingle(parameter);
    }
  }

  /**
   * Only one level of quote, quoteName or qn is removed, and a quote call with no arguments is
   * returned unchanged.
   */
  private static PsiElement unwrapQuoteMethod(PsiElement parameter) {
    if (parameter instanceof MethodReference && JDatabaseQueryInjector.isDbDriverQuote((MethodReference)parameter)) {
        PsiElement[] parameters = ((MethodReference)parameter).getParameters();
        if (parameters.length > 0) {
          parameter = parameters[0];
        }
    }
    return parameter;
  }

  /**
   * A literal yields its contents with each "#__" replaced by the project's database prefix, so
   * '#__users' with prefix jos_ becomes "jos_users"; a literal with no computable value gives an
   * empty string.
   */
  private static String convertToTableNamesSingle(PsiElement parameter) {
    parameter = unwrapQuoteMethod(parameter);
    if (parameter instanceof StringLiteralExpression) {
      String string = PhpCodeInsightUtil.toString(parameter);
      return string != null ? string.replaceAll("#__", JoomlaDataService.getDbPrefix(parameter.getProject())) : "";
    }

    // Anything not a literal is kept as a ${...} placeholder around its source text, so $table
    // becomes "${$table}".
    return "${" + parameter.getText() + "}";
  }

}
