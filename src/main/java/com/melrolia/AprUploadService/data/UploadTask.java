/*
 * Collects the files for one upload, with an ID, a type and a retry count. Files are keyed by bare
 * file name, so adding a second file with the same name replaces the first.
 */
package com.melrolia.AprUploadService.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UploadTask {
    
    public long ID = -1;
    
    /**
     * Keyed by File.getName(), not the path: same-named files in different folders collide.
     */
    private HashMap<String, File> UploadFiles = new HashMap<String, File>();
    
    public int TaskType = 0;
    
    public int RetryCount = 1;
    
    public int getUploadFileCount() {
    	return UploadFiles.size();
    }
    
    /**
     * Returns a new list in HashMap iteration order, which is not the order files were added.
     */
    public ArrayList<File> getUploadFiles() {
    	ArrayList<File> files = new ArrayList<File>();
    	
    	Iterator<String> nameIt = UploadFiles.keySet().iterator();
    	
    	while (nameIt.hasNext()) {
    		String name = nameIt.next();
    		files.add(UploadFiles.get(name));
    	}
    	
    	return files;
    }
    
    /**
     * A name that is not present leaves the map unchanged.
     */
    public void removeFile (String FileName) {
    	if (UploadFiles.containsKey(FileName)) {
    		UploadFiles.remove(FileName);
    	}
    }
    
    /**
     * Returns the map's live key view; removing a name from it also removes that file from the
     * task.
     */
    public Set<String> getUploadFileNames () {
    	return UploadFiles.keySet();
    }
    
    /**
     * A null file throws NullPointerException from getName().
     */
    public void addFile (File UploadFile) {
    	UploadFiles.put(UploadFile.getName(), UploadFile);
    }
    
    public boolean containFile(String fileName) {
    	return UploadFiles.containsKey(fileName);
    }
}
