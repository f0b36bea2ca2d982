/*
 * Checks that the workshop project generator unpacks a template archive into the new project's
 * directory and records the chosen container type in the project's workshop service and usage
 * statistics. prepare picks the generator the way the wizard does and works out the cache path of
 * its archive. Each test writes a zip at that path itself, and removeArchive deletes it
 * afterwards. Project and Module are proxies that answer with default values. An archive with
 * nothing but .gitignore must fail: the directory stays empty, the archive leaves the cache, and
 * the service and collector report nothing.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.lang.javascript.boilerplate.GithubDownloadUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PhpStormWorkshopGeneratorTest {
  /**
   * JUnit gives each test a fresh empty directory, so the file sets asserted below hold only what
   * generation wrote.
   */
  @TempDir Path baseDir;
  /**
   * The proxy equals only itself, so repeated lookups on this project all see the same object.
   */
  private final Project project = dummy(Project.class);
  private PhpStormWorkshopGenerator generator;
  private PhpStormWorkshopState settings;
  /**
   * Stays null in tests that never call prepare; removeArchive checks for that.
   */
  private File cachedArchive;

  private void prepare() {
    // As the wizard does: the template from the registered factory, its settings from the peer's form.
    generator = (PhpStormWorkshopGenerator)new PhpStormWorkshopTemplatesFactory().createTemplates("PHP", null)[0];
    settings = generator.createPeer().getSettings();
    String repository = generator.getGithubRepositoryName();
    // The test writes its zip at this path, so the name has to be the one the generator reads, for
    // example "workshop-" + branch + repository + ".zip".
    cachedArchive = GithubDownloadUtil.findCacheFile(generator.getGithubUserName(), repository,
                                                     "workshop-" + settings.containerType.getBranch() + repository + ".zip");
  }

  @AfterEach
  void removeArchive() {
    // The result of delete is ignored, because after the empty-archive test the file is already
    // gone.
    if (cachedArchive != null) cachedArchive.delete();
  }

  @Test
  void generatesProjectFromTemplateArchive() throws Exception {
    prepare();
    // Every entry sits under one top folder, workshop-1a2b, and the expected set below lacks that
    // prefix.
    writeZip(cachedArchive, "workshop-1a2b/.gitignore", "workshop-1a2b/README.md",
             "workshop-1a2b/src/index.php");
    generator.generateProject(project, directory(baseDir), settings, dummy(Module.class));

    try (var files = Files.walk(baseDir)) {
      // Backslashes become '/', so the comparison also holds on Windows paths.
      Set<String> created = files.filter(Files::isRegularFile).map(p -> baseDir.relativize(p).toString().replace('\\', '/'))
        .collect(Collectors.toSet());
      // The top folder is stripped, and .gitignore is not among the files created.
      assertEquals(Set.of("README.md", "src/index.php"), created);
    }
    PhpStormWorkshopService service = PhpStormWorkshopService.getInstance(project);
    assertTrue(service.isEnabled());
    assertEquals(settings.containerType, service.getType());
    Set<UsageDescriptor> usages = new PhpWorkshopUsageCollector().getProjectUsages(project);
    assertEquals(1, usages.size());
    // The single usage key ends with a space and the container type's text.
    assertTrue(usages.iterator().next().getKey().endsWith(" " + settings.containerType.getText()));
  }

  @Test
  void emptyArchiveFailsAndIsDroppedFromCache() throws Exception {
    prepare();
    // With only .gitignore in the archive, there is nothing to copy.
    writeZip(cachedArchive, "workshop-1a2b/.gitignore");
    generator.generateProject(project, directory(baseDir), settings, dummy(Module.class));

    // The generator is expected to remove the unusable archive from the cache.
    assertFalse(cachedArchive.exists());
    try (var files = Files.list(baseDir)) {
      assertEquals(0, files.count());
    }
    assertFalse(PhpStormWorkshopService.getInstance(project).isEnabled());
    assertTrue(new PhpWorkshopUsageCollector().getProjectUsages(project).isEmpty());
  }

  @Test
  void usageCountsAnyTypeButDockerAsVagrant() throws Exception {
    // Enabled with a null type; the collector must still report Vagrant's text.
    PhpStormWorkshopService.getInstance(project).loadState(new PhpStormWorkshopService.State(null, true));
    // next() throws NoSuchElementException if the collector reports no usage.
    String key = new PhpWorkshopUsageCollector().getProjectUsages(project).iterator().next().getKey();
    assertTrue(key.endsWith(" " + PhpStormWorkshopState.PhpStormWorkshopType.VAGRANT.getText()), key);
  }

  private static void writeZip(File zip, String... entries) throws IOException {
    // The cache folder may not exist yet.
    Files.createDirectories(zip.getParentFile().toPath());
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        // Each entry's content is its own name, so no extracted file is empty.
        out.write(entry.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
  }

  private static VirtualFile directory(Path dir) {
    return LocalFileSystem.getInstance().findFileByPath(dir.toString());
  }

  /** An instance of a platform interface that answers every call with a default value. */
  private static <T> T dummy(Class<T> anInterface) {
    return anInterface.cast(Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[]{anInterface}, (proxy, method, args) -> {
      // Identity equality and identity hash codes let the proxy work as a key in maps and sets.
      if (method.getName().equals("equals")) return proxy == args[0];
      if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
      Class<?> type = method.getReturnType();
      // boolean, int and long get zero values, and every other return type gets null.
      return type == boolean.class ? (Object)false : type == int.class ? (Object)0 : type == long.class ? (Object)0L : null;
    }));
  }
}
