// Stand-in for the host interface net.minecraft.network.chat.Component: holds only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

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

        private static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return m_237113_(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(element);
                    if (result == null) {
                        result = part;
                    } else {
                        result.m_7220_(part);
                    }
                }
                return result == null ? m_237119_() : result;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("translate")) {
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = fromJsonTree(with.get(i));
                    }
                }
                result = m_237110_(object.get("translate").getAsString(), args);
            } else {
                result = m_237113_(object.has("text") ? object.get("text").getAsString() : "");
            }
            Style style = Style.f_131099_;
            if (object.has("color")) {
                style = style.m_131140_(ChatFormatting.m_126657_(object.get("color").getAsString()));
            }
            if (object.has("bold")) {
                style = style.m_131136_(object.get("bold").getAsBoolean());
            }
            if (object.has("italic")) {
                style = style.m_131155_(object.get("italic").getAsBoolean());
            }
            if (object.has("underlined")) {
                style = style.m_131162_(object.get("underlined").getAsBoolean());
            }
            if (object.has("strikethrough")) {
                style = style.m_178522_(object.get("strikethrough").getAsBoolean());
            }
            if (object.has("obfuscated")) {
                style = style.m_178524_(object.get("obfuscated").getAsBoolean());
            }
            if (object.has("clickEvent")) {
                JsonObject event = object.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.m_130645_(event.get("action").getAsString());
                if (action != null) {
                    style = style.m_131142_(new ClickEvent(action, event.get("value").getAsString()));
                }
            }
            result.m_6270_(style);
            if (object.has("extra")) {
                for (JsonElement element : object.getAsJsonArray("extra")) {
                    result.m_7220_(fromJsonTree(element));
                }
            }
            return result;
        }
    }
}
