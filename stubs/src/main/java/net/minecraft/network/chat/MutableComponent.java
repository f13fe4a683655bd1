// Stand-in for the host class net.minecraft.network.chat.MutableComponent: holds only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String translationKey, Object[] args) {
        this.text = text;
        this.translationKey = translationKey;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, key, args.clone());
    }

    String literalText() {
        return text;
    }

    String translationKey() {
        return translationKey;
    }

    Object[] translationArgs() {
        return args;
    }

    /**
     * With no language table, a translatable renders here as its key followed by each argument
     * after a space; the game looks up the key and puts the arguments into the translated pattern.
     */
    private String ownText() {
        if (translationKey == null) {
            return text;
        }
        if (args.length == 0) {
            return translationKey;
        }
        StringBuilder out = new StringBuilder(translationKey);
        for (Object arg : args) {
            out.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.toString();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public MutableComponent m_6879_() {
        return new MutableComponent(text, translationKey, args);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent m_6270_(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> operator) {
        return m_6270_(operator.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && Objects.equals(text, other.text)
                && Objects.equals(translationKey, other.translationKey) && Arrays.equals(args, other.args)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translationKey, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
