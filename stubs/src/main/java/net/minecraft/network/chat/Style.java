// Stand-in for the host class net.minecraft.network.chat.Style: holds only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null);

    /**
     * The colour is kept and returned by m_131135_ as a ChatFormatting; the game's Style holds a
     * TextColor instead and also has hover event, insertion and font fields that this stub lacks.
     */
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
    }

    @Nullable
    public ChatFormatting m_131135_() {
        return color;
    }

    @Nullable
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    Boolean boldValue() {
        return bold;
    }

    Boolean italicValue() {
        return italic;
    }

    Boolean underlinedValue() {
        return underlined;
    }

    Boolean strikethroughValue() {
        return strikethrough;
    }

    Boolean obfuscatedValue() {
        return obfuscated;
    }

    /**
     * Any ChatFormatting, even BOLD, is stored as the colour here, whereas the game maps only
     * colour formats to a colour and stores null for the rest.
     */
    public Style m_131140_(@Nullable ChatFormatting newColor) {
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style m_131136_(@Nullable Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style m_131155_(@Nullable Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style m_131162_(@Nullable Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent);
    }

    public Style m_178522_(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent);
    }

    public Style m_178524_(@Nullable Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent);
    }

    public Style m_131142_(@Nullable ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event);
    }

    public Style m_131157_(ChatFormatting format) {
        switch (format) {
            case OBFUSCATED:
                return m_178524_(true);
            case BOLD:
                return m_131136_(true);
            case STRIKETHROUGH:
                return m_178522_(true);
            case UNDERLINE:
                return m_131162_(true);
            case ITALIC:
                return m_131155_(true);
            case RESET:
                return f_131099_;
            default:
                return m_131140_(format);
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style other && color == other.color && Objects.equals(bold, other.bold)
                && Objects.equals(italic, other.italic) && Objects.equals(underlined, other.underlined)
                && Objects.equals(strikethrough, other.strikethrough) && Objects.equals(obfuscated,
                other.obfuscated) && Objects.equals(clickEvent, other.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }
}
