/*
 * Records fragment counts per body part and per wound before a hit, then adds two fragments to the
 * first gunshot entry wound whose count rose. snapshot must be taken on the same DoomedData before
 * the damage is applied. fragmentHollowPoint then skips dismembered limbs and limbs whose total
 * did not grow, and refreshes that limb's ledger projection after changing a wound.
 */
package net.dorvavan.doomedsoldats;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.dorvavan.doomedmatu.body.BodyPart;
import net.dorvavan.doomedmatu.body.ForeignBodyKind;
import net.dorvavan.doomedmatu.body.LimbData;
import net.dorvavan.doomedmatu.body.WoundLedgerService;
import net.dorvavan.doomedmatu.body.WoundRecord;
import net.dorvavan.doomedmatu.body.WoundType;
import net.dorvavan.doomedmatu.capability.DoomedData;

/** Adds extra fragments to the gunshot entry wound that gained fragments since a snapshot. */
final class SoldatWounds {
    private SoldatWounds() {}

    /**
     * wounds maps each part to wound id and fragment count, with 0 for wounds holding another
     * foreign body.
     */
    record Before(Map<BodyPart, Integer> totals, Map<BodyPart, Map<Long, Integer>> wounds) {}

    static Before snapshot(DoomedData data) {
        Map<BodyPart, Integer> totals = new EnumMap<>(BodyPart.class);
        Map<BodyPart, Map<Long, Integer>> wounds = new EnumMap<>(BodyPart.class);
        for (BodyPart part : BodyPart.VALUES) {
            Map<Long, Integer> partWounds = new HashMap<>();
            int total = 0;
            for (WoundRecord wound : data.getLimb(part).getWounds()) {
                int count = wound.foreignBody() == ForeignBodyKind.FRAGMENT
                    ? wound.foreignBodyCount() : 0;
                partWounds.put(wound.id(), count);
                total += count;
            }
            wounds.put(part, partWounds);
            totals.put(part, total);
        }
        return new Before(totals, wounds);
    }

    /**
     * Changes at most one wound; e.g. an entry wound at 1 fragment that now has 3 becomes 5, and
     * true is returned.
     */
    static boolean fragmentHollowPoint(DoomedData data, Before before) {
        for (BodyPart part : BodyPart.VALUES) {
            LimbData limb = data.getLimb(part);
            if (limb.isDismembered()) continue;
            int total = limb.getWounds().stream()
                .filter(wound -> wound.foreignBody() == ForeignBodyKind.FRAGMENT)
                .mapToInt(WoundRecord::foreignBodyCount)
                .sum();
            // This unboxes the stored total, which works because snapshot fills every part in
            // BodyPart.VALUES.
            if (total <= before.totals().get(part)) continue;
            for (WoundRecord wound : limb.getWounds()) {
                if (wound.type() != WoundType.GUNSHOT_ENTRY
                        || wound.foreignBody() != ForeignBodyKind.FRAGMENT
                        || wound.foreignBodyCount()
                            <= before.wounds().get(part).getOrDefault(wound.id(), 0)) continue;
                wound.setForeignBody(ForeignBodyKind.FRAGMENT, wound.foreignBodyCount() + 2);
                WoundLedgerService.applyProjection(limb);
                return true;
            }
        }
        return false;
    }
}
