package kz.welrelio.packages.error;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DMCError {
    private static DMCError ourInstance = null;

    public static DMCError get() {
        if (ourInstance == null) {
            synchronized (DMCError.class) {
                ourInstance = new DMCError();
            }
        }
        return ourInstance;
    }

    public String getFullErrorText(Exception e) {
        StringWriter errorWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(errorWriter));
        return errorWriter.toString();
    }
}
