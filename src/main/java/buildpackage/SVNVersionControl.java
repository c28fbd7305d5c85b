package buildpackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Reads a Subversion branch (or trunk) whose URL is given; file://, svn:// and http(s):// URLs are
 * read by SVNKit itself. Paths are relative to that URL and start with "/".
 */
public class SVNVersionControl {
	private SVNRepository repository;

	static {
		// Each protocol must be registered before SVNRepositoryFactory.create can open a URL of
		// that scheme; the static block does it once per class load.
		FSRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		DAVRepositoryFactory.setup();
	}

	/**
	 * Constructor SVN Version Control
	 */
	public SVNVersionControl(String url, String name, String pass) throws SVNException {
		repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		// A null password throws NullPointerException here.
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(name, pass.toCharArray()));
	}

	/**
	 * Files added or modified on the branch since the copy that made it, each once, that still
	 * exist at the newest revision.
	 */
	public List<String> getChangedFiles() throws SVNException {
		// Log paths are absolute in the repository; the branch's own path is cut off them.
		String branchPath = repository.getRepositoryPath("").replaceAll("/$", "");
		// Keeps each path once, in the order the log first reports it.
		Set<String> changedFiles = new LinkedHashSet<String>();
		long revision = repository.getLatestRevision();

		// Runs from the newest revision down to 0; strictNode true stops at the copy that made the
		// branch, so older trunk history is not read. Deleted paths are reported too and dropped
		// below.
		repository.log(new String[] {""}, revision, 0, true, true, entry -> {
			for (String path : entry.getChangedPaths().keySet()) {
				// The "/" keeps a sibling such as /branches/b10 from matching /branches/b1.
				if (path.startsWith(branchPath + "/")) {
					changedFiles.add(path.substring(branchPath.length()));
				}
			}
		});

		// Drops folders and files deleted since, read at the same revision as the log.
		List<String> files = new ArrayList<String>();
		listFiles("", revision, files);
		// A HashSet makes each lookup of retainAll constant time.
		changedFiles.retainAll(new HashSet<String>(files));
		return new ArrayList<String>(changedFiles);
	}

	/**
	 * Lists every file under the URL at the newest revision.
	 */
	public List<String> getCompleteFileList() throws SVNException {
		List<String> allFiles = new ArrayList<String>();
		listFiles("", repository.getLatestRevision(), allFiles);
		return allFiles;
	}

	/**
	 * directory is "" or ends with "/", relative to the URL; the leading "/" is added only to the
	 * listed result.
	 */
	private void listFiles(String directory, long revision, List<String> files) throws SVNException {
		for (Object child : repository.getDir(directory, revision, null, (Collection) null)) {
			SVNDirEntry entry = (SVNDirEntry) child;
			String path = directory + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				listFiles(path + "/", revision, files);
			} else {
				files.add("/" + path);
			}
		}
	}
}
