package com.Lanvitix.bow.mod.for_.minecraft.tr.db.tables.items;

/**
 * A sound the player can play: its id and its value, the asset path that the player opens.
 */
public class Sound {

    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
