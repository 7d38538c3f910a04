/*
 * Draws a movable, resizable window with three orthographic views of the scene. Each view looks
 * along one axis of a frame body and has its own depth slab and flip control handled by
 * ProjectionDepth. The views show a grid, the assembly tool's points and a crosshair for the
 * position under the cursor in another view, and points can be dragged within the view plane.
 * render must run before the input handlers, because it sets shown, hoveredView and hovered, which
 * contains, mouseClicked and mouseScrolled read. A press picks a drag mode and records start
 * values, each drag applies the total mouse offset from the press, and release saves position,
 * size or zoom to ClientPrefs.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.client.manager.scene.Shapes;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Three orthographic projections of the scene in one floating window, each with its own depth slab.
 */
final class ProjectionPanel {

	private static final String KEY = "gui.sable_drydock.manager.projections.";
	private static final String PREFS = "projections.";
	/**
	 * Pixel sizes of the title bar, the gap between views, the readout strip below the views and
	 * the depth slider beside each view.
	 */
	private static final int TITLE = 11;
	private static final int GAP = 2;
	private static final int READOUT = 11;
	private static final int SLIDER = 5;
	private static final int DEFAULT_SIZE = 220;
	private static final long DOUBLE_CLICK_MS = 350;

	/**
	 * For each view, the rows are the right, up and depth unit vectors in frame-local coordinates,
	 * and right × up = depth in every row. For example, the side view has right -Z, up +Y and
	 * depth +X.
	 */
	private static final double[][][] BASIS = {
		{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
		{{0, 0, -1}, {0, 1, 0}, {1, 0, 0}},
		{{1, 0, 0}, {0, 0, -1}, {0, 1, 0}},
	};

	/**
	 * Indexed by view and appended to KEY as translation keys for the label drawn in each view;
	 * the flipped names are used while that view's depth is flipped.
	 */
	private static final String[] NAMES = {"front", "side", "top"};
	private static final String[] FLIPPED_NAMES = {"back", "side_far", "bottom"};

	/**
	 * Drag modes stored in dragging; NONE means no press is being handled.
	 */
	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int RESIZE = 2;
	private static final int PAN = 3;
	private static final int POINT = 4;
	private static final int SLAB = 5;
	private static final int FLIP = 6;

	private final ManagerScreen screen;
	/**
	 * One SceneView per projection, reused across frames; renderView hands it the main scene only
	 * when the scene object changes.
	 */
	private final SceneView[] views = {new SceneView(), new SceneView(), new SceneView()};
	private boolean open = ClientPrefs.flag(PREFS + "open");
	private boolean ownerAxes = ClientPrefs.flag(PREFS + "owner_axes");
	/**
	 * A stored position of -1 means not yet placed; render then puts the window 6 pixels inside
	 * the main view's corner.
	 */
	private int x = (int) ClientPrefs.number(PREFS + "x", -1);
	private int y = (int) ClientPrefs.number(PREFS + "y", -1);
	private int size = (int) ClientPrefs.number(PREFS + "view_size", DEFAULT_SIZE);
	/**
	 * Blocks per pixel for each view; 0 or less means blocksPerPixel fits the shown bodies again
	 * on every frame.
	 */
	private final double[] zoom = {
		ClientPrefs.number(PREFS + "scale0", 0),
		ClientPrefs.number(PREFS + "scale1", 0),
		ClientPrefs.number(PREFS + "scale2", 0),
	};
	/**
	 * Offset of each view's centre from middle(), in blocks along that view's right and up axes.
	 * It is not saved to prefs.
	 */
	private final double[][] pan = {{0, 0}, {0, 0}, {0, 0}};
	private final ProjectionDepth depth;

	/**
	 * Set on every render; when false, contains rejects all input.
	 */
	private boolean shown;
	/**
	 * Body whose axes drive the limited grid, the arrows and, when ownerAxes is on, the frame.
	 */
	private @Nullable UUID owner;
	/**
	 * Last selected slot seen, so owner follows the tool's selection only when that selection
	 * changes.
	 */
	private int lastSlot = -1;
	private int hoveredView = -1;
	private @Nullable Vector3d hovered;

	/**
	 * Values captured at the press; mouseDragged adds the mouse offset from pressX and pressY to
	 * them.
	 */
	private int dragging = NONE;
	private int dragView;
	private int dragSlot;
	private double pressX;
	private double pressY;
	private int startX;
	private int startY;
	private int startSize;
	private double[] startPan = new double[2];
	private @Nullable Vector3d startLocal;
	/**
	 * Time and view of the last view click, used to detect a double click.
	 */
	private long lastClick;
	private int lastClickView = -1;

	ProjectionPanel(ManagerScreen screen) {
		this.screen = screen;
		this.depth = new ProjectionDepth(screen);
	}

	void toggle() {
		open = !open;
		ClientPrefs.setFlag(PREFS + "open", open);
	}

	boolean isOpen() {
		return open;
	}

	/**
	 * Returns null when there is no scene or it is empty. Otherwise it returns the owner body, if
	 * ownerAxes is on and the owner still resolves, or else the scene's first body.
	 */
	private @Nullable SceneBody frame() {
		Scene scene = this.screen.view.scene();
		if (scene == null || scene.isEmpty()) {
			return null;
		}
		SceneBody owner = this.owner == null ? null : this.screen.view.body(this.owner);
		return this.ownerAxes && owner != null ? owner : scene.bodies().getFirst();
	}

	/**
	 * With the front view flipped, which 0 and 2 are negated, giving right -X, up +Y and depth -Z.
	 * With the top view flipped, up and depth are negated instead.
	 */
	private Vector3d axis(SceneBody frame, int view, int which) {
		double[] v = BASIS[view][which];
		// Flipping negates depth and one in-plane axis, so the basis keeps its handedness.
		double sign = this.depth.flipped(view) && (which == 2 || which == (view == 2 ? 1 : 0)) ? -1 : 1;
		return frame.orientation().transform(new Vector3d(sign * v[0], sign * v[1], sign * v[2]));
	}

	/**
	 * Anchor point of every view: the selected point, else point ONE, else the main view's centre.
	 */
	private Vector3d middle(SceneBody frame) {
		AssemblyTool tool = this.screen.assembly;
		Vector3d point = tool.world(tool.selected());
		if (point == null) {
			point = tool.world(tool.points[AssemblyTool.ONE]);
		}
		return point != null ? point : this.screen.view.center();
	}

	/**
	 * Auto-fit projects the eight box corners of each shown body onto the view's right and up
	 * axes. The larger span, plus a 10% margin, then fills size - 8 pixels. Example: a span of 20
	 * blocks at size 220 gives 1.1 * 20 / 212 ≈ 0.104 blocks per pixel. The result is never below
	 * 1/64.
	 */
	private double blocksPerPixel(int view, SceneBody frame) {
		if (this.zoom[view] > 0) {
			return this.zoom[view];
		}
		Vector3d right = axis(frame, view, 0);
		Vector3d up = axis(frame, view, 1);
		double min0 = Double.MAX_VALUE;
		double max0 = -Double.MAX_VALUE;
		double min1 = Double.MAX_VALUE;
		double max1 = -Double.MAX_VALUE;
		for (SceneBody body : Objects.requireNonNull(this.screen.view.scene()).bodies()) {
			if (!this.screen.view.isShown(body)) {
				continue;
			}
			// Bits 0, 1 and 2 of i choose the low or high end of X, Y and Z, covering all eight
			// corners.
			for (int i = 0; i < 8; i++) {
				Vector3d corner = body.toScene(
					(i & 1) == 0 ? 0 : body.sizeX(),
					(i & 2) == 0 ? 0 : body.sizeY(),
					(i & 4) == 0 ? 0 : body.sizeZ()
				);
				min0 = Math.min(min0, corner.dot(right));
				max0 = Math.max(max0, corner.dot(right));
				min1 = Math.min(min1, corner.dot(up));
				max1 = Math.max(max1, corner.dot(up));
			}
		}
		// If no body was shown, the minimum still exceeds the maximum, so an 8-block extent is
		// used.
		double extent = min0 > max0 ? 8 : Math.max(max0 - min0, max1 - min1);
		return Math.max(1 / 64.0, 1.1 * extent / Math.max(8, this.size - 8));
	}

	private Vector3d centre(int view, SceneBody frame) {
		return this.middle(frame)
			.fma(this.pan[view][0], this.axis(frame, view, 0))
			.fma(this.pan[view][1], this.axis(frame, view, 1));
	}

	/**
	 * Three views, each with its slider and a 1-pixel edge, plus margins; size 220 gives 686
	 * pixels.
	 */
	private int width() {
		return 3 * (this.size + SLIDER + 1) + 8;
	}

	private int height() {
		return TITLE + this.size + READOUT + 4;
	}

	/**
	 * Example: with the window at x 0 and size 220, view 1 starts at 2 + 228 = 230.
	 */
	private int viewX(int view) {
		return this.x + 2 + view * (this.size + SLIDER + 1 + GAP);
	}

	private int viewY() {
		return this.y + TITLE + 2;
	}

	boolean contains(double mouseX, double mouseY) {
		return this.shown && mouseX >= this.x && mouseX < this.x + this.width() && mouseY >= this.y && mouseY < this.y + this.height();
	}

	void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
		Scene scene = this.screen.view.scene();
		SceneBody frame = this.frame();
		// The window also appears while closed if a panel drag is still active or the assembly
		// tool is dragging a point.
		boolean wanted = this.open || this.dragging != NONE || this.screen.assembly.draggingPoint();
		this.shown = wanted && frame != null;
		if (!this.shown) {
			return;
		}
		this.followPickedPoint();

		if (this.x < 0 || this.y < 0) {
			this.x = this.screen.view.x() + 6;
			this.y = this.screen.view.y() + 6;
		}
		// Keep the whole window inside the main view.
		SceneView main = this.screen.view;
		// Math.max keeps the upper bound at or above the lower bound, because Math.clamp throws if
		// min exceeds max. That would happen when the window is larger than the main view.
		this.x = Math.clamp(this.x, main.x(), Math.max(main.x(), main.x() + main.width() - this.width()));
		this.y = Math.clamp(this.y, main.y(), Math.max(main.y(), main.y() + main.height() - this.height()));

		Theme.box(graphics, this.x, this.y, this.width(), this.height(), -15197408, -12893877);
		graphics.fill(this.x + 1, this.y + TITLE, this.x + this.width() - 1, this.y + TITLE + 1, -13946824);
		this.renderTitle(graphics, font, mouseX, mouseY);

		// The hover state is rebuilt every frame; the views do not overlap, so at most one
		// matches.
		this.hoveredView = -1;
		this.hovered = null;
		for (int view = 0; view < 3; view++) {
			if (this.inView(view, mouseX, mouseY)) {
				this.hoveredView = view;
				this.hovered = this.unproject(view, frame, mouseX, mouseY);
			}
		}

		// Flush pending GUI draws before the views render with their own scissor.
		graphics.flush();
		for (int view = 0; view < 3; view++) {
			// A non-null frame means the scene is present and not empty, so requireNonNull holds
			// here.
			this.renderView(graphics, font, view, Objects.requireNonNull(scene), frame, mouseX, mouseY);
		}
		this.renderReadout(graphics, font, mouseX, mouseY);

		// Corner resize grip.
		int gx = this.x + this.width() - 4;
		int gy = this.y + this.height() - 4;
		graphics.fill(gx, gy + 2, gx + 3, gy + 3, -12893877);
		graphics.fill(gx + 2, gy, gx + 3, gy + 3, -12893877);
	}

