/*
 * Exercises Phing build-file support on three files written to a fresh temporary directory before
 * each test. build.xml imports common.xml and declares properties, tasks, types and targets;
 * common.xml holds one target; config.xml has a root that is not a project. Each test gets its own
 * TestProject, takes the PhingStateService from it, and drives one piece: target reading, the
 * explorer tree, the tool window's data, usage metrics, file validation, target resolution, the
 * classname annotator, the DOM extender or property expansion. The DOM-based tests reach the
 * project element through PsiManager and PhingUtils.getPhingDomProject.
 */
package com.jetbrains.php.phing;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.EvaluatedXmlName;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.CustomDomChildrenDescription;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.php.phing.dom.PhingDomExtender;
import com.jetbrains.php.phing.dom.PhingDomFileDescription;
import com.jetbrains.php.phing.dom.PhingReferenceInjector;
import com.jetbrains.php.phing.dom.PhingUtils;
import com.jetbrains.php.phing.dom.TargetResolver;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;
import com.jetbrains.php.phing.ui.PhingRunAction;
import com.jetbrains.php.phing.ui.explorer.PhingExplorer;
import com.jetbrains.php.phing.ui.explorer.PhingExplorerTreeStructure;
import com.jetbrains.php.phing.ui.explorer.PhingToolWindowFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class PhingBuildFileTest {
  /**
   * JUnit makes a new directory for every test, so the files below are written again each time.
   */
  @TempDir Path dir;
  /**
   * JUnit creates a new instance for each test method, so every test starts with a project whose
   * state service holds no build files.
   */
  private final Project project = new TestProject();
  private PhingStateService state;

  @BeforeEach
  void writeBuildFiles() throws IOException {
    // The target inside the XML comment must not be read. "broken" has no classname, for the
    // annotator test; hidden="Yes" is expected to count as hidden; and basedir="src" is resolved
    // in the last test.
    write("build.xml", """
      <?xml version="1.0"?>
      <project name="demo" default="build" basedir="src">
        <!-- <target name="commented"/> -->
        <property name="out" value="dist"/>
        <import file="common.xml"/>
        <taskdef name="mytask" classname="My.Task"/>
        <taskdef name="broken"/>
        <typedef name="mytype" classname="My.Type"/>
        <target name="build" depends="clean" description="Builds it">
          <echo msg="${out}"/>
        </target>
        <target name="secret" hidden="Yes"/>
      </project>
      """);
    // hidden="on" must not mark the target hidden, and this file's default applies only when
    // common.xml is itself the build file.
    write("common.xml", "<project name=\"common\" default=\"clean\"><target name=\"clean\" hidden=\"on\"/></project>");
    // There is no project root here, so this file is rejected unless it is marked.
    write("config.xml", "<config><target name=\"x\"/></config>");
    state = PhingStateService.getInstance(project);
  }

  private void write(String name, String text) throws IOException {
    Files.writeString(dir.resolve(name), text);
  }

  private VirtualFile file(String name) {
    return LocalFileSystem.getInstance().findFileByPath(dir.resolve(name).toString());
  }

  private PhingPredefinedProject domProject(String name) {
    return PhingUtils.getPhingDomProject(PsiManager.getInstance(project).findFile(file(name)));
  }

  @Test
  void readsTargetsOfBuildFileAndItsImports() throws Exception {
    state.addBuildFile(file("build.xml"));
    PhingBuildFile buildFile = state.getBuildFiles().get(0);
    // Collectors.toMap throws on a repeated name, so this also checks that each target is listed
    // once, including "clean", which comes in through the import.
    Map<String, PhingBuildTarget> targets = buildFile.getTargets().stream().collect(Collectors.toMap(PhingBuildTarget::getName, Function.identity()));

    // The target inside the XML comment is absent.
    assertEquals(Set.of("build", "secret", "clean"), targets.keySet());
    PhingBuildTarget build = targets.get("build");
    // build.xml names "build" as its default.
    assertTrue(build.isDefault());
    assertEquals("Builds it", build.getDescription());
    assertFalse(build.isHidden());
    assertTrue(targets.get("secret").isHidden());
    // Declared in the imported file; only "true" and "yes" mean hidden, and only this file's default counts.
    assertEquals("common.xml", targets.get("clean").getContextFile().getName());
    assertFalse(targets.get("clean").isHidden());
    assertFalse(targets.get("clean").isDefault());
    // A target from an imported file still belongs to the build file that was added.
    assertSame(buildFile, targets.get("clean").getContextBuildFile());
  }

  @Test
  void explorerHidesDeclaredHiddenAndMarkedTargetsOnlyInHideMode() throws Exception {
    state.addBuildFile(file("build.xml"));
    PhingBuildFile buildFile = state.getBuildFiles().get(0);
    // Marking "clean" by name has an effect only once hide mode is on.
    buildFile.addTargetToHide("clean");
    PhingExplorerTreeStructure structure = new PhingExplorerTreeStructure(project);
    // The root's children are the build files that were added.
    assertArrayEquals(new Object[]{buildFile}, structure.getChildElements(structure.getRootElement()));

    // With hide mode off, all three targets show, even "secret" and the marked "clean".
    assertEquals(3, structure.getChildElements(buildFile).length);
    state.setHideTargets(true);
    // In hide mode "secret" drops out because of its hidden attribute and "clean" because it is
    // marked, leaving "build".
    List<String> shown = Arrays.stream(structure.getChildElements(buildFile)).map(t -> ((PhingBuildTarget)t).getName()).toList();
    assertEquals(List.of("build"), shown);
  }

  @Test
  void toolWindowShowsTheExplorerWhichOffersNoRunWithoutSelection() throws Exception {
    state.addBuildFile(file("build.xml"));
    ContentManager contents = new ContentManager();
    // The factory adds its explorer panel to the given content manager, which the next line reads
    // back.
    new PhingToolWindowFactory().createToolWindowContent(project, () -> contents);
    PhingExplorer explorer = (PhingExplorer)contents.getContents()[0].getComponent();
    Map<String, Object> data = new java.util.HashMap<>();
    // The sink records every value under its key's name. Lazy suppliers are called at once so
    // their values can be compared too.
    explorer.uiDataSnapshot(new DataSink() {
      @Override
      public <T> void set(DataKey<T> key, T value) {
        data.put(key.getName(), value);
      }

      @Override
      public <T> void lazy(DataKey<T> key, java.util.function.Supplier<? extends T> value) {
        data.put(key.getName(), value.get());
      }
    });
    assertSame(explorer, data.get(PhingExplorer.PHING_EXPLORER_KEY.getName()));
    assertEquals(PhingExplorer.HELP_ID, data.get(PlatformCoreDataKeys.HELP_ID.getName()));
    // Nothing is selected in the tree, so no build file is offered to the run action.
    assertFalse(data.containsKey(PhingRunAction.SELECTED_BUILD_FILE.getName()));
  }

  @Test
  void usageCollectorReportsBuildFilesOnlyOnceAny() throws Exception {
    // With no build files added, the collector reports nothing.
    assertTrue(new PhingUsagesCollector().getMetrics(project).isEmpty());
    state.addBuildFile(file("build.xml"));
    Set<MetricEvent> metrics = new PhingUsagesCollector().getMetrics(project);
    // This compares a list rather than a set, so exactly one event with id "build.file" is
    // expected.
    assertEquals(List.of("build.file"), metrics.stream().map(MetricEvent::getEventId).toList());
  }

  @Test
  void rejectsFilesWithoutProjectRootAndAddsEachFileOnce() throws Exception {
    // config.xml has no project root, so adding it throws.
    assertThrows(InvalidPhingFileException.class, () -> state.addBuildFile(file("config.xml")));
    state.addBuildFile(file("common.xml"));
    // Adding the same file twice keeps one entry.
    state.addBuildFile(file("common.xml"));
    assertEquals(1, state.getBuildFiles().size());
  }

  @Test
  void phingFileNeedsNameAndDefaultOrAMark() {
    XmlFile config = (XmlFile)PsiManager.getInstance(project).findFile(file("config.xml"));
    // The same XmlFile object is checked again after marking, so the mark alone changes the
    // answer.
    assertFalse(PhingDomFileDescription.isPhingFile(config));
    // common.xml has a project root with a name and a default.
    assertTrue(PhingDomFileDescription.isPhingFile((XmlFile)PsiManager.getInstance(project).findFile(file("common.xml"))));
    PhingUtils.markPhingFile(file("config.xml"));
    assertTrue(PhingDomFileDescription.isPhingFile(config));
  }

  @Test
  void targetResolverResolvesListsAgainstImportsButNeverTheContextTarget() {
    PhingPredefinedProject domProject = domProject("build.xml");
    // No context target is given. Names are split on commas and the spaces around them are
    // dropped.
    TargetResolver.Result result = TargetResolver.resolve(domProject, null, " build, clean,missing ");
    assertEquals("build", result.getResolvedTarget("build").getFirst().findName().getValue());
    // A lookup with a leading space still finds "clean", and the tag found sits in the imported
    // common.xml.
    assertEquals("common.xml", result.getResolvedTarget(" clean").getFirst().getXmlTag().getContainingFile().getVirtualFile().getName());
    assertNull(result.getResolvedTarget("missing"));
    // Only names that match no target end up in this list.
    assertEquals(List.of("missing"), result.getUnresolvedNames());

    // The first target tag in build.xml is "build".
    PhingPredefinedTarget build = domProject.findTargets().get(0);
    // With "build" as the context, a reference to "build" from inside it resolves to nothing.
    assertNull(TargetResolver.resolve(domProject, build, "build").getResolvedTarget("build"));
  }

  @Test
  void inspectionAnnotatorReportsDefinitionsWithoutClassname() {
    PhingPredefinedProject domProject = domProject("build.xml");
    List<String> problems = new ArrayList<>();
    var annotator = new PhingDomFileDescription().createAnnotator();
    for (DomElement definition : domProject.findTaskdefs()) {
      // Each reported problem is kept as its severity and message.
      annotator.annotate(definition, (element, severity, message) -> problems.add(severity + ": " + message));
    }
    // Only "broken" lacks a classname, so one error is expected, and the bundle message names it.
    assertEquals(List.of(HighlightSeverity.ERROR + ": " + PhingBundle.message("tag.definition.classname.missing", "broken")), problems);
  }

  @Test
  void extenderOffersDeclaredTasksAndTypesInsideTargets() {
    PhingPredefinedTarget build = domProject("build.xml").findTargets().get(0);
    Set<String> attributes = new HashSet<>();
    List<CustomDomChildrenDescription.TagNameDescriptor> descriptors = new ArrayList<>();
    // The registrar keeps attribute names and tag-name descriptors. The overload without a
    // descriptor records nothing.
    new PhingDomExtender().registerExtensions(build, new DomExtensionsRegistrar() {
      @Override
      public void registerGenericAttributeValueChildExtension(XmlName name, Class<?> valueClass) {
        attributes.add(name.getLocalName());
      }

      @Override
      public void registerCustomChildrenExtension(Class<?> elementClass) {
      }

      @Override
      public void registerCustomChildrenExtension(Class<?> elementClass, CustomDomChildrenDescription.TagNameDescriptor descriptor) {
        descriptors.add(descriptor);
      }
    });
    // containsAll is used because the extender may register more attributes than these four.
    assertTrue(attributes.containsAll(Set.of("name", "depends", "description", "hidden")));
    // The first descriptor's completion variants at the build target are reduced to local tag
    // names.
    Set<String> variants = descriptors.get(0).getCompletionVariants(build).stream()
      .map(name -> name.getXmlName().getLocalName()).collect(Collectors.toSet());
    // "broken" has no classname but still declares a tag.
    assertEquals(Set.of("mytask", "broken", "mytype"), variants);
  }

  @Test
  void referenceInjectorExpandsDeclaredPropertiesOnly() {
    PhingPredefinedProject domProject = domProject("build.xml");
    // Only the invocation element is supplied: the basedir of build.xml's project.
    ConvertContext context = new ConvertContext() {
      @Override
      public DomElement getInvocationElement() {
        return domProject.findBasedir();
      }
    };
    // ${out} is declared as "dist" and is replaced; ${version} is declared nowhere and stays as
    // written.
    assertEquals("dist/app-${version}", new PhingReferenceInjector().resolveString("${out}/app-${version}", context));
    // basedir="src" is taken relative to the directory holding build.xml, and the expected path
    // uses forward slashes.
    assertEquals(dir.resolve("src").toString().replace('\\', '/'), domProject.getProjectBasedirPath());
  }
}
