package kz.welrelio.packages.utils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import kz.welrelio.packages.filesystems.DMCPath;

public class DMCUtils {

    private static DMCUtils ourInstance = null;
    public static DMCUtils get() {
        if ( ourInstance == null ) {
            synchronized (DMCUtils.class) {
                ourInstance = new DMCUtils();
            }
        }
        return ourInstance;
    }

    private synchronized String getJarPath(Class mainClass) throws Exception {
        URL url = mainClass.getProtectionDomain().getCodeSource().getLocation();
        File file = new File(url.toURI());
        String decoder = URLDecoder.decode(file.getParentFile().getAbsolutePath(), "UTF-8");
        return DMCPath.setPathDelimeter(decoder);
    }

    public void setAppWorkDir(Class mainClass) throws Exception {
        System.out.println("-----------------------------------------------------------------------------------");
        System.out.println("user.dir = " + getJarPath(mainClass));
        System.out.println("-----------------------------------------------------------------------------------");
        System.setProperty("user.dir", getJarPath(mainClass));
    }

    // преобразование наименования колонки в JavaScript style
    // PAYMENTDATE_BEG это paymentdateBeg
    public String reformatColumnName(String columnName) {
        String _columnName = columnName + "_";
        String resultString = "";
        while (_columnName.indexOf("_") > 0 ) {
            if (resultString.equals("")) {
                resultString += _columnName.substring(0, _columnName.indexOf("_")).toLowerCase();
            } else {
                resultString += _columnName.substring(0,1).toUpperCase()
                        + _columnName.substring(1, _columnName.indexOf("_")).toLowerCase();
            }
            _columnName = _columnName.substring( _columnName.indexOf("_") + 1 );
        }
        return resultString;
    }

}
