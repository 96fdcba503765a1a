package com.rallavex.tse.common.util;

/**
 * There is no sign-in in this program: every change is made by the operator "system".
 */
public final class Holder {

    private Holder() {
    }

    public static String getCurrentOperator() {
        return "system";
    }
}
