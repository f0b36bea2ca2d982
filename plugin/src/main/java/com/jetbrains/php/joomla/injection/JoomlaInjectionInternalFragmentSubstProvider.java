/*
 * Rewrites one injected SQL fragment so the SQL parser sees each Joomla table-prefix marker "#__"
 * replaced by the configured database prefix. When the string is an argument of a query-builder
 * call, the fragment is also wrapped in SQL text rebuilt from that builder's other calls.
 * getInternalFragmentsSubstitutions cuts the fragment at each marker into consecutive injection
 * pieces whose suffix is the database prefix, and puts the builder prefix before the first piece
 * and the builder suffix after the last. generatePrefix and generateSuffix each ask
 * JDbQueryAnalyzer for the query's clauses and choose their text by the name of the method that
 * receives the fragment. Null is returned when the Joomla service is disabled, the language is not
 * SQL, or there is neither a marker nor a builder call.
 */
package com.jetbrains.php.joomla.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryAnalyzer;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoomlaInjectionInternalFragmentSubstProvider {
  @Nullable
  public static Collection<PhpInjectionUtil.PhpInjectionInfo> getInternalFragmentsSubstitutions(@NotNull PhpInjectionUtil.PhpInjectionInfo injectionInfo, @NotNull Language language) {
    //
    // For the SQL queries all '#__' prefixes will be replaced by the table prefix defined in the settings.
    // If we can find the builder all table prefixes will be unified and concatenated with the builder fragments.
    //
    Project project = injectionInfo.getHost().getProject();
    // Nothing is substituted unless Joomla support is enabled for the project; null tells the
    // caller to keep the original injection.
    JoomlaDataService service = JoomlaDataService.getInstance(project);
    if (!service.isEnabled()) {
      return null;
    }
    // Offsets found in the text below are relative to the range start; adding shiftOffset turns
    // them back into host offsets.
    int shiftOffset = injectionInfo.getRange().getStartOffset();
    // Any language whose display name contains "SQL" qualifies; every other language falls through
    // to null.
    if (language.getDisplayName().contains("SQL")) {
      String text = injectionInfo.getRange().substring(injectionInfo.getHost().getText());
      int nextPrefix = text.indexOf("#__");
      MemberReference reference = getQueryBuilderReference(injectionInfo.getHost());
      // With no marker and no builder call there is nothing to change; with a builder but no
      // marker, the loop is skipped and a single piece carrying the builder text is returned.
      if (nextPrefix == -1 && reference == null) {
        return null;
      }
      // If there is a builder, generate prefixes and suffixes
      String builderPrefix = "";
      String builderSuffix = "";
      // A builder reference that is not a method call leaves the builder text empty, so only the
      // marker splitting applies.
      if (reference instanceof MethodReference) {
        builderPrefix = generatePrefix(reference);
        builderSuffix = generateSuffix(reference);
      }

      //
      // For the SQL queries all '#__' prefixes will be replaced by the table prefix defined in the settings.
      //
      List<PhpInjectionUtil.PhpInjectionInfo> toReturn = ContainerUtil.newSmartList();
      int prevPrefix = 0;
      String myPrefix = injectionInfo.getPrefix();
      // For range text "SELECT * FROM #__users u JOIN #__x" at shiftOffset 1, markers are found at
      // 14 and 30, giving pieces [1,15) and [18,31), each followed by the database prefix; the
      // final piece then starts at 33 + 1 = 34.
      while (nextPrefix >= 0) {
        toReturn.add(new PhpInjectionUtil.PhpInjectionInfo(builderPrefix + myPrefix,
                                                           JoomlaDataService.getDbPrefix(project),
                                                           injectionInfo.getHost(),
                                                           new TextRange(prevPrefix, nextPrefix).shiftRight(shiftOffset)));

        // Only the first piece carries the builder prefix and the original prefix; later pieces
        // continue the same statement right after a database prefix.
        builderPrefix = "";
        myPrefix = "";
        prevPrefix = nextPrefix + "#__".length();
        nextPrefix = text.indexOf("#__", prevPrefix);
      }
      // The last piece ends the statement, so it alone carries the original suffix followed by the
      // builder suffix.
      String mySuffix = injectionInfo.getSuffix() + builderSuffix;
      // When the loop never ran, builderPrefix and myPrefix still hold their initial values, so
      // this single piece gets both the full prefix and the full suffix.
      toReturn.add(new PhpInjectionUtil.PhpInjectionInfo(builderPrefix + myPrefix,
                                                         mySuffix,
                                                         injectionInfo.getHost(),
                                                         TextRange.create(prevPrefix + shiftOffset, injectionInfo.getRange().getEndOffset())));
      return toReturn;

    }
    return null;
  }

  /**
   * Prefers a direct query-builder usage of the element. Otherwise, if the element is used in a
   * database-driver call named quote, quoteName or qn (case-insensitive), it looks for a
   * query-builder usage of that driver call instead. Returns null when neither is found.
   */
  private static MemberReference getQueryBuilderReference(PsiElement psi) {
    MemberReference reference = JDatabaseQueryInjector.getJDatabaseQueryUsage(psi);
    if (reference == null) {
      final MemberReference methodReference = JDatabaseQueryInjector.getJDatabaseDriverUsage(psi);
      if (methodReference != null) {
        String methodName = methodReference.getName();
        if (methodName != null && StringUtil.findIgnoreCase(methodName, "quote", "quoteName", "qn")) {
          reference = JDatabaseQueryInjector.getJDatabaseQueryUsage(methodReference);
        }
      }
    }
    return reference;
  }

  /**
   * Builds the SQL text that follows the fragment, chosen by the builder method receiving it: for
   * select, the from, join, where and order clauses; for insert, the columns and values; for
   * columns and values, the text that closes the parenthesis opened by generatePrefix; for delete,
   * update and set, the remaining clauses. Unknown method names and a null name give an empty
   * string.
   */
  private static String generateSuffix(@NotNull MemberReference reference) {
    String methodName = reference.getName();
    if (methodName == null) return "";

    JDatabaseQuery query = JDbQueryAnalyzer.INSTANCE.doQuery(reference);

    JDbQueryElement where = query.getWhere();
    JDbQueryElement from = query.getFrom();
    JDbQueryElement order = query.getOrder();

    JDbQueryElement set = query.getSet();

    List<JDbQueryElement> joins = query.getJoins();

    // Joins are separated by single spaces here, while the update branch joins them with ", ";
    // where and order are appended with no added space.
    if (methodName.equalsIgnoreCase("select")) {
      StringBuilder queryText = new StringBuilder(" " + (from != null ? from.toString() : ""));
      for (JDbQueryElement it : query.getJoins()) {
        queryText.append(" ").append(it.toString());
      }
      queryText.append((where != null ? where.toString() : ""));
      queryText.append((order != null ? order.toString() : ""));
      return queryText.toString();
    }
    else if (methodName.equalsIgnoreCase("insert")) {
      JDbQueryElement columns = query.getColumns();
      JDbQueryElement values = query.getValues();
      return (" " + (columns != null ? columns.toString() : "")) + (values != null ? (" values" + values.toString()) : "");
    }
    else if (methodName.equalsIgnoreCase("columns")) {
      // If values are unset, nothing follows the VALUES keyword.
      JDbQueryElement values = query.getValues();
      // The leading ")" closes the "(" that generatePrefix emits for a columns argument.
      return (") VALUES " + (values != null ? values.toString() : ""));
    }
    else if (methodName.equalsIgnoreCase("values")) {
      // Closes the "(" or " VALUES (" that generatePrefix emits for a values argument.
      return ")";
    }
    else if (methodName.equalsIgnoreCase("delete")) {
      // The elements are concatenated directly, which uses their toString; a missing clause
      // contributes nothing.
      return ((" " + (from != null ? from : "")) + (where != null ? where : "") + (order != null ? order : ""));
    }
    else if (methodName.equalsIgnoreCase("update")) {
      String joinText;
      if (joins != null) {
        joinText = joins.stream().map(i -> i.toString()).collect(Collectors.joining(", "));
      }
      else {
        joinText = "";
      }
      // Clauses are separated by single spaces, so a missing where or order still leaves its
      // separator space.
      return (" " + joinText + (set != null ? set : "") + " " + (where != null ? where : "") + " " + (order != null ? order : ""));
    }
    else if (methodName.equalsIgnoreCase("set")) {
      return ((where != null ? where.toString() : "") + (order != null ? order : ""));
    }
    return "";
  }

  /**
   * Builds the SQL text that precedes the fragment from the clauses the analyzer reports, so the
   * fragment lands in the right clause position. For example, a where argument is preceded by the
   * statement head from getType, then the from clause and " where ". Unknown names and a null name
   * give an empty string.
   */
  private static String generatePrefix(@NotNull MemberReference memberReference) {
    String methodName = memberReference.getName();
    if (methodName == null) return "";

    JDatabaseQuery query = JDbQueryAnalyzer.INSTANCE.doQuery(memberReference);

    JDbQueryElement select = query.getSelect();
    JDbQueryElement delete = query.getDelete();

    // FROM
    JDbQueryElement from = query.getFrom();

    // where
    JDbQueryElement where = query.getWhere();

    // columns
    JDbQueryElement insert = query.getInsert();
    JDbQueryElement columns = query.getColumns();

    // update
    JDbQueryElement update = query.getUpdate();
    // joins
    List<JDbQueryElement> joins = query.getJoins();


    if (methodName.equalsIgnoreCase("from")) {
      // A from argument follows the select clause when one exists; otherwise it follows a bare "
      // FROM ".
      return ((select != null ? select : "") + " FROM ");
    }
    else if (methodName.equalsIgnoreCase("columns")) {
      if (insert != null) {
        return (insert + "(");
      }
      else {
        return ("(");
      }
    }
    else if (methodName.equalsIgnoreCase("values")) {
      // The full INSERT head is emitted only when both insert and columns are known; otherwise
      // just "(" is emitted, so the values list still parses as a parenthesized list.
      if (insert != null && columns != null) {
        return (insert + " " + columns + " VALUES (");
      }
      return ("(");
    }
    else if (methodName.equalsIgnoreCase("select")) {
      return ("SELECT ");
    }
    else if (methodName.equalsIgnoreCase("insert")) {
      return ("INSERT INTO ");
    }
    else if (methodName.equalsIgnoreCase("delete")) {
      return ("DELETE ");
    }
    else if (methodName.equalsIgnoreCase("where")) {
      String answer = getType(select, delete, insert, update);
      return (answer + (from != null ? from.toString() : "") + " where ");
    }
    else if (methodName.equalsIgnoreCase("order")) {
      String answer = getType(select, delete, insert, update);
      answer = (answer + (from != null ? from.toString() : "") + (where != null ? where.toString() : "") + " order by ");
      return answer;
    }
    else if (methodName.equalsIgnoreCase("group")) {
      // Unlike the where and order branches, the head here is only the select clause, and joins
      // are placed between from and where.
      String answer = "";
      if (select != null) {
        answer += select.toString();
      }
      String join;
      if (joins != null) {
        join = joins.stream().map(i -> i.toString()).collect(Collectors.joining(", "));
      }
      else {
        join = "";
      }
      answer = (answer + (from != null ? from.toString() : "") + join + (where != null ? where.toString() : "") + " group by ");
      return answer;
    }
    else if (methodName.equalsIgnoreCase("update")) {
      return "update ";
    }
    else if (methodName.equalsIgnoreCase("set")) {
      // Insert takes precedence over update; with neither, control falls out of this branch and
      // the empty string is returned.
      if (insert != null) {
        return (insert.toString() + " set ");
      }
      else if (update != null) {
        return (update.toString() + " set ");
      }
    }
    return "";
  }

  @NotNull
  private static String getType(JDbQueryElement select, JDbQueryElement delete, JDbQueryElement insert, JDbQueryElement update) {
    String answer = "";
    if (select != null) {
      answer += select.toString();
    }
    else if (insert != null) {
      answer += insert;
    }
    else if (delete != null) {
      answer += delete;
    }
    else if (update != null) {
      answer += update;
    }
    return answer;
  }
}
