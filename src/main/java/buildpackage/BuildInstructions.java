package buildpackage;

import java.util.HashMap;
import java.util.List;

/**
 * Writes pkg/PackageDescription.xml, listing the changed files, and an Ant pkg/build.xml whose
 * target "package" zips the changed files and "full" every file of the complete list.
 */
public class BuildInstructions {

    private List completeFileList;
    private List changedFileList;

    public BuildInstructions(List completeFileList, List changedFileList) {
        this.completeFileList = completeFileList;
        this.changedFileList = changedFileList;
    }

    /**
     * Both files are started afresh on every call, so nothing from an earlier run is left in them.
     */
    public void processBuild() {
        Template description = newFile("PackageDescription.xml");
        description.append("<PackageDescription>");
        for (Object path : changedFileList) {
            // Paths are listed in the order of the changed list, once each only if that list holds
            // no duplicates.
            description.append("    <File path=\"" + escape(path) + "\"/>");
        }
        description.append("</PackageDescription>");

        // basedir is the folder above pkg/, where the program ran; src.dir can be set with -D.
        Template build = newFile("build.xml");
        build.append("<project name=\"package\" default=\"package\" basedir=\"..\">");
        // Ant properties cannot be changed once set, so a src.dir given with -D or as a user
        // property wins over this value.
        build.append("    <property name=\"src.dir\" value=\"" + escape(GITVersionControl.workingDirectory) + "\"/>");
        appendZipTarget(build, "package", changedFileList);
        appendZipTarget(build, "full", completeFileList);
        build.append("</project>");
    }

    private static Template newFile(String fileName) {
        Template template = new Template(new HashMap(), fileName, "pkg");
        template.createNewFile();
        template.append("<?xml version=\"1.0\"?>");
        return template;
    }

    private static void appendZipTarget(Template build, String name, List files) {
        build.append("    <target name=\"" + name + "\">");
        // A zip left by an earlier run is not kept: Ant would skip it as up to date.
        build.append("        <delete file=\"pkg/" + name + ".zip\"/>");
        build.append("        <zip destfile=\"pkg/" + name + ".zip\">");
        build.append("            <filelist dir=\"${src.dir}\">");
        for (Object path : files) {
            // Listed paths start with "/"; Ant reads a name without it as relative to src.dir.
            build.append("                <file name=\"" + escape(path.toString().substring(1)) + "\"/>");
        }
        build.append("            </filelist>");
        build.append("        </zip>");
        build.append("    </target>");
    }

    /**
     * "&" is replaced first so the "&" of the entities added after it is not escaped again: a&"b
     * becomes a&amp;&quot;b.
     */
    private static String escape(Object text) {
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
