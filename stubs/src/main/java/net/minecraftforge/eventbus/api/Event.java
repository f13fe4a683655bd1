// Stand-in for the host class net.minecraftforge.eventbus.api.Event: holds only what this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.Annotation;

public class Event {
    public enum Result {
        DENY
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
    public @interface HasResult {
    }

    private boolean canceled;

    public Event() {
    }

    public boolean isCancelable() {
        return annotated(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    /**
     * This stub drops the value, unlike Forge's Event, which stores it for later reading.
     */
    public void setResult(Result value) {
    }

    private boolean annotated(Class<? extends Annotation> marker) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(marker)) return true;
        }
        return false;
    }
}
