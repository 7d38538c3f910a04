// Stand-in for blaze3d's Lighting: GPU light setup, accepted and ignored.
package com.mojang.blaze3d.platform;

public final class Lighting {

    private Lighting() {
    }

    public static void setupLevel() {
    }

    public static void setupFor3DItems() {
    }

}
