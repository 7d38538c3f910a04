package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.mixin.client.MouseHandlerAccessor;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Flight-camera input for the viewport: WASDQE to fly while hovered, and Alt to look around
 * like a free camera, with the cursor grabbed and hidden meanwhile.
 */
public final class ViewControls {

	/**
	 * Each action is an array, so it can be bound to several keys, as ALT and SHIFT are.
	 */
	private static final int[] FORWARD = {GLFW.GLFW_KEY_W},
		BACK = {GLFW.GLFW_KEY_S},
		LEFT = {GLFW.GLFW_KEY_A},
		RIGHT = {GLFW.GLFW_KEY_D},
		DOWN = {GLFW.GLFW_KEY_Q},
		UP = {GLFW.GLFW_KEY_E},
		ALT = {GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT},
		SHIFT = {GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT};

	/**
	 * The speed multiplier 1.25^step ranges from about 0.069 at -12 to about 14.55 at 12.
	 */
	private static final int MIN_SPEED_STEP = -12, MAX_SPEED_STEP = 12;
	private static final double SPEED_STEP = 1.25;
	/** Rate per second at which the velocity approaches the requested one. */
	private static final double RESPONSE = 14.0;
	private static final long SPEED_SHOWN_MILLIS = 1500;

	/** Shared by all instances. */
	private static int speedStep;

	private long lastNanos;
	private boolean flying, looking;
	/** The cursor position last read while looking around. */
	private double lookX, lookY;
	/** Where the cursor is put back on releasing. */
	private double heldRawX, heldRawY;
	private int heldGuiX, heldGuiY;
	/** The current velocity: the flight fades out instead of halting. */
	private final Vector3d velocity = new Vector3d();
	private long speedShownUntil;

	public boolean looking() {
		return looking;
	}

	/** Where the held cursor sits, in GUI coordinates, while the camera is being looked around. */
	public int heldMouseX() {
		return heldGuiX;
	}

	public int heldMouseY() {
		return heldGuiY;
	}

	/** Once a frame: takes the Alt look mode on and off, and moves the camera while flying. */
	public void frame(SceneView view, boolean sameTab, int mouseX, int mouseY) {
		Minecraft minecraft = Minecraft.getInstance();
		long window = minecraft.getWindow().getWindow();
		long nanos = Util.getNanos();
		// The first frame counts as zero seconds, and gaps are capped at 0.1 s so a stall cannot
		// throw the camera.
		double seconds = lastNanos == 0 ? 0 : Math.min(0.1, (nanos - lastNanos) / 1.0E9);
		lastNanos = nanos;
		boolean active = sameTab && minecraft.isWindowActive();
		boolean hovered = view.contains(mouseX, mouseY);

		boolean altHeld = down(window, ALT);
		// Look mode drops as soon as Alt is released or input goes inactive. It starts only over
		// the view with no mouse button held.
		if (looking && (!altHeld || !active))
			release();
		else if (!looking && altHeld && active && hovered && !anyButtonDown(window))
			grab(minecraft, window, mouseX, mouseY);

		if (looking)
			look(minecraft, window, view);

		boolean wanted = (down(window, FORWARD) || down(window, BACK) || down(window, LEFT)
			|| down(window, RIGHT) || down(window, DOWN) || down(window, UP)) && active;
		// A flight starts only over the view or while looking, and not with Ctrl held. Once
		// started, it lasts until every movement key is up, even off the view.
		if (!wanted)
			flying = false;
		else if (!flying && (hovered || looking) && !Screen.hasControlDown())
			flying = true;

		Vector3d desired = new Vector3d();
		if (flying) {
			// The components are forward, right and up, in the order camera().fly takes them.
			desired.set(
				axis(window, FORWARD, BACK),
				axis(window, RIGHT, LEFT),
				axis(window, UP, DOWN));
			// Diagonals are normalised so that they are no faster than a single axis.
			if (desired.lengthSquared() > 1)
				desired.normalize();
			// Shift flies four times faster.
			desired.mul(speed(view) * (down(window, SHIFT) ? 4 : 1));
		}
		// The frame-rate-independent approach takes 1-e^(-14·dt) of the gap. At 60 fps that is
		// about 0.21 per frame.
		velocity.lerp(desired, 1.0 - Math.exp(-RESPONSE * seconds));
		// Below a speed of 0.01 with nothing requested, the velocity snaps to zero so the fade
		// ends.
		if (desired.lengthSquared() == 0 && velocity.lengthSquared() < 1.0e-4)
			velocity.zero();
		if (seconds > 0 && velocity.lengthSquared() > 0)
			view.camera().fly(velocity.x * seconds, velocity.y * seconds, velocity.z * seconds);
	}