	/**
	 * When the selected slot changes while nothing is being dragged, the owner becomes that
	 * point's body. If the owner is unset or its body is gone, it falls back to the selected
	 * point's body or the main view's highlighted body, which may also be null.
	 */
	private void followPickedPoint() {
		AssemblyTool tool = this.screen.assembly;
		int slot = tool.selectedSlot;
		if (slot != this.lastSlot && this.dragging == NONE && !tool.draggingPoint()) {
			this.lastSlot = slot;
			AssemblyTool.Point point = tool.selected();
			if (point != null) {
				this.owner = point.body();
			}
		}
		if (this.owner == null || this.screen.view.body(this.owner) == null) {
			AssemblyTool.Point point = tool.selected();
			this.owner = point != null ? point.body() : this.screen.view.highlighted();
		}
	}

	/**
	 * Covers only the square view, not the depth slider to its right.
	 */
	private boolean inView(int view, double mouseX, double mouseY) {
		int left = this.viewX(view);
		int top = this.viewY();
		return mouseX >= left && mouseX < left + this.size && mouseY >= top && mouseY < top + this.size;
	}

	private void renderTitle(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
		Theme.text(graphics, font, Component.translatable(KEY + "title"), this.x + 4, this.y + 2, -6577492);
		for (Button button : this.buttons(font)) {
			boolean over = mouseX >= button.left && mouseX < button.right && mouseY >= this.y && mouseY < this.y + TITLE;
			Theme.text(graphics, font, button.label, button.left + 2, this.y + 2, over ? -1841430 : -10261900);
			if (over) {
				this.screen.tooltip.show(Component.translatable(KEY + button.key + ".tooltip"));
			}
		}
	}

