// Stand-in for com.mojang.datafixers.util.Pair (Mojang DataFixerUpper): two values.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
}
