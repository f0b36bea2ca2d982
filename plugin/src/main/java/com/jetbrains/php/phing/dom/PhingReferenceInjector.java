package com.jetbrains.php.phing.dom;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.DomReferenceInjector;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedForeachTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPhingCallTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPhingTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPropertyTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expands ${name} property uses in attribute values, and makes each use a reference to its
 * property declaration.
 */
public class PhingReferenceInjector implements DomReferenceInjector {
  private static final Pattern PROPERTY_USE = Pattern.compile("\\$\\{([^}]*)}");
  /**
   * The properties Phing sets itself for every build (and env.NAME for each environment variable).
   */
  private static final Set<String> BUILT_IN = Set.of(
    "application.startdir", "host.arch", "host.domain", "host.fstype", "host.name", "host.os", "host.os.release",
    "host.os.version", "line.separator", "os.name", "php.classpath", "php.interpreter", "php.tmpdir", "php.version",
    "phing.dir", "phing.file", "phing.home", "phing.project.name", "phing.startTime", "phing.version", "project.basedir",
    "user.home");
  /**
   * The conditions that read the property their property attribute names, rather than set it.
   */
  private static final Set<String> TESTING = Set.of("isset", "ispropertytrue", "ispropertyfalse");
  /**
   * The attributes that name the property a task sets, in lower case (Phing takes attribute names in any case).
   */
  private static final Set<String> SETTING = Set.of("property", "propertyname", "outputproperty", "returnproperty", "errorproperty",
    "failureproperty", "incompleteproperty", "skippedproperty", "timeoutproperty");
  private static final Set<String> TSTAMP = Set.of("DSTAMP", "TSTAMP", "TODAY");

  /**
   * Replaces each ${name} declared in the project, and project.basedir, with its value; others stay as written.
   */
  @Override
  public String resolveString(@Nullable String unresolvedText, @NotNull ConvertContext context) {
    if (unresolvedText == null || !unresolvedText.contains("${")) return unresolvedText;
    PhingPredefinedElement element = PhingUtils.getInvocationBFDomElement(context);
    PhingPredefinedProject project = element == null ? null : element.findPhingProject();
    return project == null ? unresolvedText : expand(project, unresolvedText);
  }

