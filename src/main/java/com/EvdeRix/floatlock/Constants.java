/*
 * Intent action names that MainService matches to show or hide its notification.
 */
package com.EvdeRix.floatlock;

class Constants {
    static String ACTION__SHOW_NOTIFICATION = "SHOW";
    static String ACTION__HIDE_NOTIFICATION = "HIDE";
}
