/*
 * Base class for PHP inspections. It supplies the settings group labels and uses the class's
 * simple name as the short name. It turns inspections on by default unless a subclass overrides
 * this, routes suppression through PhpSuppressionUtil, and saves and loads public fields as
 * settings through XmlSerializer. Subclasses supply the visitor and usually a display name and one
 * of the GROUP_PATH_* arrays.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.CustomSuppressableInspectionTool;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.suppression.PhpSuppressionUtil;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInspection extends LocalInspectionTool implements CustomSuppressableInspectionTool {
  /**
   * Used when writing settings to skip fields that still hold their default values, so an option
   * such as ALLOW_RETURN_NULL_IN_VOID is stored only after it changes.
   */
  protected static final SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();

  // groups
  public static final String[] GROUP_PATH = {PhpBundle.message("inspection.group")};
  /**
   * Each sub-group array is the shared top-level label followed by one sub-label.
   * GROUP_PATH_CODE_SMELL has two entries, the first equal to GROUP_PATH[0], which
   * getGroupDisplayName returns.
   */
  public static final String[] GROUP_PATH_GENERAL = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.general"));
  public static final String[] GROUP_PATH_UNUSED = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.unused"));
  public static final String[] GROUP_PATH_UNDEFINED = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.undefined"));
  public static final String[] GROUP_PATH_CONTROL_FLOW = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.control.flow"));
  public static final String[] GROUP_PATH_PHPDOC = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.php.doc"));
  public static final String[] GROUP_PATH_PROBABLY_BUG = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.probably.bug"));
  public static final String[] GROUP_PATH_TYPE_COMPATIBILITY = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.type.compatibility"));
  public static final String[] GROUP_PATH_CODE_SMELL = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.code.smell"));
  public static final String[] GROUP_PATH_CODE_STYLE = ArrayUtil.append(GROUP_PATH, PhpBundle.message("inspection.group.code.style"));

  /**
   * This is computed once per instance from the runtime class, so each subclass gets its own name,
   * e.g. "PhpInconsistentReturnPointsInspection".
   */
  private final String mySimpleName = getClass().getSimpleName();

  @Nls
  @NotNull
  @Override
  public String getGroupDisplayName() {
    return GROUP_PATH[0];
  }

  @NonNls
  @NotNull
  public String getShortName() {
    return mySimpleName;
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  @NotNull
  @Override
  public abstract PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly);

  @Override
  public SuppressIntentionAction[] getSuppressActions(@Nullable PsiElement element) {
    // Suppress actions are built from getShortName(), while the check below passes getID().
    return PhpSuppressionUtil.getSuppressActions(element, getShortName());
  }

  @Override
  public boolean isSuppressedFor(PsiElement element) {
    return PhpSuppressionUtil.isSuppressedFor(element, getID());
  }

  @Override
  public void readSettings(Element node) throws InvalidDataException {
    // Fills this instance's public fields from the XML node; it is the reverse of writeSettings.
    XmlSerializer.deserializeInto(this, node);
  }

  @Override
  public void writeSettings(Element node) throws WriteExternalException {
    XmlSerializer.serializeInto(this, node, FILTER);
  }
}
