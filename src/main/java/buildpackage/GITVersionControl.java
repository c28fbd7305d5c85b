/*
 * Mirrors a remote Git repository into the fixed folder ../tmpRepo. The constructor empties that
 * folder. getChangedFiles then sets up a repository there, fetches every remote branch, and checks
 * out master as a baseline and the requested branch or tag as the target. It returns the added or
 * modified paths between the two trees. getCompleteFileList reads the repo field that
 * getChangedFiles sets, so it must be called afterwards. It lists every file at the checked-out
 * HEAD. All paths come back with a leading "/".
 */
package buildpackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GITVersionControl {
	private Repository repo;
	private Git git;
	/**
	 * The path is relative to the process working directory, and all instances share it.
	 */
	static String workingDirectory = "../tmpRepo";
	/**
	 * This field is static but is set through "this" in the constructor, so the most recently
	 * built instance's URL applies to every instance.
	 */
	static String gitURL;
	static TextProgressMonitor consoleProgressMonitor = new TextProgressMonitor(new PrintWriter(System.out));

	private String userName;
	private String password;


	/**
	 * Constructor GIT Version Control 
	 */
	public GITVersionControl(String url, String name, String pass){
		// Any exception is printed and swallowed, so construction finishes even if the folder
		// can't be purged. For example, a missing folder makes listFiles return null.
		try{
			this.userName = name;
			this.password = pass;
			this.gitURL = url;

			Calendar cal = Calendar.getInstance();

			System.out.println("GIT" + " Starting delete " + cal.getTime());

			File fileObjectOnDir = new File(workingDirectory);
			purgeDirectory(fileObjectOnDir);

			System.out.println("Finished delete " + cal.getTime());

		}catch(Exception e){
			System.out.println("Exception" + e);
		}
	}



	/**
	 * Both ids must be tree ids, which is what the "HEAD^{tree}" lookups in getChangedFiles give,
	 * because CanonicalTreeParser.reset reads a tree. The textual patch overwrites repo.log on
	 * every call. Only ADD and MODIFY entries are kept, so deleted, renamed and copied paths are
	 * dropped; an added src/A.java becomes "/src/A.java".
	 */
	public List<String> getDiffBetweenTwoCommits(ObjectId headDiffAgainst, ObjectId headDiffFor, Repository repo, Git git) throws IncorrectObjectTypeException, IOException, GitAPIException {
		FileOutputStream fout = new FileOutputStream("repo.log", false);

		List<String> diffFiles= new ArrayList<String>();

		ObjectReader reader = repo.newObjectReader();
		CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
		oldTreeIter.reset(reader, headDiffAgainst);
		CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
		newTreeIter.reset(reader, headDiffFor);
		List<DiffEntry> listDiffs = git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter).setOutputStream(fout).call();
		reader.close();
		fout.close();


		for (DiffEntry diff : listDiffs) {
			if (diff.getChangeType().equals(DiffEntry.ChangeType.ADD) || diff.getChangeType().equals(DiffEntry.ChangeType.MODIFY)) {
				diffFiles.add("/" + diff.getNewPath());
			}
		}
		return diffFiles;
	}

	/**
	 * The clone result is stored in the git field as well as returned.
	 */
	private Git cloneAllBranches(String directory) throws InvalidRemoteException, TransportException, GitAPIException{
		System.out.println("Clone All Branches Start");
		CloneCommand cloneCommand = Git.cloneRepository();
		cloneCommand.setURI(gitURL);
		cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password));

		cloneCommand.setDirectory( new File( directory ));
		cloneCommand.setCloneAllBranches(true);
		git = cloneCommand.call();

		System.out.println("Clone All Branches End");
		return git;
	}

	/**
	 * Fetches every remote branch into refs/remotes/origin without checking any out; throws
	 * UncheckedIOException if the config cannot be saved.
	 */
	private Git initFetchRepo(String directory) throws InvalidRemoteException, TransportException, GitAPIException{
		try {
			System.out.println("Clone Main Branch Start");
			InitCommand initCommand = Git.init();
			initCommand.setDirectory(new File(directory));
			git = initCommand.call();

			// The origin URL must be saved before fetching, because the fetch below resolves the
			// name "origin" through this config.
			StoredConfig config = git.getRepository().getConfig();
			config.setString("remote", "origin", "url", gitURL);
			config.save();

			FetchCommand fetchCommand = git.fetch();
			fetchCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password));
			// The leading "+" forces non-fast-forward updates. Removing deleted refs drops local
			// copies of branches that are gone on the remote.
			fetchCommand.setRemote("origin").setRemoveDeletedRefs(true).setRefSpecs(new RefSpec("+refs/heads/*:refs/remotes/origin/*")).call();

			System.out.println("Clone Main Branch End");
			return git;
		} catch (IOException ex) {
			Logger.getLogger(GITVersionControl.class.getName()).log(Level.SEVERE, null, ex);
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Matches by substring against full remote ref names such as refs/remotes/origin/8.8.1.01.
	 * findAny returns one arbitrary match when several names contain branchName. It returns false
	 * without checking out when nothing matches. For master the tag is ignored. For other branches
	 * a non-null tag is used as the start point instead of the remote branch.
	 */
	private boolean checkoutBranch(String branchName, String tagName) throws GitAPIException{
		Optional<String> remoteBranch = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().stream().map(r -> r.getName()).filter(n -> n.contains(branchName)).findAny();
		System.out.println("Checkout Branch End");

		if (remoteBranch.isPresent()) {
			if("master".equals(branchName)){
				git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(remoteBranch.get()).call();
			}else{
				try{
				git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(( tagName != null ) ?
						"refs/tags/" + tagName :
						remoteBranch.get()).call();
				}catch (RefNotFoundException e) {
					System.out.println("Could not find the tag Name, please verify the parameters");
					// The exception is rethrown after the message, so getChangedFiles stops
					// instead of diffing the wrong tree.
					throw e;
				} 
			}
			return true;
		}
		return false;
	}
	
	
	public List<String> getChangedFiles(String branchName, String tagName) throws IOException, InvalidRemoteException, TransportException, GitAPIException {
		

		// The Repository object points at ../tmpRepo/.git. The next call, initFetchRepo,
		// initialises and fetches into that same directory, and the resolves below read from it.
		FileRepositoryBuilder frb = new FileRepositoryBuilder().setGitDir(new File(workingDirectory + "/.git")).setup();
		repo = frb.readEnvironment().findGitDir(new File(workingDirectory + "/.git")).build();

		git = initFetchRepo(workingDirectory);

		// The result is not checked. This checkout only fixes the baseline tree that the target
		// branch is compared against.
		checkoutBranch("master", tagName);
		// "^{tree}" peels the commit to its root tree id, the form that getDiffBetweenTwoCommits
		// needs.
		ObjectId previousHead = repo.resolve("HEAD^{tree}");
		System.out.println("Previous Head: " + previousHead.toString());
		
		// Checking out the target moves HEAD, so the resolve below and getCompleteFileList both
		// see the target branch.
		if (!checkoutBranch(branchName, tagName)) {
			throw new RefNotFoundException("Could not find the branch " + branchName);
		}

		ObjectId currentHead = repo.resolve("HEAD^{tree}");
		System.out.println("Current Head: " + currentHead.toString());

		return getDiffBetweenTwoCommits(previousHead, currentHead, repo,git );
	}


	public List<String> getCompleteFileList(String branchName) throws IOException, InvalidRemoteException, TransportException, GitAPIException {


		List<String> allFiles = new ArrayList<String>();

		// The repo field is set only by getChangedFiles, and HEAD is whatever that method checked
		// out last.
		ObjectId currentHead = repo.resolve("HEAD");
		System.out.println("Head: " + currentHead);

		RevWalk walk = new RevWalk(repo);
		RevCommit commit = walk.parseCommit(currentHead);
		RevTree tree = commit.getTree();
		System.out.println("Having tree: " + tree);


		// now use a TreeWalk to iterate over all files in the Tree recursively
		TreeWalk treeWalk = new TreeWalk(repo);
		treeWalk.addTree(tree);
		// With recursion on, subtrees are entered and only file paths are returned. For example,
		// src/a/B.java yields "/src/a/B.java" rather than "/src".
		treeWalk.setRecursive(true);
		while (treeWalk.next()) {
			allFiles.add("/" + treeWalk.getPathString());
		}
		treeWalk.close();
		walk.close();

		return allFiles;

	}



	/**
	 * Deletes the folder's contents depth-first but keeps the folder itself. Each subfolder is
	 * emptied before it is deleted, because File.delete fails on a non-empty directory.
	 */
	public static void purgeDirectory(File dir){
		for (File file: dir.listFiles()) {
			if (file.isDirectory()){
				purgeDirectory(file);
			}
			file.delete();
		}

	}


}
