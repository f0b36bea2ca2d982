/*
 * Colors every named declaration and field reference in a PHP file by a hash of its name, so equal
 * names share one color across the file. Collection walks the whole PSI tree and stores the
 * resulting infos in toHighlight. Applying then pushes that list onto the editor over the full
 * file range, so collection has to run first. The hue comes from the name hash, and the brightness
 * comes from the color scheme's constant color.
 */
package com.jetbrains.php.lang.editor;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.awt.Color;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RainbowIdentifierHighlighterPass extends TextEditorHighlightingPass {
  private final PsiFile myFile;

  /**
   * Placed just above INFORMATION, so these infos rank below every warning and error.
   */
  HighlightSeverity RAINBOW_ELEMENT_SEV = new HighlightSeverity("RAINBOW_ELEMENT", HighlightSeverity.INFORMATION.myVal + 10);
  /**
   * Each info built from this type gets per-name text attributes in getAttrs, on top of this
   * type's key.
   */
  HighlightInfoType RAINBOW_ELEMENT = new HighlightInfoType.HighlightInfoTypeImpl(
    RAINBOW_ELEMENT_SEV,
    TextAttributesKey.createTextAttributesKey("RAINBOW_ELEMENT")
  );

  public static final HashFunction FUNCTION = Hashing.murmur3_32();
  /**
   * Filled by doCollectInformation and read by doApplyInformationToEditor; it stays null until
   * collection has run, which the apply step checks.
   */
  List<HighlightInfo> toHighlight;
  /**
   * Holds the hue, saturation and brightness of the scheme's constant color; only the brightness
   * is read, in getAttributes.
   */
  private float[]  myFloats;

  protected RainbowIdentifierHighlighterPass(@NotNull Project project, @NotNull PsiFile file, @NotNull Editor editor) {
    super(project, editor.getDocument(), false);
    myFloats = editor.getColorsScheme().getAttributes(DefaultLanguageHighlighterColors.CONSTANT).getForegroundColor().getRGBColorComponents(null);
    // Scales the 0–1 components back to 0–255 ints because RGBtoHSB takes ints; for example 0.5
    // becomes 127 after truncation.
    myFloats = Color.RGBtoHSB((int)(255*myFloats[0]), (int)(255*myFloats[1]), (int)(255*myFloats[2]), null);
    myFile = file;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    final List<HighlightInfo> infos = new ArrayList<>();
    myFile.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement e) {
        // Field references are tested first, so they are colored through their name node rather
        // than through the name-identifier branch.
        if (e instanceof FieldReference) {
          HighlightInfo attrs = getAttrs((PhpReference)e);
          if (attrs != null) infos.add(attrs);
        } else if (e instanceof PsiNameIdentifierOwner) {
          HighlightInfo attrs = getAttrs((PsiNameIdentifierOwner)e);
          if (attrs != null) infos.add(attrs);
        }
        // Continues the walk into children, so declarations and references nested inside bodies
        // are reached too.
        super.visitElement(e);
      }
    });
    this.toHighlight = infos;
  }

  @Override
  public void doApplyInformationToEditor() {
    if (toHighlight == null) return;
    if (myDocument == null) return;
    // Passing the whole file range together with this pass's id replaces the highlighters this
    // pass set earlier.
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, 0, myFile.getTextLength(),
                                                   toHighlight, getColorsScheme(), getId());
  }

  @Nullable
  public HighlightInfo getAttrs(PsiNameIdentifierOwner named) {
    String name = named.getName();
    // Elements with a null or empty name get no highlight.
    if (StringUtil.isEmpty(name)) return null;
    TextAttributes attributes = getAttributes(name);
    PsiElement identifier = named.getNameIdentifier();
    if (identifier == null) return null;
    return HighlightInfo.newHighlightInfo(RAINBOW_ELEMENT).textAttributes(attributes).range(identifier).createUnconditionally();
  }

  @Nullable
  public HighlightInfo getAttrs(PhpReference named) {
    String name = named.getName();
    if (StringUtil.isEmpty(name)) return null;
    TextAttributes attributes = getAttributes(name);
    ASTNode node = named.getNameNode();
    if (node == null) return null;
    return HighlightInfo.newHighlightInfo(RAINBOW_ELEMENT).textAttributes(attributes).range(node).createUnconditionally();
  }

  @NotNull
  public TextAttributes getAttributes(String name) {
    // The hash depends only on the name string, so every occurrence of a name gets the same color.
    int hash = FUNCTION.hashString(name, Charset.defaultCharset()).asInt();
    // maps the name hash onto one of 36 hue steps
    float v1 = 36f;
    float v = Integer.MAX_VALUE;
    // Example: a hash of Integer.MAX_VALUE/2 gives 36*1073741823/2147483647 ≈ 18, so the angle is
    // 0.5. Math.abs makes a negative hash map like its positive counterpart, and a rounded 36
    // gives angle 1, which is the same hue as 0.
    float angle = (Math.round(Math.abs(v1*hash) / v) / v1);
    // Saturation is fixed. Brightness is the scheme's constant-color brightness raised by 0.3, capped at 1.
    Color color = Color.getHSBColor(angle, 0.7f, Math.min(1f, myFloats[2] + 0.3f));
    TextAttributes attributes = new TextAttributes();
    attributes.setForegroundColor(color);
    return attributes;
  }
}
