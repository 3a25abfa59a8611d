/*
 * Holds two public string constants, reachable without an instance.
 */
package com.velvivio.tallavo.view.widget;

public class Keys {
    public static final String SUPPORT_EMAIL = "support@helpdesk.example";

    public static final String CHECK_BG_SWITCH = "enable_bg_checking";
}
