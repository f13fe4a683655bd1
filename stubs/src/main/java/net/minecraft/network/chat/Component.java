// Stand-in for the host interface net.minecraft.network.chat.Component: holds only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message {
    @Override
    String getString();

    Style m_7383_();

    List<Component> m_7360_();

    MutableComponent m_6881_();

    MutableComponent m_6879_();

    static MutableComponent m_237113_(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.ofTranslatable(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent m_237119_() {
        return MutableComponent.ofLiteral("");
    }

    class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return GSON.toJson(toJsonTree(component));
        }

        private static JsonElement toJsonTree(Component component) {
            JsonObject out = new JsonObject();
            MutableComponent mutable = component instanceof MutableComponent m ? m : component.m_6881_();
            if (mutable.translationKey() != null) {
                out.addProperty("translate", mutable.translationKey());
                Object[] args = mutable.translationArgs();
                if (args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : args) {
                        with.add(arg instanceof Component c ? toJsonTree(c)
                                : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", mutable.literalText());
            }
            Style style = component.m_7383_();
            if (style.m_131135_() != null) {
                out.addProperty("color", style.m_131135_().m_126666_());
            }
            if (style.boldValue() != null) {
                out.addProperty("bold", style.boldValue());
            }
            if (style.italicValue() != null) {
                out.addProperty("italic", style.italicValue());
            }
            if (style.underlinedValue() != null) {
                out.addProperty("underlined", style.underlinedValue());
            }
            if (style.strikethroughValue() != null) {
                out.addProperty("strikethrough", style.strikethroughValue());
            }
            if (style.obfuscatedValue() != null) {
                out.addProperty("obfuscated", style.obfuscatedValue());
            }
            ClickEvent click = style.m_131182_();
            if (click != null) {
                JsonObject event = new JsonObject();
                event.addProperty("action", click.m_130622_().m_130649_());
                event.addProperty("value", click.m_130623_());
                out.add("clickEvent", event);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(toJsonTree(sibling));
                }
                out.add("extra", extra);
            }
            return out;
        }
    }
}
