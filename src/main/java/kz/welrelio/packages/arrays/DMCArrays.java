/*
 * Keeps one shared, lazily created registry of folder descriptors and file names. Other code fills
 * it with putFolder and putFileName and reads it through the getters, which return the live lists
 * themselves, so a caller's changes affect the shared state.
 */
package kz.welrelio.packages.arrays;

import java.io.IOException;
import java.util.ArrayList;

public class DMCArrays {
    private static DMCArrays ourinstance = null;

    ArrayList<DMCFolders> foldersList = null;
    ArrayList<String> filesList = null;
    String[] files = null;

    public DMCArrays() {
        foldersList = new ArrayList<>();
        filesList = new ArrayList<>();
    }

    public static DMCArrays get() throws IOException {
        if (ourinstance == null) {
            ourinstance = new DMCArrays();
        }
        return ourinstance;
    }

    /**
     * True when any registered entry's destination path equals name. equals is called on the
     * stored path, so every entry needs a non-null destination path.
     */
    public boolean containsDestFolder(String name){
        return foldersList.stream()
                .filter(o -> o.getDestDirPath().equals(name))
                .findFirst()
                .isPresent();
    }

    public boolean containsTmpFolder(String name){
        return foldersList.stream()
                .filter(o -> o.getTmpDirPath().equals(name))
                .findFirst()
                .isPresent();
    }

    public ArrayList<DMCFolders> getFoldersList() {
        return foldersList;
    }

    public void putFolder(DMCFolders obj){
        foldersList.add(obj);
    }
    
    public void putFileName(String s){
        filesList.add(s);
    }

    public ArrayList<String> getFilesNames() {
        return filesList;
    }

    public void clearFoldersList(){
        foldersList.clear();
    }

}
