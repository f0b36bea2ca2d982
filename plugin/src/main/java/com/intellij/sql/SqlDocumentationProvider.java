/*
 * Supplies IDE documentation for SQL: quick-navigation labels and HTML docs for SQL definitions
 * and built-in function calls, and a mapping from SQL code to the database objects it refers to.
 * generateDoc renders a definition as highlighted SQL, or hands a function call to
 * getDocumentation, which tries a prototype-specific dialect help page before the generic one.
 * getCustomDocumentationElement relies on the findRelatedDbElements overloads. These resolve
 * references or definitions to DbElement objects, climbing through parent definitions when a name
 * does not resolve directly. All of them share one recursion guard, so a cyclic resolution yields
 * an empty result instead of looping.
 */
package com.intellij.sql;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.QNameUtil;
import com.intellij.lang.Language;
import com.intellij.lang.documentation.DocumentationProviderEx;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.dialects.BuiltinFunction;
import com.intellij.sql.dialects.SqlDialectImplUtil;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.dialects.functions.SqlFunctionDefinition;
import com.intellij.sql.dialects.functions.SqlFunctionsUtil;
import com.intellij.sql.psi.SqlAlterInstruction;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFunctionCallExpression;
import com.intellij.sql.psi.SqlReferenceElementType;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.impl.SqlElementDescriptionProvider;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.psi.impl.SqlPsiElementFactory;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.JBIterable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlDocumentationProvider extends DocumentationProviderEx {
  /**
   * The guard is keyed by the reference or definition being resolved; a nested attempt on the same
   * key gets null back, which findRelatedDbElements turns into an empty iterable.
   */
  private static final RecursionGuard<Object> ourRelatedDbGuard = RecursionManager.createGuard("findRelatedDbElements");

  @Override
  public String getQuickNavigateInfo(final PsiElement element, PsiElement originalElement) {
    if (element instanceof SqlDefinition) {
      SqlDefinition def = (SqlDefinition)element;
      // The label is the kind name, a space, then the qualified name of the definition.
      return SqlElementDescriptionProvider.getKindName(def) + " " + QNameUtil.getQualifiedName(def);
    }
    else if (element instanceof SqlFunctionCallExpression) {
      BuiltinFunction functionDefinition = ((SqlFunctionCallExpression)element).getFunctionDefinition();
      if (functionDefinition != null) {
        return functionDefinition.getName();
      }
    }

    return null;
  }

  public String generateDoc(PsiElement element, PsiElement originalElement) {
    if (element instanceof SqlDefinition) {
      // When the definition sits directly inside an ALTER instruction, the whole instruction's
      // text is rendered rather than just the definition's own text.
      PsiElement sql = element.getParent() instanceof SqlAlterInstruction ? element.getParent() : element;
      SqlDefinition def = (SqlDefinition)element;
      return SqlElementDescriptionProvider.getKindName(def) + " <b>" +
             QNameUtil.getQualifiedName(def) +
             "</b><br><pre><code>" + DbSqlUtil.sql2Html(element.getProject(), SqlImplUtil.getSqlDialectSafe(element), ObjectUtils.notNull(sql.getText(), "")) + "</code></pre>";
    }
    else if (element instanceof SqlFunctionCallExpression) {
      // The class of the file's language picks the dialect whose help resources are searched.
      final Class<? extends Language> dialect = element.getContainingFile().getLanguage().getClass();
      SqlFunctionCallExpression sqlFunctionCallExpression = (SqlFunctionCallExpression)element;
      BuiltinFunction functionDefinition = sqlFunctionCallExpression.getFunctionDefinition();
      if (functionDefinition instanceof SqlFunctionDefinition) {
        // The prototype chosen as the best match for this call decides whether a
        // prototype-specific help page is looked up.
        return getDocumentation((SqlFunctionDefinition)functionDefinition, SqlFunctionsUtil.chooseTheBestPrototype(sqlFunctionCallExpression, false), dialect);
      }
    }

    return null;
  }

  @Nullable
  public static String getDocumentation(@NotNull SqlFunctionDefinition fd,
                                        @Nullable SqlFunctionDefinition.Prototype p,
                                        @NotNull Class<? extends Language> dialect) {
    // A missing prototype maps to id 0, which skips the prototype-specific page and goes straight
    // to the generic one.
    final int prototypeId = p == null ? 0 : p.getPrototypeId();
    String aliasedFunction = fd.getAliasedFunction();
    // '@' in the aliased name becomes '_' in the resource path, so an alias "a@b" is looked up
    // under "functions/a_b".
    String s = "functions/" + aliasedFunction.replace('@', '_');
    // With prototype id 2 and path "functions/f", "functions/f-2.html" is tried first; an
    // IOException there falls through to "functions/f.html".
    if (prototypeId > 0) {
      try {
        return SqlDialectImplUtil.getDialectHelpResource(dialect, s + "-" + prototypeId + ".html");
      }
      catch (IOException ignored) {
      }
    }
    try {
      return SqlDialectImplUtil.getDialectHelpResource(dialect, s + ".html");
    }
    catch (IOException e) {
      // If the generic page also fails, the exception message is returned as the documentation
      // text, so this branch does not return null.
      return e.getMessage();
    }
  }

  public PsiElement getDocumentationElementForLookupItem(PsiManager mgr, Object object, PsiElement element) {
    if (object instanceof SqlFunctionDefinition.Prototype && element != null) {
      SqlFunctionDefinition.Prototype p = (SqlFunctionDefinition.Prototype)object;
      // A synthetic call "name()" is parsed in the dialect of the lookup context, and the lookup
      // item's prototype is attached to it, so the returned expression carries that specific
      // prototype into documentation rendering.
      SqlExpression expr = SqlPsiElementFactory.createExpressionFromText(p.getFunction().getName() + "()",
                                                                         SqlImplUtil.getSqlDialectSafe(element), mgr.getProject(), null);
      SqlFunctionsUtil.setExplicitPrototype(expr, p);
      return expr;
    }

    return null;
  }

  @Override
  public @Nullable PsiElement getCustomDocumentationElement(@NotNull Editor editor,
                                                            @NotNull PsiFile file,
                                                            @Nullable PsiElement contextElement) {
    // Starts from the reference at the caret; only the first related database element that passes
    // CAN_CONNECT_TO is used, otherwise the default lookup applies.
    DbElement element = findRelatedDbElements(TargetElementUtil.findReference(editor), null)
      .filter(DbImplUtil.CAN_CONNECT_TO).first();
    return element == null ? super.getCustomDocumentationElement(editor, file, contextElement) : element;
  }

  public static @NotNull JBIterable<DbElement> findRelatedDbElements(@Nullable PsiElement element) {
    // A null or invalidated element yields no results, so callers never resolve against stale PSI.
    if (element == null || !element.isValid()) return JBIterable.empty();
    SqlReferenceExpression sqlReferenceExpression = PsiTreeUtil.getParentOfType(element, SqlReferenceExpression.class, false);
    SqlDefinition sqlDefinition = PsiTreeUtil.getParentOfType(element, SqlDefinition.class, false);
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    DbDataSource dataSource = file == null ? null : DbImplUtil.findDataSource(element.getProject(), file);
    // Results come in a fixed order: elements resolved from the enclosing reference expression
    // first, then those from the definitions on the parent chain, then the file's data source
    // last.
    JBIterable<DbElement> dbs = sqlReferenceExpression != null ?
                                findRelatedDbElements(sqlReferenceExpression.getReference(), null)
                                                               : JBIterable.empty();
    JBIterable<DbElement> first = SyntaxTraverser.psiApi().parents(sqlDefinition).filter(SqlDefinition.class).flatMap(definition ->
                                                                                                                       findRelatedDbElements(
                                                                                                                         null, definition));
    return dbs.append(first).append(dataSource);
  }

  public static @NotNull JBIterable<DbElement> findRelatedDbElements(@Nullable PsiReference reference,
                                                                     @Nullable SqlDefinition sqlDefinition) {
    // Only poly-variant references can be multi-resolved, so a plain reference with no definition
    // gives nothing to work with.
    if (!(reference instanceof PsiPolyVariantReference) && sqlDefinition == null) return JBIterable.empty();
    return ObjectUtils.notNull(
      ourRelatedDbGuard.doPreventingRecursion(
        ObjectUtils.coalesce(reference, (PsiElement)sqlDefinition), false, () -> reference instanceof PsiPolyVariantReference
                                                                                 ? findRelatedDbElementsImpl((PsiPolyVariantReference)reference)
                                                                                 : findRelatedDbElementsImpl(sqlDefinition)), JBIterable.empty());
  }

  public static @NotNull JBIterable<DbElement> findRelatedDbElementsImpl(@NotNull PsiPolyVariantReference reference) {
    // Each resolve result that is already a database element is kept as is, an SQL definition is
    // mapped recursively to its own database elements, and anything else is dropped.
    return JBIterable.of(reference.multiResolve(false))
      .flatMap(rr -> {
        PsiElement e = rr.getElement();
        if (e instanceof DbElement) return JBIterable.of((DbElement)e);
        if (!(e instanceof SqlDefinition)) return JBIterable.empty();
        return findRelatedDbElementsImpl((SqlDefinition)e);
      }).filter(DbElement.class);
  }

  private static @NotNull JBIterable<DbElement> findRelatedDbElementsImpl(@NotNull SqlDefinition def) {
    ObjectKind kind = def.getKind();
    PsiElement element = def.getNameElement();
    if (element == null) return JBIterable.empty();
    // Column definitions are re-resolved as column references and every other kind as a general
    // reference, so the name is looked up in the right namespace.
    SqlReferenceElementType refType = kind == ObjectKind.COLUMN ? SqlCompositeElementTypes.SQL_COLUMN_REFERENCE : SqlCompositeElementTypes.SQL_REFERENCE;
    SqlLanguageDialectEx dialect = SqlImplUtil.getSqlDialectSafe(element);
    // The unescaped text is used so that a name inside injected SQL is resolved as the SQL sees
    // it, not as it is written in the host literal.
    String text = InjectedLanguageManager.getInstance(def.getProject()).getUnescapedText(element);
    // The new reference uses the name element as its context, so it resolves the definition's name
    // as if it had been written at that spot in the code.
    SqlReferenceExpression ref = SqlPsiElementFactory.createReferenceFromText(text, dialect, refType, element);
    if (ref == null) return JBIterable.empty();
    JBIterable<DbElement> elements = JBIterable.of(ref.multiResolve(false)).transform(r -> r.getElement()).filter(DbElement.class);
    // A direct database match wins; only when it finds nothing does the search fall back to the
    // parent definition.
    if (elements.isNotEmpty()) return elements;
    DasObject parent = def.getDasParent();
    // Only a real parent definition can be searched further; a fake PSI parent or a non-definition
    // parent ends the search with no results.
    if (!(parent instanceof SqlDefinition) || parent instanceof FakePsiElement) return JBIterable.empty();
    // resolve the same name in the context of each database object related to the parent definition
    return findRelatedDbElementsImpl((SqlDefinition)parent)
      .flatMap(o -> {
        SqlReferenceExpression reference = SqlPsiElementFactory.createReferenceFromText(text, dialect, refType, o);
        // Each reference built in the context of one of the parent's database objects is resolved
        // through the poly-variant path, so results that land on further SQL definitions are
        // mapped again recursively.
        return findRelatedDbElementsImpl(ObjectUtils.notNull(reference).getReference());
      });
  }
}
