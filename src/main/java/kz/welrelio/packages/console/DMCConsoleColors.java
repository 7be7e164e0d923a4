/*
 * Wraps a string in an ANSI escape sequence for red, green, yellow or cyan text. Each result ends
 * with the reset code, so console output after it goes back to the default colors.
 */
package kz.welrelio.packages.console;

/**
 * Цветной текст для вывода в консоль (ANSI)
 */
public class DMCConsoleColors {

    private static final String RESET = "\u001B[0m";

    public static String colorRedText(String text) {
        return "\u001B[31m" + text + RESET;
    }

    public static String colorGreenText(String text) {
        return "\u001B[32m" + text + RESET;
    }

    public static String colorYellowText(String text) {
        return "\u001B[33m" + text + RESET;
    }

    public static String colorCayanText(String text) {
        return "\u001B[36m" + text + RESET;
    }
}