	/** Takes the wheel while flying, looking, or Alt-hovering the view, scaling the camera's speed. */
	public boolean scrolled(SceneView view, double delta, double mouseX, double mouseY) {
		long window = Minecraft.getInstance().getWindow().getWindow();
		// Returning true consumes the wheel event, and false leaves it to other handlers.
		if (!flying && !looking && !(down(window, ALT) && view.contains(mouseX, mouseY)))
			return false;
		if (delta != 0) {
			// Each event moves one step, whatever the size of delta.
			speedStep = Math.clamp(speedStep + (delta > 0 ? 1 : -1), MIN_SPEED_STEP, MAX_SPEED_STEP);
			speedShownUntil = Util.getMillis() + SPEED_SHOWN_MILLIS;
		}
		return true;
	}

	/** Whether the camera has taken this key for itself. */
	public boolean consumes(int key) {
		// Only WASDQE are taken, and only while flying or looking.
		return (flying || looking) && (key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_A
			|| key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_D
			|| key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E);
	}

	/** The crosshair while looking around, and the current speed while it was just changed. */
	public void render(GuiGraphics graphics, Font font, SceneView view) {
		int cx = view.x() + view.width() / 2;
		int cy = view.y() + view.height() / 2;
		if (looking) {
			graphics.fill(cx - 4, cy, cx + 5, cy + 1, 0xFF9BA2AC);
			graphics.fill(cx, cy - 4, cx + 1, cy + 5, 0xFF9BA2AC);
		}
		if (Util.getMillis() < speedShownUntil) {
			Component text = Component.translatable("gui.sable_drydock.manager.camera_speed",
				String.format(Locale.ROOT, "%.2f", Math.pow(SPEED_STEP, speedStep)));
			int width = font.width(text) + 12;
			int bannerY = view.y() + view.height() - 40;
			Theme.box(graphics, cx - width / 2, bannerY, width, 16, 0xFF203A36, 0xFF3B414B);
			Theme.centered(graphics, font, text, cx, bannerY + 4, 0xFFE3E6EA);
		}
	}

	/** Lets go of the mouse again, with the cursor back where Alt found it. */
	public void release() {
		// Releasing twice does nothing.
		if (!looking)
			return;
		looking = false;
		Minecraft minecraft = Minecraft.getInstance();
		InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(),
			GLFW.GLFW_CURSOR_NORMAL, heldRawX, heldRawY);
		// The handler's stored position is set to the restored spot as well, so the handler's
		// recorded position matches where the cursor was put back.
		if (minecraft.mouseHandler instanceof MouseHandlerAccessor mouse) {
			mouse.sable_drydock$setXpos(heldRawX);
			mouse.sable_drydock$setYpos(heldRawY);
		}
	}

	private void grab(Minecraft minecraft, long window, int mouseX, int mouseY) {
		MouseHandler handler = minecraft.mouseHandler;
		heldRawX = handler.xpos();
		heldRawY = handler.ypos();
		heldGuiX = mouseX;
		heldGuiY = mouseY;
		InputConstants.grabOrReleaseMouse(window, GLFW.GLFW_CURSOR_DISABLED, heldRawX, heldRawY);
		// record where the grab left the cursor, so that the move is not read as a turn of the camera
		double[] x = new double[1], y = new double[1];
		GLFW.glfwGetCursorPos(window, x, y);
		lookX = x[0];
		lookY = y[0];
		looking = true;
	}

	private void look(Minecraft minecraft, long window, SceneView view) {
		double[] x = new double[1], y = new double[1];
		GLFW.glfwGetCursorPos(window, x, y);
		// The turn is the movement since the last read, and lookX and lookY advance to the new
		// position.
		double dx = x[0] - lookX, dy = y[0] - lookY;
		lookX = x[0];
		lookY = y[0];
		if (dx == 0 && dy == 0)
			return;

		// the game's sensitivity setting, with inverted Y honoured
		double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
		// This cubes the adjusted sensitivity. A setting of 0.5 gives 0.5³·8·0.15 = 0.15 degrees
		// per pixel.
		double degreesPerPixel = sensitivity * sensitivity * sensitivity * 8.0 * 0.15;
		if (minecraft.options.invertYMouse().get())
			dy = -dy;
		view.camera().look(Math.toRadians(dx * degreesPerPixel), Math.toRadians(dy * degreesPerPixel));
	}

	private static double speed(SceneView view) {
		// half the view's size, at least three, scaled by the speed step
		return Math.max(3.0, view.size() * 0.5) * Math.pow(SPEED_STEP, speedStep);
	}

	private static double axis(long window, int[] positive, int[] negative) {
		return (down(window, positive) ? 1 : 0) - (down(window, negative) ? 1 : 0);
	}

	private static boolean down(long window, int[] keys) {
		for (int key : keys) {
			if (InputConstants.isKeyDown(window, key))
				return true;
		}
		return false;
	}

	private static boolean anyButtonDown(long window) {
		// Buttons 1 through 8 are checked.
		for (int button = GLFW.GLFW_MOUSE_BUTTON_1; button <= GLFW.GLFW_MOUSE_BUTTON_8; button++) {
			if (GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS)
				return true;
		}
		return false;
	}
}
