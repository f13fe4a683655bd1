// Stand-in for the host enum com.mojang.blaze3d.shaders.FogShape: holds only what this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
}
