/*
 * General helpers reached through a shared instance: locating the jar's directory to use as the
 * working directory, converting column names, formatting byte sizes, resolving paths, comparing
 * date-times and generating IDs. Directory paths are passed through DMCPath.setPathDelimeter
 * before being returned.
 */
package kz.welrelio.packages.utils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.UUID;

import kz.welrelio.packages.filesystems.DMCPath;

public class DMCUtils {
    private static DMCUtils ourInstance = null;

    /**
     * Singleton instance method
     */
    public static DMCUtils get() {
        if (ourInstance == null) {
            synchronized (DMCUtils.class) {
                ourInstance = new DMCUtils();
            }
        }

        return ourInstance;
    }

    /**
     * Takes the code-source location of mainClass, moves to its parent directory and URL-decodes
     * it as UTF-8, so escapes such as %20 become spaces.
     */
    private synchronized String getJarPath(Class mainClass) throws Exception {
        URL _url = mainClass.getProtectionDomain().getCodeSource().getLocation();
        File _f = new File(_url.toURI());
        String decoder = URLDecoder.decode(_f.getParentFile().getAbsolutePath(), "UTF-8");

        return DMCPath.setPathDelimeter(decoder);
    }

    /**
     * Sets the user.dir system property to the directory that holds the class's jar.
     */
    public void setAppWorkDir(Class mainClass) throws Exception {
        System.setProperty("user.dir", getJarPath(mainClass));
    }

    /**
     * Converts underscore-separated names to camel case. "ORDER_ID" becomes "ORDER_ID_", yielding
     * "order" and then "Id", so the result is "orderId". The loop stops at a leading or doubled
     * underscore (indexOf returns 0), so "_X" gives "" and "A__B" gives "a".
     */
    public String reformatColumnName(String columnName){
        String _columnName = columnName + "_";
        String resultString = "";
        while (_columnName.indexOf("_") > 0){
            if (resultString.equals("")) {
                resultString += _columnName.substring(0, _columnName.indexOf("_")).toLowerCase();
            } else {
                resultString += _columnName.substring(0, 1).toUpperCase() + _columnName.substring(1, _columnName.indexOf("_")).toLowerCase();
            }
            _columnName = _columnName.substring(_columnName.indexOf("_") + 1);
        }

        return resultString;
    }

    /**
     * Picks the largest unit whose value is strictly above 1 and prints it with two decimals. 1536
     * gives "1.50 KB", but exactly 1024 gives "1024.00 Bytes", because k equals 1, which is not
     * greater than 1.
     */
    public String longToSize(long size) throws Exception {
        String _size = null;

        double b = size;
        double k = size/1024.0;
        double m = ((size/1024.0)/1024.0);
        double g = (((size/1024.0)/1024.0)/1024.0);
        double t = ((((size/1024.0)/1024.0)/1024.0)/1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");

        if ( t>1 ) {
            _size = dec.format(t).concat(" TB");
        } else if ( g>1 ) {
            _size = dec.format(g).concat(" GB");
        } else if ( m>1 ) {
            _size = dec.format(m).concat(" MB");
        } else if ( k>1 ) {
            _size = dec.format(k).concat(" KB");
        } else {
            _size = dec.format(b).concat(" Bytes");
        }

        return _size;
    }

    /**
     * Resolves a relative path against the current directory and normalizes it, so "a/../b"
     * becomes an absolute path ending in "b". Only existing directories go through
     * setPathDelimeter; files and missing paths are returned as they are.
     */
    public String toAbsolutePath(String maybeRelative) {
        Path path = Paths.get(maybeRelative);
        Path effectivePath = path;
        if (!path.isAbsolute()) {
            Path base = Paths.get("");
            effectivePath = base.resolve(path).toAbsolutePath();
        }

        String _path = effectivePath.normalize().toString();
        File _file = new File(_path);
        return _file.isDirectory() ? DMCPath.setPathDelimeter(_path) : _path;
    }

    /**
     * Returns the later of the two. When they are equal, dateTime1 is returned.
     */
    public LocalDateTime getMaxDateTime(LocalDateTime dateTime1, LocalDateTime dateTime2) {
        LocalDateTime _result = null;
        if (dateTime1.isAfter(dateTime2)) {
            _result = dateTime1;
        } else if (dateTime1.isBefore(dateTime2)) {
            _result = dateTime2;
        } else if (dateTime1.isEqual(dateTime2)) {
            _result = dateTime1;
        }

        return _result;
    }

    /**
     * Random type-4 UUID in upper case, 36 characters with hyphens.
     */
    public String getUniqueID() {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
