// A small stand-in for the com.daimajia.swipe library (AndroidSwipeLayout), written for this
// project: only the members the app uses.
package com.daimajia.swipe.util;

public class Attributes {

    /**
     * Single keeps at most one row of a list open; Multiple lets any number stay open.
     */
    public enum Mode {
        Single, Multiple
    }
}
