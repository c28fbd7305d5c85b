/*
 * Reads the repository URL, user name and password from the first three arguments, plus an
 * optional type, branch and tag. It prints these settings and builds a VersionControl for "SVN" or
 * "GIT". It then gets the changed-file list first and the complete-file list second. Both lists go
 * to BuildInstructions, and processBuild runs last.
 */
package buildpackage;

import java.util.List;

public class BuildPackage {

    public static void main(String[] args) {
        String url = args[0];
        String name = args[1];
        String password = args[2];
        String type = "";
        String branch = "";
        String tag = "";

        try {
            type = args[3];
        } catch (Exception e) {
            type = "GIT";
        }
        try {
            branch = args[4];
        } catch (Exception e) {
            branch = "8.8.1.01";
        }
        try {
            tag = args[5];
        } catch (Exception e) {
            tag = null;
        }

        System.out.println("REPO Type: " + type);
        System.out.println("REPO URL: " + url);
        System.out.println("REPO Branch: " + branch);
        System.out.println("REPO tag: " + tag);


        VersionControl vc = null;

        // The match is exact and case-sensitive, and only the GIT form passes on the branch and
        // tag.
        if (type.equals("SVN")) {
            vc = new VersionControl(type, url, name, password);
        } else if (type.equals("GIT")) {
            vc = new VersionControl(type, url, name, password, branch, tag);
        }

        vc.getConnection();

        System.out.println("Repo Set");

        System.out.println("START: Get Change File List");
        List changedFileList = vc.getChangedFileList();
        System.out.println("END: Get Change File List");

        System.out.println("START: Get Complete File List");
        List completeFileList = vc.getCompleteFileList();
        System.out.println("END: Get Complete File List");

        BuildInstructions bldInstr = new BuildInstructions
                (completeFileList, changedFileList);
        bldInstr.processBuild();

        System.out.println("######################Package Description and Build.xml Created Sucessfully######################");
    }
}
