/*
 * Wraps a WriteFile placed at user.dir/typ/fileName. append and createNewFile pass straight
 * through to that WriteFile.
 */
package buildpackage;

import java.util.HashMap;

public class Template {

    private WriteFile pdFile;
    private String type;

    public Template(HashMap prop, String fileName, String typ){
    	
    		pdFile = new WriteFile(System.getProperty("user.dir") + "/" + typ + "/" + fileName);
    		type = typ;
    	}
    

    public void append(String line){
        pdFile.setFileDataAppend(line);
    }

    public void createNewFile(){
        pdFile.createNewFile();


    }
}
