/*
 * Builds one list of provenance markers for a project directory and stamps it onto each source
 * file, adding a per-file Git tree entry when the file lacks one. The constructor gathers the
 * markers once and opens the enclosing Git repository together with HEAD's tree. Every addMarkers
 * call reuses that open handle rather than reopening the repository, and close() releases it after
 * the last call.
 */
package io.moderne.cli.parsing;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.PathUtils;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.jgit.lib.ObjectId;
import org.openrewrite.jgit.lib.Repository;
import org.openrewrite.jgit.lib.RepositoryBuilder;
import org.openrewrite.jgit.revwalk.RevCommit;
import org.openrewrite.jgit.revwalk.RevTree;
import org.openrewrite.jgit.revwalk.RevWalk;
import org.openrewrite.jgit.treewalk.TreeWalk;
import org.openrewrite.jgit.treewalk.filter.PathFilter;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.GitTreeEntry;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.OperatingSystemProvenance;
import org.openrewrite.marker.ci.BuildEnvironment;

/**
 * Common markers applied to the source files of a project.
 */
public class CommonMarkers implements Closeable {
    /**
     * Filled only in the constructor; the same instances go onto every file, so all files share
     * one LstProvenance id and timestamp.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Null when no Git directory is found or opening fails; headTree is also null when HEAD does
     * not resolve, as in a repository without commits, and lookups need both.
     */
    private final @Nullable Repository repository;
    private final @Nullable ObjectId headTree;

    public CommonMarkers(Path projectDir, String cliVersion, String astWriteVersion) {
        markers.add(new LstProvenance(Tree.randomId(), LstProvenance.Type.Cli, cliVersion, astWriteVersion, Instant.now()));
        markers.add(OperatingSystemProvenance.current());
        markers.add(new BuildTool(Tree.randomId(), BuildTool.Type.ModerneCli, cliVersion));

        // Reads CI settings from environment variables; null means none was detected, and the same
        // value is passed to GitProvenance.
        BuildEnvironment buildEnvironment = BuildEnvironment.build(System::getenv);
        if (buildEnvironment != null) {
            markers.add(buildEnvironment);
        }

        GitProvenance gitProvenance = GitProvenance.fromProjectDirectory(projectDir, buildEnvironment);
        if (gitProvenance != null) {
            markers.add(gitProvenance);
        }

        // Pre-open the repository for GitTreeEntry lookups
        Repository repo = null;
        RevTree tree = null;
        try {
            // findGitDir searches upward from the project directory, so a project nested inside a
            // repository still finds it.
            RepositoryBuilder repoBuilder = new RepositoryBuilder().findGitDir(projectDir.toFile());
            if (repoBuilder.getGitDir() != null) {
                repo = repoBuilder.build();
                ObjectId head = repo.resolve("HEAD");
                if (head != null) {
                    try (RevWalk revWalk = new RevWalk(repo)) {
                        RevCommit commit = revWalk.parseCommit(head);
                        tree = commit.getTree();
                    }
                }
            }
        } catch (IllegalArgumentException | IOException ignored) {
            // Closing here keeps a partly opened repository from leaking, because close() sees
            // only the null field and would not release it.
            if (repo != null) {
                repo.close();
                repo = null;
            }
        }
        this.repository = repo;
        this.headTree = tree;
    }

    public SourceFile addMarkers(SourceFile sourceFile) {
        Markers sourceFileMarkers = sourceFile.getMarkers();
        for (Marker marker : markers) {
            sourceFileMarkers = sourceFileMarkers.addIfAbsent(marker);
        }

        // Only look up a GitTreeEntry when the source file doesn't already carry one
        if (!sourceFileMarkers.findFirst(GitTreeEntry.class).isPresent()) {
            GitTreeEntry entry = lookupGitTreeEntry(sourceFile.getSourcePath());
            if (entry != null) {
                sourceFileMarkers = sourceFileMarkers.add(entry);
            }
        }

        return sourceFile.withMarkers(sourceFileMarkers);
    }

    /**
     * Look up a GitTreeEntry for a single source path using the pre-opened repository.
     */
    private @Nullable GitTreeEntry lookupGitTreeEntry(Path sourcePath) {
        if (repository == null || headTree == null) {
            return null;
        }

        // Git tree paths use forward slashes, so a\b\C.java becomes a/b/C.java; the filter matches
        // only paths relative to the repository root.
        String path = PathUtils.separatorsToUnix(sourcePath.toString());
        try (TreeWalk treeWalk = new TreeWalk(repository)) {
            treeWalk.addTree(headTree);
            // Recursive so the walk descends through subtrees to the file itself instead of
            // stopping at the first directory.
            treeWalk.setRecursive(true);
            treeWalk.setFilter(PathFilter.create(path));

            if (treeWalk.next()) {
                // Index 0 is the only tree added; the entry records the matched object's hex id
                // and its mode bits.
                return new GitTreeEntry(
                        Tree.randomId(),
                        treeWalk.getObjectId(0).name(),
                        treeWalk.getFileMode(0).getBits()
                );
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public void close() {
        if (repository != null) {
            repository.close();
        }
    }
}
