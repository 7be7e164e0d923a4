/*
 * Reads lines of the form key, whitespace, value into one shared map, and copies each pair into
 * DMCParameters under a "file-configuration->" prefix. init reads database.conf and then
 * paths.conf, both two directories above user.dir, so a key present in both ends with the value
 * from paths.conf.
 */
package kz.welrelio.packages.configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCConfigFile {
    private static DMCConfigFile ourInstance = null;

    private HashMap<String, String> config = null;

    public DMCConfigFile() {
        config = new HashMap<>();
    }

    public static DMCConfigFile get() throws IOException {
        if (ourInstance == null){
            ourInstance = new DMCConfigFile();
        }
        return ourInstance;
    }

    public DMCConfigFile readConfigFile(String configFileName) throws IOException {
        configFileName = DMCUtils.get().toAbsolutePath(configFileName);
        try (BufferedReader br = new BufferedReader(new FileReader(configFileName))) {
            String line = null;
            while ((line = br.readLine()) != null){
                line = line.trim();
                int firstTab = line.indexOf("\t");
                int firstSpace = line.indexOf(" ");
                // Picks the earlier of the first tab and the first space; for "database-host
                // localhost" that is the space at index 13.
                int delim = (firstTab == -1 ? firstSpace : firstTab > firstSpace && firstSpace > -1 ? firstSpace : firstTab);
                //пустая строка или строка без значения
                if (delim == -1) {
                    continue;
                }
                // delim is the first whitespace, so stripping every tab and space leaves the key
                // unmoved and the comma lands right after it: "database-hostlocalhost" becomes
                // "database-host,localhost". Spaces inside a value vanish, and a value holding a
                // comma keeps only its text before that comma.
                line = line.replace("\t","").replace(" ","");
                line = new StringBuilder(line).insert(delim,",").toString();
                String[] kv = line.split(",");
                config.put(kv[0],kv[1]);
                DMCParameters.get().addJsonParam("file-configuration->" + kv[0],kv[1]);
            }
        }
        return this;
    }

    public DMCConfigFile init() throws IOException {
        readConfigFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../../configuration/database.conf"));
        readConfigFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../../configuration/paths.conf"));
        return this;
    }

    public HashMap<String,String> getConfig() {
        return config;
    }
}