	private record Button(String key, Component label, int left, int right) {}

	/**
	 * Lays the buttons out right to left in the order close, home, fit, axes toggle, each 4 pixels
	 * wider than its label with 2 pixels between them. Rendering and clicks both call this, so hit
	 * boxes match what is drawn.
	 */
	private List<Button> buttons(Font font) {
		String[] keys = {"close", "home", "fit", this.ownerAxes ? "axes_owner" : "axes_origin"};
		Button[] buttons = new Button[keys.length];
		// Lay the buttons out leftwards from the right edge of the title bar.
		int right = this.x + this.width() - 3;
		for (int i = 0; i < keys.length; i++) {
			Component label = Component.translatable(KEY + keys[i]);
			int left = right - font.width(label) - 4;
			buttons[i] = new Button(keys[i], label, left, right);
			right = left - 2;
		}
		return List.of(buttons);
	}

	/**
	 * The depth extent is measured along the view's depth axis before ProjectionDepth applies its
	 * slab to the projection.
	 */
	private SceneView.Ortho ortho(int view, SceneBody frame) {
		Vector3d back = this.axis(frame, view, 2);
		this.depth.measure(view, back);
		return this.depth.apply(view, new SceneView.Ortho(
			this.axis(frame, view, 0),
			this.axis(frame, view, 1),
			back,
			this.centre(view, frame),
			this.blocksPerPixel(view, frame),
			0
		));
	}

