// Stand-in for net.minecraftforge.client.event.ViewportEvent (Forge 47): events fired while a frame sets up its
// view: the fog distances and the fog colour.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final float partialTick;

    protected ViewportEvent(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() { return partialTick; }

    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** The fog distances for a fog mode; a listener's values are used only when it cancels the event. */
    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private final FogMode mode;
        private float nearPlaneDistance;
        private float farPlaneDistance;

        public RenderFog(FogMode mode, float partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(partialTick);
            this.mode = mode;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogMode getMode() { return mode; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }

        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }
    }

    /** The fog colour (components 0..1), used as the listeners leave it. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(float partialTick, float red, float green, float blue) {
            super(partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float value) { red = value; }

        public void setGreen(float value) { green = value; }

        public void setBlue(float value) { blue = value; }
    }
}
