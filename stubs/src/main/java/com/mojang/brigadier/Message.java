// Stand-in for com.mojang.brigadier.Message: holds only what this mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