	private void renderView(GuiGraphics graphics, Font font, int index, Scene scene, SceneBody frame, int mouseX, int mouseY) {
		SceneView view = this.views[index];
		if (view.scene() != scene) {
			view.setScene(scene, true);
		}
		// Hidden bodies are copied from the main view each frame, so the projections hide the same
		// bodies.
		view.hidden().clear();
		view.hidden().addAll(this.screen.view.hidden());

		int left = this.viewX(index);
		int top = this.viewY();
		view.setArea(left, top, this.size, this.size);
		view.setOrthographic(this.ortho(index, frame));
		view.setShowBoxes(false);
		view.setShowWelds(false);
		view.render(graphics, null);

		Shapes shapes = Shapes.begin();
		// A limit of Double.MAX_VALUE gives the full grid on the level body. The tinted grid below
		// is limited to 4 cells around the selected point on the owner's axes.
		this.grid(shapes, view, index, this.gridLevel(index, frame), 0x22FFFFFF, Double.MAX_VALUE);
		AssemblyTool tool = this.screen.assembly;
		Vector3d active = tool.world(tool.selected());
		SceneBody owner = this.owner == null ? null : this.screen.view.body(this.owner);
		if (active != null && owner != null) {
			this.grid(shapes, view, index, owner, Theme.fade(-1520754, 0.45F), 4);
		}

		// hovered is a 3D point, so the other views mark the same position with a crosshair; the
		// view under the cursor needs none.
		if (this.hovered != null && this.hoveredView != index) {
			Vector3f p = view.project(this.hovered);
			shapes.line(left, p.y(), left + this.size, p.y(), 0.5F, Theme.fade(-5849621, 0.6F));
			shapes.line(p.x(), top, p.x(), top + this.size, 0.5F, Theme.fade(-5849621, 0.6F));
		}
		for (int slot = 0; slot < 4; slot++) {
			Vector3d world = tool.world(tool.points[slot]);
			if (world == null) {
				continue;
			}
			Vector3f p = view.project(world);
			int color = AssemblyTool.slotColor(slot);
			if (tool.selectedSlot == slot && owner != null) {
				// Show the owner's in-plane axes at the selected point.
				this.arrows(shapes, view, index, owner, world, p);
			}
			// A black 3-pixel square drawn under a 2-pixel coloured one gives each point an
			// outline.
			shapes.square(p.x(), p.y(), 3.0F, 0xFF000000);
			shapes.square(p.x(), p.y(), 2.0F, color);
		}
		// Scope shapes to this viewport only.
		view.scissor();
		shapes.end();
		RenderSystem.disableScissor();

		Theme.box(graphics, left, top, this.size, this.size, 0, this.hoveredView == index ? -12893877 : -13946824);
		String name = this.depth.flipped(index) ? FLIPPED_NAMES[index] : NAMES[index];
		Theme.text(graphics, font, Component.translatable(KEY + name), left + 2, top + 2, -10261900);
		this.depth.render(graphics, font, index, left, top, this.size, mouseX, mouseY);
	}

