// Stand-in for the host class net.minecraft.ResourceLocationException: holds only what this mod calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
