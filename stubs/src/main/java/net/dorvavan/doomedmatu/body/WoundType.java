// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.WoundType: the kinds of wound.
package net.dorvavan.doomedmatu.body;

public enum WoundType { GUNSHOT_ENTRY, LACERATION, BLUNT }
