/*
 * Checks how Autodetections weighs parsed files by language, picks the heaviest file and collects
 * named styles. Each case builds an Autodetections over a stream of files, enables some languages,
 * drains detect() and only then reads the weight, maximum and styles. The cases show that only
 * enabled languages are weighed, that nodes shared between files count once, and that styles are
 * listed in the order the languages were enabled.
 */
package io.moderne.cli.parsing;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.yaml.YamlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutodetectionsTest {
    private static final String JAVA = "class A { String s = \"a\"; void m() { s.length(); } }";

    private static List<SourceFile> java(String... sources) {
        return JavaParser.fromJavaVersion().build().parse(new InMemoryExecutionContext(), sources).collect(Collectors.toList());
    }

    /**
     * Drains every file from detect() before reading the weight, since each case reads weights
     * only after detection has run.
     */
    private static long weigh(Autodetections autodetections) {
        autodetections.detect().forEach(sourceFile -> {
        });
        return autodetections.getWeight();
    }

    @Test
    void weighsEachEnabledLanguageAndNamesTheHeaviest() {
        List<SourceFile> yaml = new YamlParser().parse("a: 1\nb: [2, 3]\n").collect(Collectors.toList());
        List<SourceFile> text = new PlainTextParser().parse("some longer text").collect(Collectors.toList());
        // Each language is weighed on its own so the weights can be compared: the small Java class
        // must outweigh the YAML, which must outweigh the text.
        long javaWeight = weigh(new Autodetections(java(JAVA).stream()).enableAll());
        long yamlWeight = weigh(new Autodetections(yaml.stream()).enableAll());
        long textWeight = weigh(new Autodetections(text.stream()).enableAll());
        assertTrue(javaWeight > yamlWeight && yamlWeight > textWeight && textWeight > 0);

        Autodetections all = new Autodetections(Stream.of(yaml, java(JAVA), text).flatMap(List::stream)).enableAll();
        long total = weigh(all);
        // In the mixed run the Java file's weight is found as the total minus the YAML and text
        // weights, and it must be the maximum; A.java is the path the Java parser gives class A.
        assertEquals(total - yamlWeight - textWeight, all.getMaxWeight());
        assertTrue(all.getMaxWeight() > yamlWeight);
        assertEquals("A.java", all.getMaxWeightSourceFile());
        assertTrue(all.namedStyles().stream().anyMatch(s -> s.getName().equals("org.openrewrite.java.Autodetect")));
    }

    @Test
    void countsANodeSharedByTwoFilesOnce() {
        // Both classes are parsed in one call and both use String, so weighing them together can
        // share nodes that two separate runs count twice.
        List<SourceFile> both = java(JAVA, "class B { String t; }");
        long separately = weigh(new Autodetections(Stream.of(both.get(0))).enableJava())
                          + weigh(new Autodetections(Stream.of(both.get(1))).enableJava());
        long together = weigh(new Autodetections(both.stream()).enableJava());
        assertTrue(together < separately, together + " < " + separately);
    }

    @Test
    void keepsTheFirstHeaviestOnATie() {
        // Two ten-character texts are renamed to their own content plus .txt; each weighs 1, so
        // the total is 2 and the tie keeps the first, 0123456789.txt.
        Autodetections autodetections = new Autodetections(new PlainTextParser().parse("0123456789", "9876543210")
                .map(text -> text.withSourcePath(Paths.get(text.printAll() + ".txt")))).enablePlainText();
        assertEquals(2, weigh(autodetections));
        assertEquals("0123456789.txt", autodetections.getMaxWeightSourceFile());
    }

    @Test
    void leavesFilesOfLanguagesNotEnabledUnweighed() {
        // Only Java is enabled, so the YAML file adds nothing: the weight is 0 and there is no
        // heaviest file.
        Autodetections autodetections = new Autodetections(new YamlParser().parse("a: 1")).enableJava();
        assertEquals(0, weigh(autodetections));
        assertNull(autodetections.getMaxWeightSourceFile());
    }

    @Test
    void listsStylesInEnableOrder() {
        // enableAll lists five styles and enableScala appends a sixth; all six appear even though
        // only Java was parsed.
        Autodetections autodetections = new Autodetections(java(JAVA).stream()).enableAll().enableScala();
        weigh(autodetections);
        assertEquals(List.of("org.openrewrite.json.Autodetect", "org.openrewrite.java.Autodetect",
                        "org.openrewrite.groovy.Autodetect", "org.openrewrite.gradle.Autodetect",
                        "org.openrewrite.kotlin.Autodetect", "org.openrewrite.scala.Autodetect"),
                autodetections.namedStyles().stream().map(NamedStyles::getName).collect(Collectors.toList()));
    }

    @Test
    void marksXmlWithItsStyle() {
        // XML is weighed and its file gets a NamedStyles marker, yet XML adds nothing to
        // namedStyles().
        Autodetections autodetections = new Autodetections(new XmlParser().parse("<a>\n    <b/>\n</a>")).enableXml();
        SourceFile xml = autodetections.detect().findFirst().orElseThrow();
        assertTrue(xml.getMarkers().findFirst(NamedStyles.class).isPresent());
        assertTrue(autodetections.getWeight() > 0);
        assertFalse(autodetections.namedStyles().iterator().hasNext());
    }
}
