// Stand-in for the host class net.minecraft.client.KeyMapping: holds only what this mod calls.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final String category;
    private int keyCode;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    // Keys are matched by their key code (GLFW key numbers); an unknown key (-1) never matches.
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == this.keyCode;
    }

    @Override
    public String toString() {
        return name + " (" + category + ")";
    }
}
