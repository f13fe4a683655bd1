// Stand-in for the host enum net.minecraft.ChatFormatting: holds only what this mod calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    DARK_BLUE('1', 0x0000AA),
    DARK_RED('4', 0xAA0000),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', false);

    private final char code;

    ChatFormatting(char code, int color) {
        this.code = code;
    }

    ChatFormatting(char code, boolean isFormat) {
        this.code = code;
    }

    public String m_126666_() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
