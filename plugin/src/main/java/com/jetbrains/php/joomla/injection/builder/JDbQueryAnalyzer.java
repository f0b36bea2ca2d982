/*
 * Builds a text model of the SQL that a Joomla query object is assembled into, by scanning the
 * enclosing scope's control flow for builder calls made on that same object. doQuery finds the
 * root receiver of the given call through getClassRef and getDeclaration. It then walks the call
 * instructions of the scope, and for each call whose chain resolves to the same declaration it
 * records the arguments in a JDatabaseQuery as JDbQueryElement trees. convertToNames flattens
 * arguments into text: it unwraps driver quote calls, joins arrays and concatenations, and keeps
 * non-literal expressions as ${...} placeholders. Results are cached per declaration in
 * JoomlaSQLCaches.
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

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class JDbQueryAnalyzer {

  public static final JDbQueryAnalyzer INSTANCE = new JDbQueryAnalyzer();
  /**
   * Selects the value entries among an array literal's direct children for convertToNames.
   */
  private static final Condition<PsiElement> ARRAY_VALUE = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.ARRAY_VALUE);


  /**
   * Returns the query model for the object that methodReference is called on. The processor below
   * always returns true, so the model reflects the matching calls found in the whole flow, not
   * only those before methodReference.
   */
  public JDatabaseQuery doQuery(MemberReference methodReference) {

    final JDatabaseQuery query = new JDatabaseQuery();

    // When MemberReferenceImpl.getDepth reports 100 for the reference, the empty query is returned
    // without reading or filling the cache.
    if (MemberReferenceImpl.getDepth(methodReference) == 100) {
      return query;
    }

    // The root receiver, such as $query in $query->select('a')->from('t'), is resolved to its
    // declaration, which serves as the cache key. If it resolves to null, the result is neither
    // read from nor stored in the cache.
    final PhpExpression classReference = getClassRef(methodReference);
    final PsiElement decl = getDeclaration(classReference);

    final JDatabaseQuery cachedQuery = decl != null ? JoomlaSQLCaches.getInstance(methodReference.getProject()).SQL_CACHE
      .get(decl) : null;

    // A hit returns the stored model as is, so all chains on the same declaration share the model
    // built on the first request.
    if (cachedQuery != null) {
      return cachedQuery;
    }

    // Without a scope holder the walk is skipped, and the empty query is still cached under decl
    // below.
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(methodReference);
    if (scopeHolder != null) {
      PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {

          final FunctionReference functionReference = instruction.getFunctionReference();

          // Only query-class method calls are considered. Comparing the resolved roots of both
          // chains keeps calls on other query objects in the same scope out of this model.
          if (functionReference instanceof MethodReference && JDatabaseQueryInjector.isQueryClassMethodReference((MemberReference)functionReference)) {
            MemberReference memberReference = (MemberReference)functionReference;

            final MethodReference mr = (MethodReference)memberReference;
            final PhpExpression rightSide = getClassRef(mr);
            final PsiElement dclRight = getDeclaration(rightSide);
            final PhpExpression leftSide = getClassRef(methodReference);
            final PsiElement dclLeft = getDeclaration(leftSide);

            if (dclRight != null && dclRight.equals(dclLeft)) {


              // Names are matched case-insensitively, and each branch below ignores calls with too
              // few arguments for it.
              final String name = mr.getName();

              if (null != name) {
                // from replaces any earlier value, so with two from calls the one visited last
                // wins.
                if (name.equalsIgnoreCase("from")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setFrom(new JDbQueryElement("from", queryPart));
                  }
                }


                // join takes the join type first and the table second, so it needs at least two
                // arguments; each call appends a new element.
                if (name.equalsIgnoreCase("join")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 1) {
                    // The type argument is rendered like other arguments. For example 'LEFT' with
                    // table '#__users' adds an element named "LEFT join".
                    final String joinMethod = JDbQueryAnalyzer.convertToNames(parameters[0]);
                    // the rendered join type already has no quotes
                    queryPart = new JDbQueryElement(joinMethod + " join",
                                                    new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[1])));
                    query.addJoin(queryPart);
                  }
                }


                // The fixed-type join helpers need only the table and, like join, append in visit
                // order.
                if (name.equalsIgnoreCase("innerjoin")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement("inner join", new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    query.addJoin(queryPart);
                  }
                }

                if (name.equalsIgnoreCase("outerjoin")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    parameters[0].getText();
                    queryPart = new JDbQueryElement("outer join", new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    query.addJoin(queryPart);
                  }
                }

                if (name.equalsIgnoreCase("leftjoin")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement("left join", new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    query.addJoin(queryPart);
                  }
                }

                if (name.equalsIgnoreCase("rightjoin")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    parameters[0].getText();
                    queryPart = new JDbQueryElement("right join", new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    query.addJoin(queryPart);
                  }
                }


                // select accumulates: the first call creates the select element and later calls
                // add children. For example, select('a.id') then select('a.title') renders as
                // 'select a.id , a.title ' through JDbQueryElement.toString.
                if (name.equalsIgnoreCase("select")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {

                    if (query.getSelect() == null) {
                      queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                      query.setSelect(new JDbQueryElement("select", queryPart));
                    }
                    else {
                      query.getSelect().myElements.add(new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    }
                  }

                }

                // columns and values are wrapped in a '()' element, which toString renders as a
                // parenthesised list; a later call replaces an earlier one.
                if (name.equalsIgnoreCase("columns")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setColumns(new JDbQueryElement("()", queryPart));
                  }
                }


                // insert replaces any earlier target.
                if (name.equalsIgnoreCase("insert")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setInsert(new JDbQueryElement("insert into", queryPart));
                  }
                }

                if (name.equalsIgnoreCase("values")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setValues(new JDbQueryElement("()", queryPart));
                  }
                }


                // Each where call replaces the previous one, so only the last condition visited is
                // kept.
                if (name.equalsIgnoreCase("where")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setWhere(new JDbQueryElement("where", queryPart));
                  }
                }


                // delete marks the query and stores its argument as the from part, overwriting a
                // from set earlier; a later from call overwrites it in turn.
                if (name.equalsIgnoreCase("delete")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    query.setDelete(new JDbQueryElement("delete"));
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setFrom(new JDbQueryElement("from", queryPart));
                  }
                }


                // order replaces an earlier value, while group accumulates children like select.
                if (name.equalsIgnoreCase("order")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                    query.setOrder(new JDbQueryElement("order by", queryPart));
                  }
                }


                if (name.equalsIgnoreCase("group")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {
                    final JDbQueryElement inner = query.getGroup();

                    if (inner != null) {
                      inner.myElements.add(new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0])));
                    }
                    else {
                      queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                      query.setGroup(new JDbQueryElement("group by", queryPart));
                    }
                  }
                }


                // update and set keep the first value visited and ignore later calls, unlike from
                // and where.
                if (name.equalsIgnoreCase("update")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {

                    final JDbQueryElement update = query.getUpdate();

                    if (update == null) {
                      queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                      query.setUpdate(new JDbQueryElement("update", queryPart));
                    }
                  }
                }


                if (name.equalsIgnoreCase("set")) {
                  JDbQueryElement queryPart;
                  final PsiElement[] parameters = mr.getParameters();

                  if (parameters.length > 0) {

                    final JDbQueryElement set = query.getSet();

                    if (set == null) {
                      queryPart = new JDbQueryElement(JDbQueryAnalyzer.convertToNames(parameters[0]));
                      query.setSet(new JDbQueryElement("set", queryPart));
                    }
                  }
                }

              }
            }
          }
          // Returning true lets the walk continue through the remaining instructions.
          return true;
        }
      });
    }

    // The model is stored even when empty, so later lookups for the same declaration reuse it.
    if (decl != null) {
      JoomlaSQLCaches.getInstance(methodReference.getProject()).SQL_CACHE.put(decl, query);
    }

    return query;
  }

  /**
   * References such as variables are resolved to their target, which is null when resolution
   * fails. Any other expression, including null, is returned unchanged and acts as its own key.
   */
  @Nullable
  public PsiElement getDeclaration(PhpExpression classReference) {
    PsiElement dcl;
    if (classReference instanceof PhpReference) {
      dcl = ((PhpReference)classReference).resolve();
    }
    else {
      dcl = classReference;
    }

    return dcl;
  }

  /**
   * Walks down the receiver chain past each query-class call. For example, starting at from in
   * $query->select('a')->from('t'), the receiver select('a') is such a call, so the walk continues
   * and returns $query.
   */
  public PhpExpression getClassRef(MemberReference memberReference) {
    PhpExpression classReference = memberReference.getClassReference();
    PhpExpression temp = classReference;

    while (classReference instanceof MemberReference
           && JDatabaseQueryInjector.isQueryClassMethodReference((MemberReference)classReference)) {
      classReference = ((MemberReference)classReference).getClassReference();
      // The walk stops if it arrives back at the receiver it started from.
      if (temp == classReference) {
        break;
      }
    }

    return classReference;
  }

  /**
   * Renders an argument as SQL text. An array literal becomes its values joined with ', ', so
   * array('a.id', 'a.title') gives 'a.id, a.title'. A concatenation is rendered operand by operand
   * with no separator, so 'a.' . $col gives 'a.${$col}'. Anything else goes to
   * convertToTableNamesSingle.
   */
  private static String convertToNames(PsiElement parameter) {
    parameter = unwrapQuoteMethod(parameter);
    if (parameter instanceof ArrayCreationExpression) {
      final ArrayCreationExpression arr = (ArrayCreationExpression)parameter;
      // Array values are converted one by one, the same way as single arguments.
      final Collection<PsiElement> arrayValues = PhpPsiUtil.getChildren(arr, ARRAY_VALUE);
      return arrayValues.stream().map(i -> convertToNames(i.getFirstChild())).collect(Collectors.joining(", "));
    }
    if (parameter instanceof ConcatenationExpression) {

      final PsiElement right = ((ConcatenationExpression)parameter).getRightOperand();
      final PsiElement left = ((ConcatenationExpression)parameter).getLeftOperand();

      return convertToNames(left) + convertToNames(right);
    }
    return convertToTableNamesSingle(parameter);
  }

  /**
   * A database driver quote call with at least one argument is replaced by its first argument, so
   * the quoted value is rendered instead of the call. A quote call without arguments, or any other
   * element, is returned unchanged.
   */
  private static PsiElement unwrapQuoteMethod(PsiElement parameter) {
    if (parameter instanceof MethodReference && JDatabaseQueryInjector.isDbDriverQuote((MethodReference)parameter)) {
      final MethodReference quoted = (MethodReference)parameter;
      final PsiElement[] parameters = quoted.getParameters();
      if (parameters.length > 0) {
        parameter = parameters[0];
      }
    }
    return parameter;
  }

  /**
   * String literals yield their value with each '#__' replaced by the project's database prefix
   * from JoomlaDataService, or an empty string when toString gives null. Any other element becomes
   * a ${...} placeholder around its source text, and a null element gives '${}'.
   */
  private static String convertToTableNamesSingle(PsiElement parameter) {
    parameter = unwrapQuoteMethod(parameter);
    if (parameter instanceof StringLiteralExpression) {
      String text = PhpCodeInsightUtil.toString(parameter);

      return text != null ? text.replaceAll("#__", JoomlaDataService.getDbPrefix(parameter.getProject())) : "";
    }
    else if (parameter != null) {
      return "${" + parameter.getText() + "}";
    }
    return "${}";
  }
}
