/*
 * Stand-in for Unity's UnityPlayer, which no registry serves, on the test and example class path
 * only: it holds the activity and prints each message Unity would get, keeping them for tests.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = new ArrayList<>();

    /**
     * Prints and keeps the message; Unity delivers it to a GameObject.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
