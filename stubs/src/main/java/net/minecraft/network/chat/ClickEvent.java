// Stand-in for the host class net.minecraft.network.chat.ClickEvent: holds only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action m_130622_() {
        return action;
    }

    public String m_130623_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ClickEvent other && action == other.action && Objects.equals(value,
                other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        /**
         * This stub defines only CHANGE_PAGE, while the game's enum also has actions such as
         * OPEN_URL and RUN_COMMAND.
         */
        CHANGE_PAGE("change_page");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String m_130649_() {
            return name;
        }
    }
}
