// Stand-in for the companion mod's net.dorvavan.doomedmatu.capability.DoomedData: a player's "run": whether it is
// active, its mode, its progress ticks, its pending end states and the wounds on each limb; the run is saved with
// its player (the wounds are not).
package net.dorvavan.doomedmatu.capability;

import java.util.EnumMap;
import java.util.Map;
import net.dorvavan.doomedmatu.body.BodyPart;
import net.dorvavan.doomedmatu.body.ForeignBodyKind;
import net.dorvavan.doomedmatu.body.LimbData;
import net.dorvavan.doomedmatu.body.WoundLedgerService;
import net.dorvavan.doomedmatu.body.WoundRecord;
import net.dorvavan.doomedmatu.body.WoundType;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

public final class DoomedData implements INBTSerializable<CompoundTag> {
    private final Map<BodyPart, LimbData> limbs = new EnumMap<>(BodyPart.class);
    private boolean active;
    private Mode mode = Mode.TRANSFORMING;
    private long progressTicks;
    private boolean corebound;
    private boolean deathPending;
    private boolean refusalPending;
    private long nextWoundId;
    private int syncs;

    /** The kinds of run; only transforming runs draw the soldiers. */
    public enum Mode {
        TRANSFORMING(true), OBSERVING(false);

        private final boolean transforms;

        Mode(boolean transforms) {
            this.transforms = transforms;
        }

        public boolean transforms() { return transforms; }
    }

    public DoomedData() {
        for (BodyPart part : BodyPart.VALUES) limbs.put(part, new LimbData());
    }

    public boolean isActive() { return active; }

    public void setActive(boolean value) { active = value; }

    public Mode getMode() { return mode; }

    public void setMode(Mode value) { mode = value; }

    public long getProgressTicks() { return progressTicks; }

    public void setProgressTicks(long ticks) { progressTicks = ticks; }

    public boolean isCorebound() { return corebound; }

    public void setCorebound(boolean value) { corebound = value; }

    public boolean isDeathPending() { return deathPending; }

    public void setDeathPending(boolean value) { deathPending = value; }

    public boolean isRefusalPending() { return refusalPending; }

    public void setRefusalPending(boolean value) { refusalPending = value; }

    public LimbData getLimb(BodyPart part) { return limbs.get(part); }

    /** Advances the run by one tick while it is active. */
    void tick() {
        if (active) progressTicks++;
    }

    /** A projectile lodged in a limb: a gunshot entry wound holding one fragment. */
    WoundRecord shot(BodyPart part) {
        WoundRecord wound = new WoundRecord(nextWoundId++, WoundType.GUNSHOT_ENTRY, ForeignBodyKind.FRAGMENT, 1);
        LimbData limb = limbs.get(part);
        limb.getWounds().add(wound);
        WoundLedgerService.applyProjection(limb);
        return wound;
    }

    /** How many times this data was sent to its player's client. */
    public int syncs() { return syncs; }

    void synced() { syncs++; }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("active", active);
        tag.m_128359_("mode", mode.name());
        tag.m_128356_("progressTicks", progressTicks);
        tag.m_128379_("corebound", corebound);
        tag.m_128379_("deathPending", deathPending);
        tag.m_128379_("refusalPending", refusalPending);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        active = tag.m_128471_("active");
        mode = Mode.valueOf(tag.m_128461_("mode"));
        progressTicks = tag.m_128454_("progressTicks");
        corebound = tag.m_128471_("corebound");
        deathPending = tag.m_128471_("deathPending");
        refusalPending = tag.m_128471_("refusalPending");
    }

    void copyFrom(DoomedData other) {
        active = other.active;
        mode = other.mode;
        progressTicks = other.progressTicks;
        corebound = other.corebound;
        deathPending = other.deathPending;
        refusalPending = other.refusalPending;
    }
}
