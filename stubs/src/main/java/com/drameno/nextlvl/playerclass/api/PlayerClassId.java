// Stand-in for the class-progression mod's player classes.
package com.drameno.nextlvl.playerclass.api;

import java.util.Locale;

public enum PlayerClassId {
    WARRIOR,
    RANGER,
    MAGE;

    public String getNetworkId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
