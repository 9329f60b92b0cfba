/*
 * Checks how SearchIndexing turns source files and raw bytes into index documents. For Java it
 * collects declarations and references as symbols, with a parallel list of byte sections in the
 * UTF-8 content: declarations cover their header, while references get empty sections. Other files
 * are indexed as text with a language found from the path. Index tests write to a temporary folder
 * and read documents.txt back only after the writer is closed.
 */
package io.moderne.cli.parsing;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.DocumentSection;
import io.moderne.trigrep.IndexWriter;
import io.moderne.trigrep.Symbol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.JavaParser;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.text.PlainTextParser;
import org.openrewrite.yaml.YamlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchIndexingTest {
    /**
     * The é in the comment takes two bytes in UTF-8, so the class header starts at byte 22 rather
     * than character 21, as the [22,72) sections below expect.
     */
    private static final String JAVA = "package p;\n\n// h\u00e9llo\n" +
            "public class A extends Thread implements Runnable {\n" +
            "    private static final int N = 1;\n\n" +
            "    enum E { X }\n\n" +
            "    public A() {\n        super();\n    }\n\n" +
            "    void m(String s) {\n        m(s, 1);\n        new StringBuilder();\n        System.out.println(N);\n    }\n\n" +
            "    protected final void m(String s, int n) {\n        Object o = s;\n    }\n" +
            "}\n";

    @TempDir
    Path index;

    private static SourceFile java() {
        return JavaParser.fromJavaVersion().build().parse(JAVA).findFirst().orElseThrow();
    }

    private String indexed() throws IOException {
        return Files.readString(index.resolve("documents.txt"));
    }

    @Test
    void extractsJavaSymbolsWithTheirDeclarationSections() {
        SourceFile cu = java();
        // A GitProvenance marker with branch feature is added so the document lists that branch.
        Document document = SearchIndexing.toDocument(cu.withMarkers(cu.getMarkers()
                .add(new GitProvenance(Tree.randomId(), "origin", "feature", "abc", null, null, List.of()))));

        List<String> symbols = new ArrayList<>();
        // Symbols and sections are paired by index, so section i belongs to symbol i.
        for (int i = 0; i < document.symbols().size(); i++) {
            Symbol symbol = document.symbols().get(i);
            DocumentSection section = document.sections().get(i);
            symbols.add(symbol.kind() + " " + symbol.fqn() + " " + symbol.parent() + " " + symbol.modifiers() + " [" +
                        new String(document.content(), section.start(), section.end() - section.start(), StandardCharsets.UTF_8) + "]");
        }
        // Modifier numbers are Java's modifier bits: public is 1, private static final is 2 + 8 +
        // 16 = 26, protected final is 4 + 16 = 20. Declaration sections end before the opening
        // brace, while field, enum constant and reference sections are empty.
        assertEquals(List.of(
                "class p.A p 1 [public class A extends Thread implements Runnable ]",
                "field p.A.N p.A 26 []",
                "enum p.A$E p 0 [enum E ]",
                "enumConstant p.A$E.X p.A$E 0 []",
                "constructor p.A.A p.A 1 [public A()]",
                "method-call java.lang.Thread.super java.lang.Thread 0 []",
                "method p.A.m p.A 0 [void m(String s)]",
                "type-ref java.lang.String  0 []",
                "method-call p.A.m p.A 0 []",
                "constructor-call java.lang.StringBuilder  0 []",
                "method-call java.io.PrintStream.println java.io.PrintStream 0 []",
                "field-access java.lang.System.out java.lang.System 0 []",
                "method p.A.m p.A 20 [protected final void m(String s, int n)]",
                "type-ref java.lang.String  0 []",
                "type-ref java.lang.Object  0 []"), symbols);
        assertEquals("Thread", document.symbols().get(0).extendsType().replace("java.lang.", ""));
        assertEquals(List.of("java.lang.Runnable"), document.symbols().get(0).implementsTypes());
        // Symbol 12 is the second overload of m, whose parameter types are String and int.
        assertEquals(List.of("java.lang.String", "int"), document.symbols().get(12).paramTypes());
        // The path is built from the package and the class name.
        assertEquals("p/A.java", document.path());
        assertEquals("Java", document.language());
        assertEquals(List.of("feature"), document.branches());
    }

    @Test
    void givesEachOverloadItsOwnSectionAfterLongModifiers() {
        // Both overloads share a name and long modifiers; each must still get a section covering
        // its own full header.
        Document document = SearchIndexing.toDocument(JavaParser.fromJavaVersion().build().parse("class B {\n" +
                "    public static synchronized String render(final String s) {\n        return s;\n    }\n\n" +
                "    public static synchronized String render(final String s, int n) {\n        return s;\n    }\n}\n")
                .findFirst().orElseThrow());

        List<String> methods = new ArrayList<>();
        for (int i = 0; i < document.symbols().size(); i++) {
            DocumentSection section = document.sections().get(i);
            if (document.symbols().get(i).kind().equals("method")) {
                methods.add(new String(document.content(), section.start(), section.end() - section.start(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("public static synchronized String render(final String s)",
                "public static synchronized String render(final String s, int n)"), methods);
    }

    @Test
    void indexesSourceFilesAndSkipsWhatTheWriterRefuses() throws IOException {
        try (IndexWriter writer = new IndexWriter(index)) {
            SearchIndexing.indexSourceFile(writer, java());
            SearchIndexing.indexSourceFile(writer, new YamlParser().parse("a: 1").findFirst().orElseThrow().withSourcePath(Paths.get("a.yml")));
            // The text holding a NUL character is expected to leave no entry, so the output ends
            // with the YAML document.
            SearchIndexing.indexSourceFile(writer, new PlainTextParser().parse("nul \0").findFirst().orElseThrow());
        }
        String indexed = indexed();
        // The Java document comes first with id 0, and its class section is [22,72): 22 bytes of
        // package line and comment, then the 50-byte header up to the brace.
        assertTrue(indexed.contains("0 p/A.java\n  language: Java\n  branches: \n  [22,72) Symbol[fqn=p.A, kind=class"), indexed);
        assertTrue(indexed.endsWith("\n1 a.yml\n  language: YAML\n  branches: \n"), indexed);
    }

    @Test
    void indexesRawFilesParsingJavaForSymbols() throws IOException {
        try (IndexWriter writer = new IndexWriter(index)) {
            SearchIndexing.indexDocument(writer, "src/A.java", JAVA.getBytes(StandardCharsets.UTF_8));
            // Broken Java is still indexed as Java, only without symbols; logo.png is left out
            // without taking an id, so notes.unknown gets id 2 and a null language.
            SearchIndexing.indexDocument(writer, "src/Broken.java", "class {".getBytes(StandardCharsets.UTF_8));
            SearchIndexing.indexDocument(writer, "logo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0});
            SearchIndexing.indexDocument(writer, "notes.unknown", "notes".getBytes(StandardCharsets.UTF_8));
        }
        String indexed = indexed();
        assertTrue(indexed.contains("0 src/A.java\n  language: Java\n  branches: \n  [22,72) Symbol[fqn=p.A, kind=class"), indexed);
        assertTrue(indexed.contains("Symbol[fqn=p.A.m, kind=method"), indexed);
        assertTrue(indexed.endsWith("1 src/Broken.java\n  language: Java\n  branches: \n2 notes.unknown\n  language: null\n  branches: \n"), indexed);
        assertFalse(indexed.contains("logo.png"), indexed);
    }

    @Test
    void detectsLanguagesByExtension() {
        assertEquals("Java", SearchIndexing.detectLanguage("src/A.java"));
        assertEquals("Kotlin", SearchIndexing.detectLanguage("build.gradle.kts"));
        assertEquals("C", SearchIndexing.detectLanguage("include/a.h"));
        assertEquals("Java Properties", SearchIndexing.detectLanguage("application.properties"));
        // Matching is case-sensitive, so an upper-case .JAVA extension is not recognised.
        assertNull(SearchIndexing.detectLanguage("src/A.JAVA"));
        // A folder name does not count, so a .yml file under dockerfiles is still YAML, while a
        // file named Dockerfile or ending in .dockerfile is a Dockerfile.
        assertEquals("YAML", SearchIndexing.detectLanguage("dockerfiles/app.yml"));
        assertEquals("Dockerfile", SearchIndexing.detectLanguage("docker/Dockerfile"));
        assertEquals("Dockerfile", SearchIndexing.detectLanguage("app.dockerfile"));
        assertNull(SearchIndexing.detectLanguage("data.bin"));
    }
}
