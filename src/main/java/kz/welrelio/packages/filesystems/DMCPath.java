package kz.welrelio.packages.filesystems;

/**
 * Класс для обработки путей
 */
public class DMCPath {
    /**
     * Защитный слеш на конце папки
     * @param s имя папки
     * @return имя папки со слешем на конце
     */
    public static String setPathDelimeter(String s) {
        // s must be non-empty, or charAt throws. At most one "/" is added: "a" becomes "a/", and
        // "a/" stays as it is.
        final char c = s.charAt(s.length() - 1);
        if(c == '/')
            return s;
        else
            return s + "/";
    }

    /**
     * Генерация пути для создания десерилизованных файлов
     * @param filePath полный путь к файлу
     * @return путь без первого символа и без имени файла
     */
    public static String getPathFromFilePath(String filePath) {
        // Drops the first character and everything from the last "/": "/in/dir/f.csv" gives
        // "in/dir". The path needs a "/" after its first character, otherwise substring throws.
        int index = filePath.lastIndexOf("/");
        return filePath.substring(1, index);
    }
}
