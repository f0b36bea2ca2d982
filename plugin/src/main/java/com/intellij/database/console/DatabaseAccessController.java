/*
 * Decides whether a SQL query may run against a data source. A writable source is allowed at once.
 * Otherwise the query text is parsed into a read-only SQL file that carries the data source and
 * search path. The file's statements are analyzed, and the first one not proven pure becomes a
 * user message and a log message through a flow transformer. A Token returns either success or
 * those two messages.
 */
package com.intellij.database.console;

import com.intellij.database.DatabaseDataKeys;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlExecutionFlowAnalyzer;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlPsiFacade;
import com.intellij.util.ThreeState;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseAccessController {

  @NotNull
  Token requestAccess(@NotNull String query);

  /**
   * A success token has null messages, while a rejected token carries both the user-facing text
   * and the log text.
   */
  class Token {
    final boolean success;
    final String message;
    final String logMessage;

    Token(@Nullable String message, @Nullable String logMessage, boolean success) {
      this.success = success;
      this.message = message;
      this.logMessage = logMessage;
    }

    @NotNull
    static Token success() {
      return new Token(null, null, true);
    }

    static Token rejected(@NotNull String message, @NotNull String logMessage) {
      return new Token(message, logMessage, false);
    }
  }

  class PsiBased implements DatabaseAccessController {
    private final Project myProject;
    private final SqlLanguageDialect myLanguage;
    private final DbDataSource mySource;
    private final Supplier<SearchPath> myPath;

    public PsiBased(@NotNull Project project, @NotNull SqlLanguageDialect language, @NotNull DbDataSource source, @NotNull Supplier<SearchPath> path) {
      myProject = project;
      myLanguage = language;
      mySource = source;
      myPath = path;
    }

    @Override
    @NotNull
    public Token requestAccess(@NotNull String query) {
      // Writable sources skip parsing and analysis entirely.
      if (mySource.isWritable()) return Token.success();
      SqlExecutionFlowAnalyzer<PsiElement> analyzer = SqlPsiFacade.getInstance(myProject).getExecutionFlowAnalyzer();
      // first analyzed statement that is not known to be side-effect free
      SqlExecutionFlowAnalyzer.Flow flow =
        traverser(query, analyzer).traverse()
          .filter(element -> analyzer.isAcceptable(element))
          .map(element -> analyzer.analyze(element))
          .filter(Conditions.notNull())
          .filter(t -> t.isPure() != ThreeState.YES)
          .first();

      // A null flow means no analyzed statement was found that might have side effects, so access
      // is granted.
      Couple<String> message = flow == null ? null : flow.transform(MyTransformer.INSTANCE);

      return message == null ? Token.success() : Token.rejected(message.first, message.second);
    }

    @NotNull
    private SyntaxTraverser<PsiElement> traverser(@NotNull CharSequence text, @NotNull SqlExecutionFlowAnalyzer<PsiElement> analyzer) {
      // The search path supplier is queried on every call, so each request uses the path current
      // at that moment.
      SqlFile psi = SqlPsiFacade.getInstance(myProject).createROFile(myLanguage, text);
      psi.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, mySource);
      psi.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, myPath.get());

      // Expansion descends only through elements the analyzer does not accept, so the children of
      // an accepted statement are not analyzed separately.
      return SyntaxTraverser.psiTraverser(psi).expand(
        element -> !analyzer.isAcceptable(element));
    }

    private static class MyTransformer implements SqlExecutionFlowAnalyzer.FlowTransformer<Couple<String>> {
      /**
       * The transformer keeps no state, so one shared instance serves every call.
       */
      static final MyTransformer INSTANCE = new MyTransformer();

      static final String DML = "%s to execute a statement that leads to modification of data during a read-only connection";
      static final String DDL = "%s to execute a DDL statement during a read-only connection";
      static final String ROUTINE = "%s to execute a routine that may cause side effects during a read-only connection";

      @Override
      public Couple<String> dml() {
        return messages(DML);
      }

      @Override
      public Couple<String> ddl() {
        return messages(DDL);
      }

      @Override
      public Couple<String> routine() {
        return messages(ROUTINE);
      }

      @NotNull
      private static Couple<String> messages(@NotNull String mask) {
        // For the DDL mask, first is "You are attempting to execute a DDL statement during a
        // read-only connection" (the token message) and second starts with "Attempt" (the log
        // message).
        return Couple.of(String.format(mask, "You are attempting"), String.format(mask, "Attempt"));
      }
    }
  }

}
