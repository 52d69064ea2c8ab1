/*
 * Holds one static, mutable flag, mobilePlayConfirmed, which starts false.
 */
package com.tortemex.pandastory.mediaplayer;

public class PlayerFlags {
    public static boolean mobilePlayConfirmed = false;
}
