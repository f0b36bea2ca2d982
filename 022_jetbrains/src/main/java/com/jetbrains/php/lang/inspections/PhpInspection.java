/*
 * Base class for PHP local inspections. It gives each subclass a settings-group path, a short name
 * taken from the runtime class's simple name, default enablement, and XML persistence of the
 * subclass's settings. Subclasses supply only `buildVisitor`, which does the actual checking.
 * `readSettings` copies an XML element's values onto this instance's serializable fields.
 * `writeSettings` writes them back through `FILTER`, so only values that differ from their
 * defaults are stored.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.PhpBundle;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

abstract public class PhpInspection extends LocalInspectionTool {
    /**
     * Shared by every subclass. It makes serialization skip fields whose value equals the field's
     * default, so saved XML holds only changed options.
     */
    protected static final SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();
    public static final String[] GROUP_PATH = {PhpBundle.message("inspection.group")};
    /**
     * `ArrayUtil.append` builds a new two-element array: the top-level group label first, then
     * this subgroup's label. The sibling constants below follow the same pattern.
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
     * Read once per instance from the runtime class, so each subclass gets its own name; for
     * example, `PhpInternalEntityUsedInspection` yields exactly that string.
     */
    private final String mySimpleName = getClass().getSimpleName();

    /**
     * Does nothing here; subclasses can override it to restore their option fields.
     */
    public void resetOptions() {
    }

    @Nls
    @NotNull
    @Override
    public String getGroupDisplayName() {
        // Only the top-level group label is returned, never a subgroup, so every subclass reports
        // the same group name unless it overrides this.
        String group = GROUP_PATH[0];
        if (group == null) {
            // Enforces the `@NotNull` return contract; this can only happen if the bundle lookup
            // produced null.
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "com/jetbrains/php/lang/inspections/PhpInspection", "getGroupDisplayName"));
        }
        return group;
    }

    @NonNls
    @NotNull
    @Override
    public String getShortName() {
        String mySimpleName = this.mySimpleName;
        if (mySimpleName == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "com/jetbrains/php/lang/inspections/PhpInspection", "getShortName"));
        }
        return mySimpleName;
    }

    /**
     * Every subclass starts enabled unless it overrides this.
     */
    public boolean isEnabledByDefault() {
        return true;
    }

    @NotNull
    public abstract PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly);

    public void readSettings(@NotNull Element node) throws InvalidDataException {
        if (node == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "node", "com/jetbrains/php/lang/inspections/PhpInspection", "readSettings"));
        }
        // Values are written directly onto this instance's fields, overwriting current settings
        // for every field present in the XML. Fields absent from the XML keep their current
        // values.
        XmlSerializer.deserializeInto(this, node);
    }

    public void writeSettings(@NotNull Element node) throws WriteExternalException {
        if (node == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "node", "com/jetbrains/php/lang/inspections/PhpInspection", "writeSettings"));
        }
        // Fields still at their defaults are omitted here, so a later `readSettings` on this XML
        // leaves those fields at their initial values.
        XmlSerializer.serializeInto(this, node, FILTER);
    }
}
