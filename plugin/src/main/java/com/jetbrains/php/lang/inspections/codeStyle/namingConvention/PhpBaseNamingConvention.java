/*
 * Provides the base for inspections that check a PHP element's name against a length range and a
 * regular expression. Subclasses supply the defaults and the element description and build the
 * visitor. Their visitors call checkElement, which tests the name with isValid and, on failure,
 * registers a problem on the name node. The message comes from buildErrorString, which finds the
 * failed rule in the same order: too short, then too long, then a regex mismatch. m_regexPattern
 * is compiled from m_regex and is recompiled when settings are read.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.ConventionOptionsPanel;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

abstract public class PhpBaseNamingConvention extends PhpInspection {
  public static final JComponent[] EMPTY_JCOMPONENT_ARRAY = new JComponent[0];
  /**
   * The options panel refers to these three settings by their field names as strings, so renaming
   * a field breaks that link.
   */
  public String m_regex = getDefaultRegex();

  public int m_minLength = getDefaultMinLength();

  public int m_maxLength = getDefaultMaxLength();

  /**
   * This pattern is compiled from the default regex at construction and goes stale whenever
   * m_regex changes until it is recompiled.
   */
  protected Pattern m_regexPattern = Pattern.compile(m_regex);

  protected void checkElement(PhpNamedElement clazz, @NotNull ProblemsHolder holder) {
    final String name = clazz.getName();

    if (isValid(name)) {
      return;
    }

    ASTNode nameNode = clazz.getNameNode();
    if (nameNode != null) {
      PsiElement nameNodePsi = nameNode.getPsi();
      // No problem is registered when the name node is missing or has zero length.
      if (nameNodePsi != null && nameNodePsi.getTextLength() != 0) {
        holder.registerProblem(nameNodePsi, buildErrorString(name));
      }
    }
  }

  protected abstract int getDefaultMaxLength();

  protected abstract String getDefaultRegex();

  protected abstract int getDefaultMinLength();

  boolean isValid(String name) {
    final int length = name.length();
    if (length < m_minLength) {
      return false;
    }
    // A maximum of zero or less disables the upper bound. With a minimum of 4 and a maximum of 16,
    // "Foo" fails at length 3, a 17-character name fails, and any other name goes on to the regex.
    if (m_maxLength > 0 && length > m_maxLength) {
      return false;
    }
    // time-limited sequence so a user-supplied pattern can't hang matching
    final Matcher matcher = m_regexPattern.matcher(StringUtil.newBombedCharSequence(name, 1000));
    // matches() requires the whole name to fit the pattern, not just a part of it.
    return matcher.matches();
  }

  @NotNull
  protected final String buildErrorString(Object... infos) {
    // Only infos[0] is read, and it must be the name String.
    final int length = ((String)infos[0]).length();
    if (length < getMinLength()) {
      return PhpBundle.message("inspection.naming.convention.problem.descriptor.short", getElementDescription(), length, getMinLength());
    }
    if (getMaxLength() > 0 && length > getMaxLength()) {
      return PhpBundle.message("inspection.naming.convention.problem.descriptor.long", getElementDescription(), length, getMaxLength());
    }
    return PhpBundle.message("inspection.naming.convention.element.descriptor.regexp", getElementDescription(), getRegex());
  }

  protected abstract String getElementDescription();

  protected String getRegex() {
    return m_regex;
  }

  public int getMinLength() {
    return m_minLength;
  }

  public int getMaxLength() {
    return m_maxLength;
  }

  @Override
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    super.readSettings(node);
    // super.readSettings loads m_regex, so the pattern is rebuilt afterwards to match the loaded
    // value.
    m_regexPattern = Pattern.compile(m_regex);
  }

  @SuppressWarnings({"HardCodedStringLiteral"})
  public final JComponent createOptionsPanel() {
    // The pattern field name is passed along with the regex so the panel can keep both in step.
    return new ConventionOptionsPanel(this, "m_minLength", "m_maxLength", "m_regex", "m_regexPattern", createExtraOptions());
  }

  /**
   * Subclasses may override this to add controls below the standard ones.
   */
  public JComponent[] createExtraOptions() {
    return EMPTY_JCOMPONENT_ARRAY;
  }
}
