/*
 * Each kit is a separate power-of-two bit in an int equipment mask that can be tested, toggled and
 * filtered.
 */
package net.dorvavan.doomedsoldats;

public enum SoldatKit {
    BASED_RIFLE(1), PICKAXE_PRINCESS(2), C4_GIRLIE(4), BOMB(8), BUCKET(16), BLOCK(32), LADDER(64);
    private final int bit;
    SoldatKit(int bit) { this.bit = bit; }
    public boolean isSet(int equipment) { return (equipment & bit) != 0; }
    public int set(int equipment, boolean enabled) { return enabled ? equipment | bit : equipment & ~bit; }
    /**
     * Drops the bits that belong to no kit; for example, 129 becomes 1, because all kits together
     * cover 127.
     */
    static int savedBits(int equipment) { int supported = 0; for (var kit : values()) supported |= kit.bit; return equipment & supported; }
}
