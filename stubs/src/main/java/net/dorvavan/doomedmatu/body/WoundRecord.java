// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.WoundRecord: one wound on a limb, with what is
// lodged in it.
package net.dorvavan.doomedmatu.body;

public final class WoundRecord {
    private final long id;
    private final WoundType type;
    private ForeignBodyKind foreignBody;
    private int foreignBodyCount;

    public WoundRecord(long id, WoundType type, ForeignBodyKind foreignBody, int foreignBodyCount) {
        this.id = id;
        this.type = type;
        this.foreignBody = foreignBody;
        this.foreignBodyCount = foreignBodyCount;
    }

    public long id() { return id; }

    public WoundType type() { return type; }

    public ForeignBodyKind foreignBody() { return foreignBody; }

    public int foreignBodyCount() { return foreignBodyCount; }

    public void setForeignBody(ForeignBodyKind kind, int count) {
        foreignBody = kind;
        foreignBodyCount = count;
    }
}
