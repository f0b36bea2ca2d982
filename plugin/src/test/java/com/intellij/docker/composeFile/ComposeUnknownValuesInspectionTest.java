/*
 * Checks the YAML meta model that ComposeUnknownValuesInspection uses for compose files. The
 * provider is built from a ProblemsHolder over a proxy PsiFile that answers only getName, and it
 * is null for a file name not recognised as compose. The tests walk the model by key path and
 * check enum literals, required keys, which relations a field allows, and the default shape of
 * keys that accept either one value or many.
 */
package com.intellij.docker.composeFile;

import com.intellij.codeInspection.ProblemsHolder;
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlEnumType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ComposeUnknownValuesInspectionTest {
  private static YamlMetaTypeProvider provider(String fileName) {
    // Only the file name is given. Other PsiFile methods return null, or run their default
    // implementation when they have one.
    return new ComposeUnknownValuesInspection().getMetaTypeProvider(new ProblemsHolder(com.intellij.docker.TestProxies.of(com.intellij.psi.PsiFile.class, java.util.Map.of("getName", fileName))));
  }

  /** Follows the keys of a compose file down the model, as the inspection does for each value. */
  private static Field field(YamlMetaClass root, String... path) {
    Field field = null;
    YamlMetaClass current = root;
    for (String key : path) {
      // Each key must exist in the current class, and the assertion message names any key that is
      // missing.
      field = current.findFeatureByName(key);
      assertNotNull(field, key);
      // Descends only when the field's object contents are a meta class. A scalar or sequence
      // field leaves the current class unchanged, so such a key must come last in the path.
      if (field.getType(Field.Relation.OBJECT_CONTENTS) instanceof YamlMetaClass next) current = next;
    }
    return field;
  }

  @Test
  void checksComposeFilesAgainstTheServiceModel() {
    // config.yml is not recognised, while names ending in .yml or .override.yaml are.
    assertNull(provider("config.yml"));
    YamlMetaClass root = provider("docker-compose.override.yaml").getRoot();
    // services: { web: { restart: ..., build: ./app, depends_on: [db], healthcheck: { test: ... } } }
    Field restart = field(root, "services", "web", "restart");
    // Only these four literals are accepted as scalar restart values, in this order.
    assertEquals(List.of("no", "always", "on-failure", "unless-stopped"), ((YamlEnumType)restart.getType(Field.Relation.SCALAR_VALUE)).getLiterals());
    Field build = field(root, "services", "web", "build");
    // build defaults to a mapping but also accepts a scalar, which gets its own type name.
    assertEquals(Field.Relation.OBJECT_CONTENTS, build.getDefaultRelation());
    assertEquals("build:<scalar>", build.getType(Field.Relation.SCALAR_VALUE).getTypeName());
    // Inside healthcheck, test is required and retries is optional.
    assertTrue(field(root, "services", "web", "healthcheck", "test").isRequired());
    assertFalse(field(root, "services", "web", "healthcheck", "retries").isRequired());
    // depends_on accepts object contents typed by its condition type.
    assertEquals("depends_on:condition", field(root, "services", "web", "depends_on").getType(Field.Relation.OBJECT_CONTENTS).getTypeName());
    // A service entry cannot be a sequence, and an unknown key inside it resolves to no field.
    assertNull(field(root, "services", "web").getType(Field.Relation.SEQUENCE_ITEM));
    assertNull(((YamlMetaClass)field(root, "services", "web").getType(Field.Relation.OBJECT_CONTENTS)).findFeatureByName("no_such_key"));
  }

  @Test
  void oneOrManyAndManyOrOneKeepTheirDefaultShape() {
    YamlMetaClass root = provider("docker-compose.yml").getRoot();
    Field dns = field(root, "services", "web", "dns");
    // dns defaults to a single scalar but accepts a list. env_file defaults to a list but accepts
    // a single scalar.
    assertEquals(Field.Relation.SCALAR_VALUE, dns.getDefaultRelation());
    assertNotNull(dns.getType(Field.Relation.SEQUENCE_ITEM));
    Field envFile = field(root, "services", "web", "env_file");
    assertEquals(Field.Relation.SEQUENCE_ITEM, envFile.getDefaultRelation());
    assertNotNull(envFile.getType(Field.Relation.SCALAR_VALUE));
  }
}
