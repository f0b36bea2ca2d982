/*
 * Checks that pointing the host at a folder opens it the way the IDE opens a project. Each test
 * writes PHP sources and stored settings under a temporary folder, runs the host, and reads the
 * result as text. Most tests go through inspect, which gathers everything the host prints into one
 * string, and then assert which inspection names or messages are absent or present. The
 * include-path test instead asks for goto targets and saves the component state back to disk.
 * Absence checks pass the whole output as the failure message, so a failing run shows every
 * report.
 */
package com.jetbrains.php.host;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host opens the folder as the IDE opens a project: its settings, startup activities, registry and advanced settings. */
class ProjectOpenHostTest {
  /**
   * Runs the host over one path, which may be a file or a folder, using this test class's loader,
   * and returns every line it printed as one string.
   */
  private static String inspect(Path dir) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(dir.toString()), ProjectOpenHostTest.class.getClassLoader(), new PrintStream(out, true));
    return out.toString();
  }

  @Test
  void composerJsonPhpConstraintSetsTheLanguageLevelWhenTheProjectOpens(@TempDir Path dir) throws Exception {
    // The level is seen only through its effects: once it is applied, the scalar types string and
    // int in a.php raise neither a language-level report nor an undefined-class message for int.
    Files.writeString(dir.resolve("composer.json"), "{\"require\": {\"php\": \">=8.1\"}}");
    Files.writeString(dir.resolve("a.php"), "<?php\nfunction length(string $text): int { return 1; }\n");
    String output = inspect(dir);
    assertFalse(output.contains("PhpLanguageLevelInspection"), output);
    assertFalse(output.contains("Undefined class 'int'"), output);
  }

  @Test
  void inspectingOneFileSeesWhatTheProjectsOtherFilesDeclareAndReportsOnThatFile(@TempDir Path dir) throws Exception {
    // Only a.php is named to the host, but helper_fn is declared in b.php, so the call resolves
    // only if the rest of the folder is indexed too.
    Path a = Files.writeString(dir.resolve("a.php"), "<?php\necho helper_fn(2);\n");
    Files.writeString(dir.resolve("b.php"), "<?php\nfunction helper_fn(int $x): int { return $x * 2; }\n");
    String output = inspect(a);
    assertFalse(output.contains("Undefined function"), output);
    // The summary counts a.php alone: b.php was read for its declarations but was not reported on.
    assertTrue(output.contains(" in 1 files"), output);
  }

  @Test
  void aFolderThatTheModuleExcludesIsLeftOut(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // modules.xml points at app.iml, whose content root is the project folder with build marked as
    // excluded.
    Files.writeString(dir.resolve(".idea/modules.xml"), "<project version=\"4\"><component name=\"ProjectModuleManager\"><modules>" +
      "<module fileurl=\"file://$PROJECT_DIR$/.idea/app.iml\" filepath=\"$PROJECT_DIR$/.idea/app.iml\" /></modules></component></project>");
    Files.writeString(dir.resolve(".idea/app.iml"), "<module type=\"WEB_MODULE\" version=\"4\"><component name=\"NewModuleRootManager\">" +
      "<content url=\"file://$MODULE_DIR$\"><excludeFolder url=\"file://$MODULE_DIR$/build\" /></content></component></module>");
    // The excluded copy declares Box a second time and is the only place built_only is declared.
    Files.writeString(Files.createDirectories(dir.resolve("build")).resolve("gen.php"), "<?php\nclass Box {}\nfunction built_only() {}\n");
    Files.writeString(dir.resolve("a.php"), "<?php\nclass Box {}\nnew Box();\nbuilt_only();\n");
    String output = inspect(dir.resolve("a.php"));
    // No report containing Multiple means Box is seen once, and built_only staying undefined shows
    // that build/gen.php was never indexed.
    assertFalse(output.contains("Multiple"), output);
    assertTrue(output.contains("Undefined function 'built_only'"), output);
    // Nor are its files inspected when a folder above it is named.
    assertFalse(inspect(dir).contains("gen.php"));
  }

  @Test
  void languageLevelStoredInTheProjectSettingsIsLoaded(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // The level comes from .idea/php.xml this time, with no composer.json in the folder.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\">\n" +
                                                    "  <component name=\"PhpProjectSharedConfiguration\" php_language_level=\"8.0\" />\n" +
                                                    "</project>\n");
    Files.writeString(dir.resolve("a.php"), "<?php\nfunction length(string $text): int { return 1; }\n");
    assertFalse(inspect(dir).contains("PhpLanguageLevelInspection"));
  }

  @Test
  void inspectionOptionsStoredInTheProjectProfileAreUsed(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea/inspectionProfiles"));
    // The stored options require a capital first letter and a length from 2 to 64. Box satisfies
    // them, so the naming inspection, enabled at ERROR, stays silent only if these stored options
    // are the ones used.
    Files.writeString(dir.resolve(".idea/inspectionProfiles/Project_Default.xml"),
                      "<component name=\"InspectionProjectProfileManager\"><profile version=\"1.0\"><inspection_tool " +
                      "class=\"PhpClassNamingConventionInspection\" enabled=\"true\" level=\"ERROR\"><option name=\"m_regex\" " +
                      "value=\"[A-Z][a-zA-Z0-9]*\" /><option name=\"m_minLength\" value=\"2\" /><option name=\"m_maxLength\" value=\"64\" />" +
                      "</inspection_tool></profile></component>");
    Files.writeString(dir.resolve("p.php"), "<?php\nclass Box {}\n");
    assertFalse(inspect(dir).contains("PhpClassNamingConventionInspection"));
  }

  @Test
  void theProjectProfileThatTheSettingsNameIsCurrent(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea/inspectionProfiles"));
    Files.writeString(dir.resolve(".idea/inspectionProfiles/Team.xml"), "<component name=\"InspectionProjectProfileManager\">" +
                      "<profile version=\"1.0\"><option name=\"myName\" value=\"Team\" /><inspection_tool " +
                      "class=\"PhpUnusedParameterInspection\" enabled=\"false\" level=\"WARNING\" /></profile></component>");
    // profiles_settings.xml names Team as the project profile, and Team switches off the
    // unused-parameter inspection.
    Files.writeString(dir.resolve(".idea/inspectionProfiles/profiles_settings.xml"), "<component name=\"InspectionProjectProfileManager\">" +
                      "<settings><option name=\"PROJECT_PROFILE\" value=\"Team\" /><version value=\"1.0\" /></settings></component>");
    Files.writeString(dir.resolve("p.php"), "<?php\nfunction make_box(int $unusedArg) { return 1; }\n");
    String output = inspect(dir);
    // The unused parameter must go unreported. The missing doc comment report for make_box proves
    // that inspection did run on p.php.
    assertFalse(output.contains("PhpUnusedParameterInspection"), output);
    assertTrue(output.contains("PhpMissingDocCommentInspection"), output);
  }

  @Test
  void aFunctionInTheStoredIncludePathResolvesButNotInItsExcludedFolderAndThePathsAreWrittenBackAsRead(@TempDir Path dir) throws Exception {
    // The project sits in dir/p, so $PROJECT_DIR$/../ext in the settings points at dir/ext.
    Path project = Files.createDirectories(dir.resolve("p/.idea")).getParent();
    Path lib = Files.writeString(Files.createDirectories(dir.resolve("ext")).resolve("lib.php"), "<?php\nfunction ext_hello() {}\n");
    Files.writeString(Files.createDirectories(dir.resolve("ext/sub")).resolve("more.php"), "<?php\nfunction ext_more() {}\n");
    String settings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project version=\"4\">\n  <component name=\"PhpIncludePathManager\">\n" +
                      "    <include_path>\n      <path value=\"$PROJECT_DIR$/../ext\" />\n    </include_path>\n" +
                      "    <exclude_path>\n      <path value=\"$PROJECT_DIR$/../ext/sub\" />\n    </exclude_path>\n  </component>\n</project>\n";
    Files.writeString(project.resolve(".idea/php.xml"), settings);
    Path a = Files.writeString(project.resolve("a.php"), "<?php\next_hello();\next_more();\n");
    assertEquals(List.of(lib.toString().replace('\\', '/') + ":2:1"), ExampleHost.gotoTargets(a.toString(), 8));
    // ext_more is declared only under the excluded ext/sub, so it has no target.
    assertEquals(List.of(), ExampleHost.gotoTargets(a.toString(), 20));
    // Saving the include-path component writes php.xml again. The result must equal the original
    // text character for character, so the paths stay in their $PROJECT_DIR$ form.
    ComponentStore.saveState(PhpIncludePathManager.getInstance(ExampleHost.project()), ExampleHost.project());
    assertEquals(settings, Files.readString(project.resolve(".idea/php.xml")));
  }

  @Test
  void chainedCallResolvesThroughTheDeclaredChainDepth(@TempDir Path dir) throws Exception {
    // $first->next() gets its type only from the return type Second declared in b.php, so last()
    // resolves only if that type is carried through both links of the chain.
    Files.writeString(dir.resolve("a.php"), "<?php\n$first = new First();\n$first->next()->last();\n");
    Files.writeString(dir.resolve("b.php"), "<?php\nclass First { public function next(): Second { return new Second(); } }\n" +
                                            "class Second { public function last() { } }\n");
    String output = inspect(dir);
    assertFalse(output.contains("not found in"), output);
  }

  @Test
  void phpFoldingGivesRegionsUpToTheDeclaredRegistryLimit() {
    // The function body braces and the multi-line array each span several lines, which is why at
    // least two regions are expected.
    String text = "<?php\nfunction f() {\n  return [\n    1,\n    2,\n  ];\n}\n";
    PsiFile file = PsiManager.getInstance(new HostProject(Path.of(""))).findFile(new LightVirtualFile("a.php", text));
    // The builder is made from its class name under the lang.foldingBuilder tag, the same way a
    // plugin.xml entry is created.
    FoldingBuilder builder = (FoldingBuilder)ExampleHost.create("lang.foldingBuilder", "com.jetbrains.php.lang.folding.PhpCodeFoldingBuilder", "",
                                                                getClass().getClassLoader()).instanceOrFail();
    assertTrue(builder.buildFoldRegions(file.getNode(), EditorFactory.getInstance().createDocument(text)).length >= 2);
  }
}
