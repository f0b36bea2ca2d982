/*
 * Builds the structure view model for a Blade template through the factory. It checks which
 * directives appear at the top level, which are nested under a section, and how the model reports
 * leaf and expandable nodes. The text mixes yields, ifs, extends, include and a section closed by
 * @stop, and ends with an unterminated quote. Presentable texts take the form name (argument),
 * with the quotes removed.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.jetbrains.php.blade.BladeLanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BladeStructureViewFactoryTest {
  private static List<String> texts(StructureViewTreeElement element) {
    // Each child is cast to PsiTreeElementBase to read its presentable text, so the factory's
    // elements must be of that kind.
    return Arrays.stream(element.getChildren()).map(e -> ((PsiTreeElementBase<?>)e).getPresentableText()).toList();
  }

  @Test
  void sectionsGatherTheDirectivesThatFollowThem(@TempDir Path dir) throws Exception {
    String text = "@yield('title')\n@if($a) x @endif\n@extends(\"layout\")\n@section('content')\n@include('row')\n@if($b) y @endif\n@stop\n@yield('footer";
    Path path = Files.writeString(dir.resolve("page.blade.php"), text);
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
    PsiManager manager = new PsiManager() {
      @Override
      public Project getProject() {
        return null;
      }

      @Override
      public PsiFile findFile(VirtualFile file) {
        return null;
      }

      @Override
      public PsiDirectory findDirectory(VirtualFile file) {
        return null;
      }
    };
    PsiFile bladeFile = new SingleRootFileViewProvider(manager, file, true, BladeLanguage.INSTANCE).getPsi(BladeLanguage.INSTANCE);

    BladeStructureViewFactory factory = new BladeStructureViewFactory();
    // The model is created with no editor, only from the PSI file.
    StructureViewModel model = ((TreeBasedStructureViewBuilder)factory.getStructureViewBuilder(bladeFile)).createStructureViewModel(null);
    StructureViewTreeElement root = model.getRoot();
    // The root element presents the file name.
    assertEquals("page.blade.php", ((PsiTreeElementBase<?>)root).getPresentableText());
    // the if before the first section is dropped; include, extends and yield stay at the top even
    // after a section; an unclosed quote takes the rest of the text
    assertEquals(List.of("yield (title)", "extends (layout)", "section (content)", "include (row)", "yield (footer)"), texts(root));
    // Index 2 is the section in the top-level list checked above.
    StructureViewTreeElement section = (StructureViewTreeElement)root.getChildren()[2];
    // the section keeps its closing directive and skips the if
    assertEquals(List.of("stop"), texts(section));
    // A section always shows an expand marker.
    assertTrue(((StructureViewModel.ElementInfoProvider)model).isAlwaysShowsPlus(section));
    // A yield is always a leaf, and a section is not.
    assertTrue(((StructureViewModel.ElementInfoProvider)model).isAlwaysLeaf((StructureViewTreeElement)root.getChildren()[0]));
    assertFalse(((StructureViewModel.ElementInfoProvider)model).isAlwaysLeaf(section));
  }
}
