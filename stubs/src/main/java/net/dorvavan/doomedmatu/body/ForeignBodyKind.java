// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.ForeignBodyKind: what is lodged in a wound.
package net.dorvavan.doomedmatu.body;

public enum ForeignBodyKind { NONE, FRAGMENT }