	/**
	 * Among the selected and highlighted bodies, picks the one with the largest face toward the
	 * viewer: each scaled dimension squared, weighted by how far that body axis lies from the view
	 * depth. Example: a 4×1×2 body with its Y axis along the depth scores 16 + 0 + 4 = 20. Falls
	 * back to the frame.
	 */
	private SceneBody gridLevel(int view, SceneBody frame) {
		SceneBody best = null;
		double bestArea = -1;
		Set<UUID> chosen = new HashSet<>(this.screen.view.selected());
		if (this.screen.view.highlighted() != null) {
			chosen.add(this.screen.view.highlighted());
		}
		Vector3d back = this.axis(frame, view, 2);
		for (UUID id : chosen) {
			SceneBody body = this.screen.view.body(id);
			if (body == null) {
				continue;
			}
			Vector3d dims = new Vector3d(body.sizeX(), body.sizeY(), body.sizeZ()).mul(body.scale());
			double area = 0;
			for (int axis = 0; axis < 3; axis++) {
				Vector3d along = body.orientation().transform(new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0));
				area += dims.get(axis) * dims.get(axis) * (1 - Math.abs(along.dot(back)));
			}
			if (area > bestArea) {
				bestArea = area;
				best = body;
			}
		}
		return best != null ? best : frame;
	}

	/**
	 * The grid lies in the level body's plane through the anchor point, across the body axis most
	 * aligned with the view depth. Lines fall on whole local coordinates of the other two axes.
	 */
	private void grid(Shapes shapes, SceneView view, int index, SceneBody level, int color, double limit) {
		Vector3d back = this.axis(Objects.requireNonNull(this.frame()), index, 2);
		int depthAxis = 0;
		double most = -1;
		for (int axis = 0; axis < 3; axis++) {
			double along = Math.abs(level.orientation().transform(unit(axis)).dot(back));
			if (along > most) {
				most = along;
				depthAxis = axis;
			}
		}
		AssemblyTool tool = this.screen.assembly;
		// A limited grid is anchored at the selected point, the full grid at the view centre.
		Vector3d through = limit < Double.MAX_VALUE ? tool.world(tool.selected()) : this.centre(index, Objects.requireNonNull(this.frame()));
		if (through == null) {
			through = this.middle(Objects.requireNonNull(this.frame()));
		}
		Vector3d local = level.toLocal(through);
		int a = (depthAxis + 1) % 3;
		int b = (depthAxis + 2) % 3;
		double pixelsPerBlock = 1 / Math.max(1.0e-6, this.blocksPerPixelOf(index));
		// Cells smaller than 4 pixels on screen are not drawn at all.
		if (pixelsPerBlock * Math.min(level.scale().get(a), level.scale().get(b)) < 4) {
			return;
		}
		// Number of cells needed to span the view, plus one, capped by limit and then by 96.
		// Example: size 220, 0.1 blocks per pixel and scale 1 give ceil(22) + 1 = 23, so 47 lines
		// per pass.
		int range = (int) Math.min(limit, Math.ceil(this.size * this.blocksPerPixelOf(index) / Math.max(0.05, Math.min(
			level.scale().get(a),
			level.scale().get(b)
		))) + 1);
		range = Math.min(range, 96);
		for (int pass = 0; pass < 2; pass++) {
			int lineAxis = pass == 0 ? a : b;
			int across = pass == 0 ? b : a;
			// Flooring snaps lines to whole local coordinates; the depth component keeps the
			// anchor's value.
			double base = Math.floor(local.get(lineAxis));
			for (int k = -range; k <= range; k++) {
				Vector3d from = new Vector3d(local);
				Vector3d to = new Vector3d(local);
				from.setComponent(lineAxis, base + k);
				to.setComponent(lineAxis, base + k);
				from.setComponent(across, Math.floor(local.get(across)) - range);
				to.setComponent(across, Math.floor(local.get(across)) + range + 1.0);
				Vector3f p = view.project(level.toScene(from));
				Vector3f q = view.project(level.toScene(to));
				shapes.line(p.x(), p.y(), q.x(), q.y(), 0.5F, color);
			}
		}
	}

	/**
	 * Reads the frame again and falls back to 1 when there is none.
	 */
	private double blocksPerPixelOf(int view) {
		SceneBody frame = this.frame();
		return frame == null ? 1 : this.blocksPerPixel(view, frame);
	}

	private void arrows(Shapes shapes, SceneView view, int index, SceneBody owner, Vector3d at, Vector3f p) {
		Vector3d back = this.axis(Objects.requireNonNull(this.frame()), index, 2);
		// 14 pixels converted to blocks, so the arrows keep the same screen length at any zoom.
		double length = 14 * this.blocksPerPixelOf(index);
		for (int axis = 0; axis < 3; axis++) {
			Vector3d direction = owner.orientation().transform(unit(axis));
			// Axes nearly parallel to the view depth would project to a dot, so they are skipped.
			if (Math.abs(direction.dot(back)) > 0.9) {
				continue;
			}
			Vector3f tip = view.project(new Vector3d(at).fma(length, direction));
			shapes.line(p.x(), p.y(), tip.x(), tip.y(), 1, EditPanel.AXIS_COLORS[axis]);
		}
	}

	/**
	 * The first part shows the selected point's local coordinates. When points ONE and TWO both
	 * resolve, the offset between them is added, turned back by the frame's inverse rotation so it
	 * reads in frame axes.
	 */
	private void renderReadout(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
		AssemblyTool tool = this.screen.assembly;
		AssemblyTool.Point point = tool.selected();
		Component text = point != null
			? Component.translatable(KEY + "point", AssemblyTool.SLOT_NAMES[tool.selectedSlot],
				format(point.local().x), format(point.local().y), format(point.local().z))
			: Component.translatable(KEY + "no_point");
		Vector3d one = tool.world(tool.points[AssemblyTool.ONE]);
		Vector3d two = tool.world(tool.points[AssemblyTool.TWO]);
		SceneBody frame = this.frame();
		if (one != null && two != null && frame != null) {
			Vector3d delta = frame.orientation().conjugate().transform(new Vector3d(two).sub(one));
			text = text.copy().append("   ")
				.append(Component.translatable(KEY + "distance", format(delta.x), format(delta.y), format(delta.z)));
		}
		int top = this.viewY() + this.size + 2;
		// The tooltip only appears over the readout row with a point selected; mouseClicked opens
		// the typing prompt for clicks in that row.
		boolean over = point != null && mouseY >= top && mouseY < top + READOUT && mouseX >= this.x && mouseX < this.x + this.width();
		// Clip long readouts to the panel width.
		Theme.clipped(graphics, font, text, this.x + 4, top + 1, this.width() - 12, over ? -1841430 : -6577492);
		if (over) {
			this.screen.tooltip.show(Component.translatable(KEY + "type.tooltip"));
		}
	}

	/**
	 * Prints three decimals, then trims trailing zeros and a bare dot: 1.500 becomes "1.5" and
	 * 2.000 becomes "2". The dot check leaves text without a decimal point, such as "NaN",
	 * untouched.
	 */
	private static String format(double value) {
		String text = String.format(Locale.ROOT, "%.3f", value);
		return text.contains(".") ? text.replaceAll("0+$", "").replaceAll("\\.$", "") : text;
	}

	private static Vector3d unit(int axis) {
		return new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
	}

	/**
	 * Reverses the orthographic mapping for a point on the plane through the view's centre. Screen
	 * y grows downward, so v is negated. Example: 10 pixels right of centre at 0.1 blocks per
	 * pixel is 1 block along the right axis.
	 */
	private Vector3d unproject(int view, SceneBody frame, double mouseX, double mouseY) {
		double bpp = this.blocksPerPixel(view, frame);
		double u = (mouseX - this.viewX(view) - this.size / 2.0) * bpp;
		double v = -(mouseY - this.viewY() - this.size / 2.0) * bpp;
		return this.centre(view, frame).fma(u, this.axis(frame, view, 0)).fma(v, this.axis(frame, view, 1));
	}

	/**
	 * Tests run in priority order: title buttons, title drag, resize grip, readout row, each
	 * view's flip toggle and slider, then the view interior. A click in a gap starts a window
	 * move.
	 */
	boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!this.contains(mouseX, mouseY)) {
			return false;
		}
		this.pressX = mouseX;
		this.pressY = mouseY;
		Font font = this.screen.uiFont();
		if (mouseY < this.y + TITLE) {
			for (Button title : this.buttons(font)) {
				if (mouseX >= title.left && mouseX < title.right) {
					this.titleClicked(title.key);
					return true;
				}
			}
			this.startMove();
			return true;
		}
		// The grip sits in the readout row's corner, so it must be tested before the readout.
		if (mouseX >= this.x + this.width() - 6 && mouseY >= this.y + this.height() - 6) {
			this.dragging = RESIZE;
			this.startSize = this.size;
			return true;
		}
		if (mouseY >= this.viewY() + this.size + 2) {
			this.typeCoordinates();
			return true;
		}
		for (int view = 0; view < 3; view++) {
			if (this.depth.overToggle(this.viewX(view), this.viewY(), this.size, mouseX, mouseY)) {
				// A toggle click is consumed here and is not checked against the slider.
				this.flip(view);
				this.dragging = FLIP;
				return true;
			}
			if (this.depth.overSlider(this.viewX(view), this.viewY(), this.size, mouseX, mouseY)) {
				this.dragging = SLAB;
				this.dragView = view;
				this.depth.drag(view, this.viewY(), this.size, mouseY);
				return true;
			}
		}
		// hoveredView comes from the last render.
		int view = this.hoveredView;
		SceneBody frame = this.frame();
		if (view < 0 || frame == null) {
			this.startMove();
			return true;
		}
		// A double click resets the view's pan and zoom.
		long now = Util.getMillis();
		if (button == 0 && view == this.lastClickView && now - this.lastClick < DOUBLE_CLICK_MS) {
			this.fit(view);
			// Clearing the time keeps a third quick click from counting as another double click.
			this.lastClick = 0;
			return true;
		}
		this.lastClick = now;
		this.lastClickView = view;
		this.dragView = view;

		// Only the left button can grab a point; any other button, or a miss, pans.
		int slot = button == 0 ? this.pointAt(view, mouseX, mouseY) : -1;
		if (slot >= 0) {
			AssemblyTool tool = this.screen.assembly;
			tool.selectedSlot = slot;
			// pointAt only returns slots whose world position resolved, so the point is expected
			// to exist.
			AssemblyTool.Point point = Objects.requireNonNull(tool.points[slot]);
			this.owner = point.body();
			this.lastSlot = slot;
			this.dragging = POINT;
			this.dragSlot = slot;
			// A copy, so the drag is always measured from the position at the press.
			this.startLocal = new Vector3d(point.local());
		} else {
			this.dragging = PAN;
			// Cloned so that panning does not change the recorded start.
			this.startPan = this.pan[view].clone();
		}
		return true;
	}

	private void startMove() {
		this.dragging = MOVE;
		this.startX = this.x;
		this.startY = this.y;
	}

	private void titleClicked(String key) {
		switch (key) {
			case "close" -> this.toggle();
			case "home" -> {
				// -1 marks the window as unplaced, so the next render puts it back at the main
				// view's corner.
				this.x = -1;
				this.y = -1;
				this.size = DEFAULT_SIZE;
				ClientPrefs.setNumber(PREFS + "x", -1);
				ClientPrefs.setNumber(PREFS + "y", -1);
				ClientPrefs.setNumber(PREFS + "view_size", DEFAULT_SIZE);
			}
			case "fit" -> {
				for (int view = 0; view < 3; view++) {
					this.fit(view);
				}
			}
			// The only other key is the axes toggle, labelled axes_owner or axes_origin.
			default -> {
				this.ownerAxes = !this.ownerAxes;
				ClientPrefs.setFlag(PREFS + "owner_axes", this.ownerAxes);
			}
		}
	}

	/**
	 * Zoom 0 turns auto-fit back on, and zero pan centres the view on middle().
	 */
	private void fit(int view) {
		this.pan[view][0] = 0;
		this.pan[view][1] = 0;
		this.zoom[view] = 0;
		ClientPrefs.setNumber(PREFS + "scale" + view, 0);
	}

	private void flip(int view) {
		this.depth.flip(view);
		// The flipped in-plane axis reverses, so negate its pan to keep the same centre.
		this.pan[view][view == 2 ? 1 : 0] *= -1;
	}

	/**
	 * Returns the nearest point within 5 pixels in this view's current projection, or -1. On a tie
	 * the lower slot wins.
	 */
	private int pointAt(int view, double mouseX, double mouseY) {
		AssemblyTool tool = this.screen.assembly;
		int best = -1;
		double bestDistance = 5;
		for (int slot = 0; slot < 4; slot++) {
			Vector3d world = tool.world(tool.points[slot]);
			if (world == null) {
				continue;
			}
			Vector3f p = this.views[view].project(world);
			double distance = Math.hypot(p.x() - mouseX, p.y() - mouseY);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = slot;
			}
		}
		return best;
	}

	boolean mouseDragged(double mouseX, double mouseY) {
		if (this.dragging == NONE) {
			return false;
		}
		// All modes use the total offset from the press, not per-event steps, so integer rounding
		// does not build up.
		double dx = mouseX - this.pressX;
		double dy = mouseY - this.pressY;
		SceneBody frame = this.frame();
		switch (this.dragging) {
			case MOVE -> {
				// Not clamped here; render clamps the window into the main view on the next frame.
				this.x = (int) (this.startX + dx);
				this.y = (int) (this.startY + dy);
			}
			// Width grows three pixels per size unit, so horizontal motion is divided by 3.
			// Example: dx 30 and dy 5 give +10. Size stays within 60 to 400.
			case RESIZE -> this.size = Math.clamp((int) (this.startSize + Math.max(dx / 3.0, dy)), 60, 400);
			case PAN -> {
				if (frame != null) {
					double bpp = this.blocksPerPixel(this.dragView, frame);
					// Stores the scale in use as an explicit zoom, which mouseReleased then saves.
					this.zoom[this.dragView] = bpp;
					// Dragging right moves the content right, so the centre moves left; y is
					// reversed because screen y grows downward.
					this.pan[this.dragView][0] = this.startPan[0] - dx * bpp;
					this.pan[this.dragView][1] = this.startPan[1] + dy * bpp;
				}
			}
			case POINT -> {
				if (frame != null) {
					this.dragPoint(frame, dx, dy);
				}
			}
			case SLAB -> this.depth.drag(this.dragView, this.viewY(), this.size, mouseY);
			default -> {
			}
		}
		return true;
	}

	/**
	 * Moves the point from its press position by the mouse offset along the view plane, then
	 * converts it to owner-local coordinates. The owner axis closest to the view depth is reset to
	 * its start value. The other two snap to the step: none with Ctrl, 1/16 with Shift, 0.5
	 * otherwise. Example: 1.3 with step 0.5 rounds 2.6 to 3, giving 1.5.
	 */
	private void dragPoint(SceneBody frame, double dx, double dy) {
		AssemblyTool tool = this.screen.assembly;
		AssemblyTool.Point point = tool.points[this.dragSlot];
		SceneBody owner = point == null ? null : this.screen.view.body(point.body());
		if (owner == null || this.startLocal == null) {
			return;
		}
		double bpp = this.blocksPerPixel(this.dragView, frame);
		Vector3d start = owner.toScene(this.startLocal);
		Vector3d moved = new Vector3d(start)
			.fma(dx * bpp, this.axis(frame, this.dragView, 0))
			.fma(-dy * bpp, this.axis(frame, this.dragView, 1));
		Vector3d local = owner.toLocal(moved);

		// Keep the owner's axis closest to the view depth fixed and snap the others to the step.
		Vector3d back = this.axis(frame, this.dragView, 2);
		double step = Screen.hasControlDown() ? 0 : Screen.hasShiftDown() ? 1 / 16.0 : 0.5;
		int depthAxis = 0;
		double most = -1;
		for (int axis = 0; axis < 3; axis++) {
			double along = Math.abs(owner.orientation().transform(unit(axis)).dot(back));
			if (along > most) {
				most = along;
				depthAxis = axis;
			}
		}
		for (int axis = 0; axis < 3; axis++) {
			if (axis == depthAxis) {
				local.setComponent(axis, this.startLocal.get(axis));
			} else if (step > 0) {
				local.setComponent(axis, Math.round(local.get(axis) / step) * step);
			}
		}
		tool.movePointTo(this.dragSlot, local);
	}

	boolean mouseReleased() {
		if (this.dragging == NONE) {
			return false;
		}
		// Only window geometry and pan zoom are saved here; point, slab and flip drags store
		// nothing at release.
		if (this.dragging == MOVE || this.dragging == RESIZE) {
			ClientPrefs.setNumber(PREFS + "x", this.x);
			ClientPrefs.setNumber(PREFS + "y", this.y);
			ClientPrefs.setNumber(PREFS + "view_size", this.size);
		} else if (this.dragging == PAN) {
			ClientPrefs.setNumber(PREFS + "scale" + this.dragView, this.zoom[this.dragView]);
		}
		this.dragging = NONE;
		this.startLocal = null;
		return true;
	}

	/**
	 * Zooms about the cursor: the position under the mouse is taken before and after the scale
	 * change, and the pan shifts by the difference so that position stays put. Positive amounts
	 * zoom in by 0.8, negative ones out by 1.25, within 1/128 to 8 blocks per pixel. A scroll
	 * anywhere inside the window is consumed.
	 */
	boolean mouseScrolled(double mouseX, double mouseY, double amount) {
		if (!this.contains(mouseX, mouseY)) {
			return false;
		}
		int view = this.hoveredView;
		SceneBody frame = this.frame();
		if (view < 0 || amount == 0 || frame == null) {
			return true;
		}
		Vector3d before = this.unproject(view, frame, mouseX, mouseY);
		this.zoom[view] = Math.clamp(this.blocksPerPixel(view, frame) * (amount > 0 ? 0.8 : 1.25), 1 / 128.0, 8);
		Vector3d after = this.unproject(view, frame, mouseX, mouseY);
		Vector3d shift = before.sub(after);
		this.pan[view][0] += shift.dot(this.axis(frame, view, 0));
		this.pan[view][1] += shift.dot(this.axis(frame, view, 1));
		ClientPrefs.setNumber(PREFS + "scale" + view, this.zoom[view]);
		return true;
	}

	/**
	 * Opens a prompt prefilled with the selected point's local coordinates. It accepts three
	 * numbers separated by spaces or commas; any other count or a parse error shows the type_bad
	 * message.
	 */
	private void typeCoordinates() {
		AssemblyTool tool = this.screen.assembly;
		AssemblyTool.Point point = tool.selected();
		if (point == null) {
			return;
		}
		// The slot is captured now, so a selection change while the prompt is open does not
		// redirect the move.
		int slot = tool.selectedSlot;
		Vector3d local = point.local();
		String initial = format(local.x) + " " + format(local.y) + " " + format(local.z);
		this.screen.prompt = new TextPrompt(
			this.screen.uiFont(),
			Component.translatable(KEY + "type_title"),
			initial,
			text -> {
				String[] parts = text.trim().replace(',', ' ').split("\\s+");
				try {
					if (parts.length != 3) {
						throw new NumberFormatException(text);
					}
					Vector3d typed = new Vector3d(
						Double.parseDouble(parts[0]),
						Double.parseDouble(parts[1]),
						Double.parseDouble(parts[2])
					);
					// The move runs through the screen's history, recorded under the prompt title
					// key.
					this.screen.history.track(KEY + "type_title", () -> tool.movePointTo(slot, typed));
				} catch (NumberFormatException e) {
					this.screen.blocked(Component.translatable(KEY + "type_bad"));
				}
			}
		);
		this.screen.prompt.layout(this.screen.width, this.screen.height);
	}
}
