/*
 * Stand-in for the platform's kd.bos.devportal.business.git.GitOperationUtils: reads a file's content at the tip of
 * a branch of a git repository with JGit; updateMetadata is plain (the stand-in keeps no pulled metadata to apply).
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GitOperationUtils {
    private static final Log log = LogFactory.getLog(GitOperationUtils.class);

    private GitOperationUtils() {
    }

    /**
     * The content (UTF-8) of the file at the tip of the ref, "" when the repository, the ref or the file is absent.
     *
     * @param repository the repository's work tree folder (holding .git)
     * @param filePath   the file's path relative to the work tree, or an absolute path inside it
     * @param ref        a full ref name (refs/heads/x, refs/remotes/origin/x) or anything JGit resolves
     */
    public static String getRemoteLastCommitFile(String repository, String filePath, String ref) {
        if (repository == null || filePath == null || ref == null) {
            return "";
        }
        File gitDir = new File(repository, ".git");
        if (!gitDir.isDirectory()) {
            return "";
        }
        try (Repository repo = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()) {
            ObjectId commitId = repo.resolve(ref + "^{commit}");
            if (commitId == null) {
                return "";
            }
            String path = relativePath(repo.getWorkTree(), filePath);
            try (RevWalk walk = new RevWalk(repo)) {
                RevCommit commit = walk.parseCommit(commitId);
                try (TreeWalk treeWalk = TreeWalk.forPath(repo, path, commit.getTree())) {
                    if (treeWalk == null) {
                        return "";
                    }
                    byte[] content = repo.open(treeWalk.getObjectId(0)).getBytes();
                    return new String(content, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.error("read " + filePath + " at " + ref + " of " + repository + " failed", e);
            return "";
        }
    }

    /** The path with '/' separators relative to the work tree. */
    private static String relativePath(File workTree, String filePath) throws IOException {
        File file = new File(filePath);
        if (file.isAbsolute()) {
            File root = workTree.getCanonicalFile();
            File canonical = file.getCanonicalFile();
            if (canonical.toPath().startsWith(root.toPath())) {
                return root.toPath().relativize(canonical.toPath()).toString().replace('\\', '/');
            }
        }
        String path = filePath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    public static void updateMetadata(GitContext context, AbstractFormPlugin plugin) {
        // plain: the stand-in has no pulled metadata to apply
    }
}
