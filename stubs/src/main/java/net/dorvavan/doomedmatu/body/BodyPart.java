// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.BodyPart: the limbs of a player's body.
package net.dorvavan.doomedmatu.body;

public enum BodyPart {
    HEAD, CHEST, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG;

    public static final BodyPart[] VALUES = values();
}
