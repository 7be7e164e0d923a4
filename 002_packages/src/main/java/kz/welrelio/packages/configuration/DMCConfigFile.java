package kz.welrelio.packages.configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class DMCConfigFile {

    private static DMCConfigFile ourInstance = null;

    private HashMap<String, String> config = null;

    public DMCConfigFile() {

        config = new HashMap<>();
    }

    public static DMCConfigFile get() {

        if (ourInstance == null) ourInstance = new DMCConfigFile();
        return ourInstance;
    }

    public DMCConfigFile readConfigFile(String configFileName) throws IOException {

        try (BufferedReader br = new BufferedReader(new FileReader(configFileName))) {

            String line = null;
            int delim = -1;
            int firstTab = 0;
            int firstSpace = 0;

            while ((line = br.readLine()) != null) {

                line = line.trim();

                // key and value are separated by the first tab or space
                firstTab = line.indexOf("\t");
                firstSpace = line.indexOf(" ");
                delim = firstTab == -1 ? firstSpace : (firstTab > firstSpace && firstSpace > -1 ? firstSpace : firstTab);

                line = line.replace("\t", "").replace(" ", "");
                line = new StringBuilder(line).insert(delim, ",").toString();
                String[] kv = line.split(",");

                config.put(kv[0], kv[1]);

            }
        }

        return this;
    }

    public HashMap<String, String> getConfig() {

        return this.config;
    }
}
