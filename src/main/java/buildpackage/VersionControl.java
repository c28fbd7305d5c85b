package buildpackage;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opens the repository of the type named on the command line ("GIT" or "SVN") and hands the file
 * list calls on to it. A repository that cannot be read ends the run with its cause.
 */
public class VersionControl {

    private String type;
    private String url;
    private String name;
    private String password;
    private String branch;
    private String tag;
    private GITVersionControl gitVersionControl;
    private SVNVersionControl svnVersionControl;

    /**
     * For SVN, where the URL names the branch itself.
     */
    public VersionControl(String type, String url, String name, String password) {
        this(type, url, name, password, null, null);
    }

    public VersionControl(String type, String url, String name, String password, String branch, String tag) {
        this.type = type;
        this.url = url;
        this.name = name;
        this.password = password;
        this.branch = branch;
        this.tag = tag;
    }

    public void getConnection() {
        // Any type other than "SVN" opens Git; a null type throws NullPointerException.
        if (type.equals("SVN")) {
            svnVersionControl = read(() -> new SVNVersionControl(url, name, password));
        } else {
            // Not wrapped by read, so anything this throws passes on unchanged.
            gitVersionControl = new GITVersionControl(url, name, password);
        }
    }

    /**
     * getConnection must run first; otherwise the NullPointerException is reported through read as
     * IllegalStateException.
     */
    public List getChangedFileList() {
        return read(() -> svnVersionControl != null ? svnVersionControl.getChangedFiles()
                : gitVersionControl.getChangedFiles(branch, tag));
    }

    public List getCompleteFileList() {
        return read(() -> svnVersionControl != null ? svnVersionControl.getCompleteFileList()
                : gitVersionControl.getCompleteFileList(branch));
    }

    private <T> T read(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // The cause's text goes into the message and the cause is kept for its stack trace.
            throw new IllegalStateException("Could not read the " + type + " repository " + url + ": " + e, e);
        }
    }
}
