package com.melrolia.smartbracelet.slidingmenu;

/**
 * The content that lies above the sliding menus, as other screens see it: which menu it has slid
 * away from. SlidingMenu keeps it current.
 */
public class CustomViewAbove {
    private static int sCurrentItem = SlidingMenu.ITEM_MAIN;

    static void setCurrentItem(int item) {
        sCurrentItem = item;
    }

    /**
     * True while the right (configuration) menu is open.
     */
    public static boolean isRightConfig() {
        return sCurrentItem == SlidingMenu.ITEM_RIGHT;
    }
}
