/*
 * Builds Git and Subversion repositories in a temporary folder and runs BuildPackage.main on them.
 * It then checks the paths listed in pkg/PackageDescription.xml and runs targets of pkg/build.xml
 * through Ant's API to read what the zips hold. Failing runs are checked to throw
 * IllegalStateException and to write neither file.
 */
package buildpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Runs BuildPackage.main on repositories made in a temporary folder, then the written build.xml
 * with Ant. The working directory is target/work (see the pom); each run writes over the last.
 */
class BuildPackageTest {

    /**
     * JUnit gives each test a fresh folder, so every repository below starts empty.
     */
    @TempDir
    Path temp;

    @Test
    void gitBranchChangesArePackaged() throws Exception {
        BuildPackage.main(new String[] {gitRepository(), "user", "pass"});

        assertEquals(List.of("/src/A.txt", "/src/D.txt"), described());
        // A null source folder keeps the src.dir value written into build.xml.
        assertEquals(Set.of("/src/A.txt", "/src/D.txt"), zipped("package", null));
        assertEquals(Set.of("/src/A.txt", "/src/B.txt", "/src/D.txt"), zipped("full", null));
    }

    @Test
    void gitTagTakesTheChangesUpToTheTag() throws Exception {
        // Tag v1 marks the commit that modified only A, and C still existed there, so full zips A,
        // B and C.
        BuildPackage.main(new String[] {gitRepository(), "user", "pass", "GIT", "8.8.1.01", "v1"});

        assertEquals(List.of("/src/A.txt"), described());
        assertEquals(Set.of("/src/A.txt", "/src/B.txt", "/src/C.txt"), zipped("full", null));
    }

    @Test
    void unreadableRepositoryWritesNoPackage() throws Exception {
        // Deleting these first means the closing checks prove that none of the three runs wrote
        // them.
        Files.deleteIfExists(Path.of("pkg", "PackageDescription.xml"));
        Files.deleteIfExists(Path.of("pkg", "build.xml"));
        // This folder is never created, so no repository can be read there.
        String url = "file://" + temp.resolve("none");
        assertThrows(IllegalStateException.class, () -> BuildPackage.main(new String[] {url, "user", "pass"}));
        String repository = gitRepository();
        // The branch exists but the tag "none" does not.
        assertThrows(IllegalStateException.class,
                () -> BuildPackage.main(new String[] {repository, "user", "pass", "GIT", "8.8.1.01", "none"}));
        // Here the branch "none" itself does not exist.
        assertThrows(IllegalStateException.class, () -> BuildPackage.main(new String[] {repository, "user", "pass", "GIT", "none"}));

        assertFalse(Files.exists(Path.of("pkg", "PackageDescription.xml")));
        assertFalse(Files.exists(Path.of("pkg", "build.xml")));
    }

