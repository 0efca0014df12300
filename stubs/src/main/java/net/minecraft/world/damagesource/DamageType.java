// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft 1.20.1): a damage type as its data file
// gives it.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268657_, String scaling) {
    public String msgId() { return f_268677_; }
}
