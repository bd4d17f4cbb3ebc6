package com.Lanvitix.bow.mod.for_.minecraft.tr.interfaces;

/**
 * Interface to manipulate the fragments from activity
 */
public interface FragmentListener {

    /**
     * Implementations receive the target url, the back-stack choice, a tag and a title together.
     */
    void changeFragment(String url, boolean addToStack, String tag, String title);

}
