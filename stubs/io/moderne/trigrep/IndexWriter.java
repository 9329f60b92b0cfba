/*
 * Stand-in for the trigram search index (io.moderne.trigrep), which cannot be had here.
 * It keeps the trigrams of every document added and, on close, writes the index into its folder
 * as plain text: documents.txt lists each document with its language, branches, and symbols with
 * their sections; trigrams.txt lists each trigram (\n, \r, \t and \ escaped) with the numbers of
 * the documents that hold it.
 */
package io.moderne.trigrep;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class IndexWriter implements Closeable {
    private final Path indexDir;
    private final List<Document> documents = new ArrayList<>();
    private final Map<String, Set<Integer>> trigrams = new TreeMap<>();

    public IndexWriter(Path indexDir) {
        this.indexDir = indexDir;
    }

    /**
     * @throws IllegalArgumentException for content that holds a NUL byte or is not valid UTF-8
     */
    public void add(Document document) throws IOException {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(document.content())).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Not valid UTF-8: " + document.path(), e);
        }
        if (text.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Binary content: " + document.path());
        }
        for (int i = 0; i + 3 <= text.length(); i++) {
            trigrams.computeIfAbsent(text.substring(i, i + 3), t -> new TreeSet<>()).add(documents.size());
        }
        documents.add(document);
    }

    @Override
    public void close() throws IOException {
        Files.createDirectories(indexDir);
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(indexDir.resolve("documents.txt")))) {
            for (int i = 0; i < documents.size(); i++) {
                Document document = documents.get(i);
                out.println(i + " " + document.path());
                out.println("  language: " + document.language());
                out.println("  branches: " + String.join(" ", document.branches()));
                for (int s = 0; s < document.symbols().size(); s++) {
                    DocumentSection section = document.sections().get(s);
                    out.println("  [" + section.start() + "," + section.end() + ") " + document.symbols().get(s));
                }
            }
        }
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(indexDir.resolve("trigrams.txt")))) {
            trigrams.forEach((trigram, ids) -> out.println(trigram.replace("\\", "\\\\").replace("\n", "\\n")
                    .replace("\r", "\\r").replace("\t", "\\t") + "\t" + ids));
        }
    }
}
