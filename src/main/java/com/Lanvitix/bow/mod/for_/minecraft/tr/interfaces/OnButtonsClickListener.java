/*
 * Playback controls that MusicPlayer implements and that its notification button receiver calls.
 */
package com.Lanvitix.bow.mod.for_.minecraft.tr.interfaces;

public interface OnButtonsClickListener {

    void startPlay();

    void stopPlay();

    void pause();

    void back();

    void next();

}
