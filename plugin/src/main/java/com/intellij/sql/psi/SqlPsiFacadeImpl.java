/*
 * Project-level SQL PSI services. Dialect lookups and mapping changes go through the project's
 * SqlDialectMappings, while script models and read-only files are delegated to their own classes.
 * Both public format methods build a formatting model and share one private routine that
 * pre-processes the tree, excludes guarded blocks and runs the platform formatter. The fragment
 * factories create SQL code fragments rooted at a given composite element type and attach the data
 * source and search path as user data.
 */
package com.intellij.sql.psi;

import com.intellij.database.DatabaseDataKeys;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.util.TextWithRanges;
import com.intellij.database.vfs.SearchPath;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormatTextRanges;
import com.intellij.formatting.FormatterEx;
import com.intellij.formatting.FormattingModel;
import com.intellij.lang.Language;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.sql.dialects.SqlDialectMappings;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.formatter.SqlFormattingModelBuilder;
import com.intellij.sql.formatter.SqlPreFormatProcessor;
import com.intellij.sql.psi.fragments.SqlCodeFragmentImpl;
import com.intellij.sql.psi.impl.SqlPsiElementFactory;
import com.intellij.sql.script.SqlScriptModel;
import com.intellij.util.text.TextRangeUtil;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlPsiFacadeImpl extends SqlPsiFacade {
  /**
   * Project this facade serves; used for every dialect mapping, service and fragment created here.
   */
  private final Project myProject;

  public SqlPsiFacadeImpl(Project project) {
    myProject = project;
  }

  public @NotNull SqlLanguageDialect getDefaultDialect() {
    // A null file asks the mappings for the project-wide default rather than a per-file mapping.
    return SqlDialectMappings.getMapping(myProject, null);
  }

  @Override
  public void setDialectMapping(@NotNull final VirtualFile file, @NotNull final SqlLanguageDialect dialect) {
    SqlDialectMappings.getInstance(myProject).setMapping(file, dialect);
  }

  public @NotNull SqlLanguageDialect getDialectMapping(@NotNull VirtualFile file) {
    return SqlDialectMappings.getInstance(myProject).getMapping(file);
  }

  @Override
  public @NotNull SqlScriptModel createScriptModel(@NotNull PsiFile file) {
    SqlScriptModel<PsiElement> model = new SqlScriptModel<>(file);
    return model;
  }

  @Override
  public @NotNull SqlFile createROFile(@NotNull SqlLanguageDialect dialect, @NotNull CharSequence text, @Nullable Language hostLanguage) {
    return SqlPsiElementFactory.createROFileFromText(text, dialect, myProject, hostLanguage);
  }

  @Override
  public @NotNull CharSequence format(@NotNull Project project, @NotNull SqlLanguageDialect dialect, @NotNull TextWithRanges textWithRanges) {
    // Settings are taken for the given dialect, so each dialect can have its own common code
    // style.
    final CommonCodeStyleSettings sqlSettings = CodeStyleSettingsManager.getSettings(project).getCommonSettings(dialect);
    final FormattingModel model = SqlFormattingModelBuilder.createDocumentFormattingModel(project,
                                                                                         dialect,
                                                                                         sqlSettings.getRootSettings(),
                                                                                         textWithRanges);
    format(project, dialect, sqlSettings, model);
    // The text is read back from the model's document after formatting, as an immutable snapshot.
    return model.getDocumentModel().getDocument().getImmutableCharSequence();
  }

  @Override
  public void format(@NotNull Project project, @NotNull SqlLanguageDialect dialect, @NotNull Document document) {
    // The model is built over the caller's document, so formatting edits that document in place
    // and nothing is returned.
    final CommonCodeStyleSettings sqlSettings = CodeStyleSettingsManager.getSettings(project).getCommonSettings(dialect);
    final FormattingModel model = SqlFormattingModelBuilder.createModel(project,
                                                                        dialect,
                                                                        sqlSettings.getRootSettings(),
                                                                        document.getText(),
                                                                        document);
    format(project, dialect, sqlSettings, model);
  }

  /**
   * Shared by both public format methods; the model passed in is only used to run the pre-format
   * step and reach the document, then it is rebuilt.
   */
  private static void format(@NotNull Project project, @NotNull SqlLanguageDialect dialect, @NotNull CommonCodeStyleSettings sqlSettings, @NotNull FormattingModel model) {
    CodeStyleSettings settings = sqlSettings.getRootSettings();
    Block rootBlock = model.getRootBlock();

    // The root block must be an AbstractBlock, or this cast fails. The pre-format processor starts
    // from the whole document, from 0 to its length, and its returned range is what the formatter
    // later works on.
    TextRange range = new SqlPreFormatProcessor().process(((AbstractBlock)rootBlock).getNode(),
                                                                              TextRange.create(0, model.getDocumentModel()
                                                                                .getTextLength()));

    // The document must be a DocumentEx for its guarded blocks to be read below.
    Document document = model.getDocumentModel().getDocument();
    FormatTextRanges ranges = new FormatTextRanges();

    // guarded blocks are left untouched by the formatter
    Iterable<TextRange> toProcess =
      TextRangeUtil.excludeRanges(range, ((DocumentEx)document).getGuardedBlocks().stream().map(r -> TextRange
        .create(r.getStartOffset(), r.getEndOffset())).collect(Collectors.toList()));
    for (TextRange tr : toProcess) {
      // Every remaining piece is added with the same true flag; with no guarded blocks the single
      // range from the pre-format step is added as is.
      ranges.add(tr, true);
    }

    // The model is rebuilt from the document's current characters, so the formatter sees the text
    // as left by the pre-format step rather than the tree it started from.
    model = SqlFormattingModelBuilder.createModel(project, dialect, settings, document.getCharsSequence(), document);
    // Indent options come from the dialect's common settings while the rest come from the root
    // settings.
    FormatterEx.getInstance().format(model, settings, sqlSettings.getIndentOptions(), ranges);
  }

  /**
   * dialect must be an SqlLanguageDialect, since it is cast without a check; any other language
   * throws ClassCastException.
   */
  public @NotNull PsiCodeFragment createTableReferenceFragment(@NotNull Language dialect, @Nullable DbDataSource context, @Nullable DbElement schemaElement, @NotNull String text) {
    SqlCodeFragmentImpl codeFragment =
      new SqlCodeFragmentImpl(
        myProject, (SqlLanguageDialect)dialect, 
        SqlCompositeElementTypes.SQL_TABLE_REFERENCE, 
        "dummy.sql", text, true);
    // The schema element becomes the fragment's PSI context; it may be null, in which case the
    // fragment has no context.
    codeFragment.setContext(schemaElement);
    // The data source travels as user data on the fragment, and null is stored as is.
    codeFragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, context);
    return codeFragment;
  }

  @Override
  public @NotNull PsiCodeFragment createEvaluableExpressionFragment(@NotNull Language dialect, @Nullable DbDataSource dataSourceElement, @Nullable SearchPath searchPath, @NotNull String text) {
    SqlCodeFragmentImpl fragment = new SqlCodeFragmentImpl(
      myProject, (SqlLanguageDialect)dialect, 
      SqlCompositeElementTypes.SQL_EVALUABLE_EXPRESSION, 
      "dummy.sql", text, true);
    fragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, dataSourceElement);
    // Unlike the table reference fragment, no PSI context is set here; only the data source and
    // search path are attached.
    fragment.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, searchPath);
    return fragment;
  }

  @Override
  public @NotNull PsiCodeFragment createTypeElementFragment(@NotNull Language dialect, @Nullable DbDataSource context, @Nullable SearchPath searchPath, @NotNull String text) {
    PsiCodeFragment codeFragment = new SqlCodeFragmentImpl(myProject, 
                                                           (SqlLanguageDialect)dialect, 
                                                           SqlCompositeElementTypes.SQL_TYPE_ELEMENT, 
                                                           "dummy.sql", text, true);
    codeFragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, context);
    codeFragment.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, searchPath);
    return codeFragment;
  }

  @Override
  public @NotNull PsiCodeFragment createExpressionFragment(@NotNull Language dialect, @Nullable DbDataSource context, @Nullable SearchPath searchPath, @NotNull String text) {
    // Same as the evaluable expression fragment but rooted at SQL_EXPRESSION.
    PsiCodeFragment codeFragment = new SqlCodeFragmentImpl(myProject, 
                                                           (SqlLanguageDialect)dialect, 
                                                           SqlCompositeElementTypes.SQL_EXPRESSION, 
                                                           "dummy.sql", text, true);
    codeFragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, context);
    codeFragment.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, searchPath);
    return codeFragment;
  }

  @Override
  public @NotNull PsiCodeFragment createExpressionFragment(@NotNull Language dialect, @Nullable DbDataSource context, @Nullable SearchPath searchPath, @NotNull String text, @NotNull String contextQuery) {
    SqlCodeFragmentImpl codeFragment = new SqlCodeFragmentImpl(myProject, 
                                                           (SqlLanguageDialect)dialect, 
                                                           SqlCompositeElementTypes.SQL_EXPRESSION, 
                                                           "dummy.sql", text, true);
    codeFragment.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, context);
    codeFragment.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, searchPath);

    // The context query is parsed as a separate file in the same dialect and given the same data
    // source and search path, so the fragment's context resolves against the same settings.
    SqlFile file = (SqlFile)PsiFileFactory.getInstance(myProject).createFileFromText("a.sql", dialect, contextQuery);
    file.putUserData(DatabaseDataKeys.DATA_SOURCE_KEY, context);
    file.putUserData(DatabaseDataKeys.SEARCH_PATH_KEY, searchPath);

    // use the first query expression of the context query as the fragment's context
    final Ref<SqlQueryExpression> ref = Ref.create();
    // The walk does not descend into a query expression once found, so expressions nested inside
    // it are never visited; each one reached on the way replaces the previous value in ref.
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof SqlQueryExpression) {
          ref.set((SqlQueryExpression)element);
        }
        else {
          super.visitElement(element);
        }
      }
    });

    // When the context query has no query expression, the fragment is returned without a context.
    if (!ref.isNull()) {
      codeFragment.setContext(ref.get());
    }

    return codeFragment;
  }

  @Override
  public @NotNull SqlExecutionFlowAnalyzer<PsiElement> getExecutionFlowAnalyzer() {
    // The analyzer is looked up as a project service on every call.
    SqlExecutionFlowAnalyzer service = ServiceManager.getService(myProject, SqlExecutionFlowAnalyzer.class);
    return service;
  }
}
