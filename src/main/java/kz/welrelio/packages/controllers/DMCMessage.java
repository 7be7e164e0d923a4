/*
 * Keeps one shared IDMCMessage: the first non-null argument is stored and returned to every later
 * call, which ignores its own argument.
 */
package kz.welrelio.packages.controllers;

import kz.welrelio.packages.interfaces.IDMCMessage;

public class DMCMessage {
    private static IDMCMessage ourInstance = null;

    public static IDMCMessage get(IDMCMessage messageInterface){
        if (ourInstance == null) {
            ourInstance = messageInterface;
        }
        return ourInstance;
    }
}
