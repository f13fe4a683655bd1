// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType: holds only what this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
