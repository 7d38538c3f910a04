// Stand-in for Minecraft's Options: the game settings the project reads.
package net.minecraft.client;

public class Options {

    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }
}