  private static String expand(PhingPredefinedProject project, String text) {
    Matcher matcher = PROPERTY_USE.matcher(text);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      PhingPredefinedPropertyTask property = findProperty(project, matcher.group(1));
      String value = "project.basedir".equals(matcher.group(1)) ? project.getProjectBasedirPath()
                     : property == null ? findValue(project, project.getXmlTag(), matcher.group(1)) : property.findValue().getStringValue();
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  @Override
  public PsiReference @NotNull [] inject(@Nullable String unresolvedText, @NotNull PsiElement element, @NotNull ConvertContext context) {
    PhingPredefinedElement domElement = PhingUtils.getInvocationBFDomElement(context);
    if (unresolvedText == null || domElement == null || domElement.findPhingProject() == null) return PsiReference.EMPTY_ARRAY;
    String text = element.getText();
    List<PsiReference> references = new ArrayList<>();
    Matcher matcher = PROPERTY_USE.matcher(text);
    while (matcher.find()) {
      references.add(new PropertyReference(element, domElement, new TextRange(matcher.start(1), matcher.end(1))));
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  /**
   * The value of the first property of the name with a value under the given tag (in a target, an if, ...), expanded in turn
   * (none while it is being expanded already: a value that takes itself in).
   */
  @Nullable
  private static String findValue(PhingPredefinedProject project, XmlTag parent, String name) {
    for (XmlTag tag : parent.getSubTags()) {
      String value = tag.getAttributeValue("value");
      if ("property".equals(tag.getName()) && name.equals(tag.getAttributeValue("name")) && value != null) {
        return RecursionManager.doPreventingRecursion(tag, false, () -> expand(project, tag.getAttributeValue("value")));
      }
      value = findValue(project, tag, name);
      if (value != null) return value;
    }
    return null;
  }

  /**
   * The tag under the given one whose task sets the property: one with a property attribute (available, condition, ...;
   * the conditions that only test a property are left out) or another setting one (propertyName, outputProperty,
   * returnProperty, failureProperty, ...: input, exec, php, phpunit, ...), a property of that name (in a target, an if, ...), a
   * tstamp (DSTAMP, TSTAMP, TODAY) or a property file that declares the name; the last two put their prefix attribute
   * before the name.
   */
  @Nullable
  private static XmlTag findSettingTag(XmlTag parent, String name, PhingPredefinedProject project) {
    for (XmlTag tag : parent.getSubTags()) {
      String prefix = StringUtil.notNullize(tag.getAttributeValue("prefix"));
      prefix = prefix.isEmpty() || prefix.endsWith(".") ? prefix : prefix + ".";
      String own = name.startsWith(prefix) ? name.substring(prefix.length()) : null;
      String file = tag.getAttributeValue("file");
      if (!TESTING.contains(tag.getName()) && Arrays.stream(tag.getAttributes()).anyMatch(
            attribute -> SETTING.contains(StringUtil.toLowerCase(attribute.getName())) && name.equals(attribute.getValue())) ||
          "property".equals(tag.getName()) && name.equals(tag.getAttributeValue("name")) ||
          own != null && "tstamp".equals(tag.getName()) && TSTAMP.contains(own) ||
          own != null && "property".equals(tag.getName()) && file != null &&
          declares(project.getProjectBasedirPath(), expand(project, file), own)) {
        return tag;
      }
      XmlTag found = findSettingTag(tag, name, project);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Whether the properties file at the path (taken relative to the project's basedir) declares the name.
   */
  private static boolean declares(@Nullable String basedir, String path, String name) {
    path = FileUtil.toSystemIndependentName(path);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(FileUtil.isAbsolute(path) || basedir == null ? path : basedir + "/" + path);
    if (file == null) return false;
    Properties properties = new Properties();
    try (InputStream in = file.getInputStream()) {
      properties.load(in);
    }
    catch (IOException e) {
      return false;
    }
    return properties.containsKey(name);
  }

  /**
   * The top-level property of the name in the project or else in a file it imports.
   */
  @Nullable
  static PhingPredefinedPropertyTask findProperty(PhingPredefinedProject project, String name) {
    List<PhingPredefinedProject> projects = new ArrayList<>(List.of(project));
    projects.addAll(PhingUtils.getImportedProjects(project));
    for (PhingPredefinedProject each : projects) {
      for (PhingPredefinedPropertyTask property : each.findProperties()) {
        if (name.equals(property.findName().getStringValue())) return property;
      }
    }
    return null;
  }

  private static final class PropertyReference implements PsiReference, LocalQuickFixProvider {
    private final PsiElement myElement;
    private final PhingPredefinedElement myDomElement;
    private final TextRange myRange;

    private PropertyReference(PsiElement element, PhingPredefinedElement domElement, TextRange range) {
      myElement = element;
      myDomElement = domElement;
      myRange = range;
    }

    @Override
    public PsiElement getElement() {
      return myElement;
    }

    @Override
    public TextRange getRangeInElement() {
      return myRange;
    }

    @Override
    public PsiElement resolve() {
      String name = getCanonicalText();
      PhingPredefinedProject project = myDomElement.findPhingProject();
      PhingPredefinedPropertyTask property = findProperty(project, name);
      if (property != null) return property.getXmlTag();
      // A property that a phingcall (a nested property or param), a phing task or a foreach (a nested property, its param
      // or absparam) passes to the target it runs.
      for (PhingPredefinedTarget target : project.findTargets()) {
        List<PhingPredefinedPropertyTask> passed = new ArrayList<>();
        for (PhingPredefinedPhingCallTask call : target.findPhingCalls()) {
          passed.addAll(call.findProperties());
          passed.addAll(call.findParams());
        }
        for (PhingPredefinedPhingTask phing : target.findPhingTasks()) passed.addAll(phing.findProperties());
        for (PhingPredefinedForeachTask each : target.findForeachTasks()) passed.addAll(each.findProperties());
        for (PhingPredefinedPropertyTask each : passed) {
          if (name.equals(each.findName().getStringValue())) return each.getXmlTag();
        }
        for (PhingPredefinedForeachTask each : target.findForeachTasks()) {
          if (name.equals(each.findParam().getStringValue()) || name.equals(each.findAbsparam().getStringValue())) {
            return each.getXmlTag();
          }
        }
      }
      return findSettingTag(project.getXmlTag(), name, project);
    }

    @Override
    @NotNull
    public String getCanonicalText() {
      return myRange.substring(myElement.getText());
    }

    @Override
    public PsiElement handleElementRename(String newElementName) {
      throw new IncorrectOperationException("rename");
    }

    @Override
    public PsiElement bindToElement(PsiElement element) {
      throw new IncorrectOperationException("bind");
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
      return element != null && element == resolve();
    }

    @Override
    public boolean isSoft() {
      // Phing's own properties are declared nowhere in the build file and are no unresolved names.
      return BUILT_IN.contains(getCanonicalText()) || getCanonicalText().startsWith("env.");
    }

    @Override
    public LocalQuickFix[] getQuickFixes() {
      return new LocalQuickFix[]{new PhingCreatePropertyQuickFix(myDomElement, getCanonicalText())};
    }
  }
}
