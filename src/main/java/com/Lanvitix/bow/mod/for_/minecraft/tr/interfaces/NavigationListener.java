package com.Lanvitix.bow.mod.for_.minecraft.tr.interfaces;

/**
 * Activity listener for navigating between screens
 */
public interface NavigationListener {

    /**
     * tag names the screen to open; addToBackStack says whether it joins the back stack.
     */
    void openScreen(String tag, boolean addToBackStack);
}
