/*
 * Checks that CommonMarkers stamps each source file with LST and build tool provenance, operating
 * system provenance and, inside a Git repository, the tracked file's tree entry. A repository with
 * one commit is built in a temporary folder and files are marked by their path relative to it.
 * Marking the same file twice must not duplicate any marker.
 */
package io.moderne.cli.parsing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.lib.Constants;
import org.openrewrite.jgit.lib.FileMode;
import org.openrewrite.jgit.lib.ObjectInserter;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.GitTreeEntry;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.OperatingSystemProvenance;
import org.openrewrite.text.PlainTextParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CommonMarkersTest {

    private static SourceFile text(String path) {
        // Plain text content with only the source path changed, so the path alone decides the Git
        // lookup.
        return new PlainTextParser().parse("text").findFirst().orElseThrow().withSourcePath(Paths.get(path));
    }

    private static long count(SourceFile sourceFile, Class<? extends Marker> type) {
        return sourceFile.getMarkers().getMarkers().stream().filter(type::isInstance).count();
    }

    @Test
    void marksFilesWithProvenanceAndTheirGitTreeEntry(@TempDir Path repo) throws Exception {
        Files.createDirectories(repo.resolve("src"));
        Files.writeString(repo.resolve("src/tracked.txt"), "tracked\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            git.add().addFilepattern("src/tracked.txt").call();
            git.commit().setMessage("first").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com").call();
        }
        Files.writeString(repo.resolve("untracked.txt"), "untracked\n");

        try (CommonMarkers markers = new CommonMarkers(repo, "1.2.3", "4.5.6")) {
            SourceFile tracked = markers.addMarkers(text("src/tracked.txt"));
            SourceFile untracked = markers.addMarkers(text("untracked.txt"));

            LstProvenance lst = tracked.getMarkers().findFirst(LstProvenance.class).orElseThrow();
            // The second constructor argument becomes the build tool version in LstProvenance and
            // BuildTool, the third the serializer version.
            assertEquals("1.2.3", lst.getBuildToolVersion());
            assertEquals("4.5.6", lst.getLstSerializerVersion());
            assertEquals("1.2.3", tracked.getMarkers().findFirst(BuildTool.class).orElseThrow().getVersion());
            assertEquals(1, count(tracked, OperatingSystemProvenance.class));

            GitTreeEntry entry = tracked.getMarkers().findFirst(GitTreeEntry.class).orElseThrow();
            // The expected id is Git's blob hash of the committed bytes, so the entry must
            // describe the file as committed.
            String blobId = new ObjectInserter.Formatter()
                    .idFor(Constants.OBJ_BLOB, "tracked\n".getBytes(StandardCharsets.UTF_8)).name();
            assertEquals(blobId, entry.getObjectId());
            // The recorded file mode must be Git's regular-file mode.
            assertEquals(FileMode.REGULAR_FILE.getBits(), entry.getFileMode());
            assertFalse(untracked.getMarkers().findFirst(GitTreeEntry.class).isPresent());

            // Marking an already marked file must leave exactly one marker of each type.
            SourceFile again = markers.addMarkers(tracked);
            for (Class<? extends Marker> type : List.of(LstProvenance.class, BuildTool.class, GitProvenance.class, GitTreeEntry.class)) {
                assertEquals(1, count(again, type), type.getSimpleName());
            }
        }
    }

    @Test
    void addsNoTreeEntryOutsideARepository(@TempDir Path dir) {
        // A folder that holds no repository still gets provenance, but no tree entry.
        try (CommonMarkers markers = new CommonMarkers(dir, "1.2.3", "4.5.6")) {
            SourceFile marked = markers.addMarkers(text("a.txt"));
            assertEquals(1, count(marked, LstProvenance.class));
            assertFalse(marked.getMarkers().findFirst(GitTreeEntry.class).isPresent());
        }
    }
}
