package com.alvavex.svenbenny.mibkit.utils;

/**
 * What the help section is to do with the help issue: 1 asks it to show (and reload) the help MIB.
 */
public final class CheckHelpMibStateSingleton {

    private static final CheckHelpMibStateSingleton INSTANCE = new CheckHelpMibStateSingleton();

    private volatile int state;

    public static CheckHelpMibStateSingleton Instance() {
        return INSTANCE;
    }

    public void setState(int state) {
        this.state = state;
    }
}
