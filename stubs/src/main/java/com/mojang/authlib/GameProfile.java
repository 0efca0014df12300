// Stand-in for com.mojang.authlib.GameProfile (Mojang authlib): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {
}
