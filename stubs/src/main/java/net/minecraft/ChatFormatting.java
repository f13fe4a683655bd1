// Stand-in for the host enum net.minecraft.ChatFormatting: holds only what this mod calls.
package net.minecraft;

import java.util.Locale;

/**
 * Fewer constants than the game's enum, so ordinals and values() differ.
 */
public enum ChatFormatting {
    DARK_BLUE('1'),
    DARK_RED('4'),
    GRAY('7'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    WHITE('f'),
    OBFUSCATED('k'),
    BOLD('l'),
    STRIKETHROUGH('m'),
    UNDERLINE('n'),
    ITALIC('o'),
    RESET('r');

    private final char code;

    ChatFormatting(char code) {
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
