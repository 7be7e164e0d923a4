/*
 * Turns throwables into red console text. The short form holds only the localized message. The
 * full form lists each stack frame's class, method and line number, then appends the standard
 * printed stack trace. Callers reach it through the shared instance returned by get.
 */
package kz.welrelio.packages.error;

import java.io.PrintWriter;
import java.io.StringWriter;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.enums.DMCStatuses;

public class DMCError {
    private static DMCError ourInstance = null;

    public static DMCError get() {
        if (ourInstance == null)
            synchronized (DMCError.class){
                ourInstance = new DMCError();
            }

        return ourInstance;
    }

    public String getShortErrorText(Throwable e){
        return DMCConsoleColors.colorRedText(e.getLocalizedMessage());
    }

    public String getFullErrorText(Throwable e) {
        StringBuilder stringBuilder = new StringBuilder();
        // The separator starts empty, so the first frame has no leading newline and each later
        // frame starts on its own line.
        String chr = "";
        for (StackTraceElement element : e.getStackTrace()) {
            stringBuilder
                    .append(chr + "Класс: " + element.getClassName() + " -> Метод: " + element.getMethodName() + " -> Строка: " + element.getLineNumber());
            chr = "\n";
        }

        StringWriter errorWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(errorWriter));

        // If building the coloured text fails, a header and note are printed and only the stack
        // trace of that new failure is returned, so the original error's text is not included.
        try{
            return DMCConsoleColors.colorRedText(stringBuilder.toString() + " -> " + errorWriter.toString());
        }
        catch (Exception err){
            System.out.println(DMCStatuses.CONSOLE_ERROR);
            System.out.println(DMCConsoleColors.colorRedText("getFullErrorText: <- ошибка в методе"));
            errorWriter = new StringWriter();
            err.printStackTrace(new PrintWriter(errorWriter));
            return DMCConsoleColors.colorRedText(errorWriter.toString());
        }
    }
}
