// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (Minecraft 1.20.1): the key of one synched value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {

}