    @Test
    void svnBranchChangesArePackaged() throws Exception {
        SVNURL root = SVNRepositoryFactory.createLocalRepository(temp.resolve("svn").toFile(), true, false);
        SVNURL trunk = root.appendPath("trunk", false);
        SVNURL branch = root.appendPath("branches/b1", false);
        SVNClientManager svn = SVNClientManager.newInstance();
        Path imported = temp.resolve("import");
        write(imported, "A.txt", "a");
        write(imported, "B.txt", "b");
        write(imported, "C.txt", "c");
        // write puts files in a src folder, so the branch paths read back are /src/A.txt and so
        // on.
        svn.getCommitClient().doImport(imported.toFile(), trunk, "trunk", null, false, false, SVNDepth.INFINITY);
        // The branch is a copy of trunk, and getChangedFiles reads the log no further back than
        // this copy, so the files copied in do not count as changed.
        svn.getCopyClient().doCopy(new SVNCopySource[] {new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, trunk)},
                branch, false, true, true, "branch", null);
        File checkout = temp.resolve("checkout").toFile();
        svn.getUpdateClient().doCheckout(branch, checkout, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        write(checkout.toPath(), "A.txt", "changed");
        write(checkout.toPath(), "D.txt", "d");
        // A new file must be scheduled for adding before the commit will include it.
        svn.getWCClient().doAdd(new File(checkout, "src/D.txt"), false, false, false, SVNDepth.EMPTY, false, false);
        svn.getWCClient().doDelete(new File(checkout, "src/C.txt"), false, false);
        svn.getCommitClient().doCommit(new File[] {checkout}, false, "change", null, null, false, false, SVNDepth.INFINITY);

        // "SVN" selects SVNVersionControl, and the URL names the branch itself.
        BuildPackage.main(new String[] {branch.toString(), "user", "pass", "SVN"});

        // Sorted, so the check does not depend on the order in which the log reports paths.
        assertEquals(List.of("/src/A.txt", "/src/D.txt"), described().stream().sorted().collect(Collectors.toList()));
        // src.dir points at the working copy, which after the commit holds the branch's files for
        // Ant to zip.
        assertEquals(Set.of("/src/A.txt", "/src/B.txt", "/src/D.txt"), zipped("full", checkout.toString()));
        String missing = root.appendPath("branches/none", false).toString();
        assertThrows(IllegalStateException.class, () -> BuildPackage.main(new String[] {missing, "user", "pass", "SVN"}));
    }

    /**
     * master holds A, B and C; the branch 8.8.1.01 modifies A (tagged v1), then adds D and deletes C.
     */
    private String gitRepository() throws Exception {
        Path directory = temp.resolve("git");
        try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
            write(directory, "A.txt", "a");
            write(directory, "B.txt", "b");
            write(directory, "C.txt", "c");
            commit(git);
            // The branch starts from master's single commit holding A, B and C.
            git.checkout().setCreateBranch(true).setName("8.8.1.01").call();
            write(directory, "A.txt", "changed");
            commit(git);
            git.tag().setName("v1").call();
            write(directory, "D.txt", "d");
            // commit's setAll stages this removal of a tracked file.
            Files.delete(directory.resolve("src/C.txt"));
            commit(git);
        }
        return "file://" + directory;
    }

    private static void commit(Git git) throws Exception {
        // add "." stages new and modified files; deletions are left to setAll below.
        git.add().addFilepattern(".").call();
        git.commit().setAll(true).setMessage("change").call();
    }

    private static void write(Path directory, String name, String text) throws IOException {
        // Every test file sits under src, which gives the expected /src/ prefix.
        Files.createDirectories(directory.resolve("src"));
        Files.writeString(directory.resolve("src").resolve(name), text);
    }

    private static List<String> described() throws IOException {
        String description = Files.readString(Path.of("pkg", "PackageDescription.xml"));
        // Paths come back in the order written; none of the test names needs unescaping.
        return Pattern.compile("<File path=\"([^\"]*)\"/>").matcher(description).results()
                .map(match -> match.group(1)).collect(Collectors.toList());
    }

    /**
     * Runs a target of the written build.xml and lists the files of the zip it builds.
     */
    private static Set<String> zipped(String target, String sourceDirectory) throws IOException {
        // Surefire sets the system property basedir, which would override the build file's own.
        System.clearProperty("basedir");
        Project project = new Project();
        project.init();
        if (sourceDirectory != null) {
            // An Ant user property overrides the value that build.xml sets with its property
            // element.
            project.setUserProperty("src.dir", sourceDirectory);
        }
        // An absolute file lets basedir ".." resolve to the folder above pkg.
        ProjectHelper.configureProject(project, new File("pkg", "build.xml").getAbsoluteFile());
        project.executeTarget(target);
        try (ZipFile zip = new ZipFile(new File("pkg", target + ".zip").getAbsoluteFile())) {
            // Entry names are relative to src.dir, so "/" is added to match the listed paths.
            return zip.stream().filter(entry -> !entry.isDirectory()).map(entry -> "/" + entry.getName())
                    .collect(Collectors.toSet());
        }
    }
}
