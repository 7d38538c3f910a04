/*
 * Drives a movable client-side panel that edits the scale, mass and center of mass of one picked
 * sub-level, with optional extra picks. target() pins the sub-level, and request() asks the server
 * for its state. onState() stores the reply, revert() copies its values into the text buffers, and
 * fillFields() pushes those buffers into the widgets. build() lays the widgets out from y = 0 and
 * then shifts them to the saved or docked position. apply() parses the buffers, sends one apply
 * payload and records undo/redo payloads, while gizmo input is passed on to EditHandles.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.mass.MassService;
import com.mivitix.sabledrydock.network.EditorApplyPayload;
import com.mivitix.sabledrydock.network.EditorOpenPayload;
import com.mivitix.sabledrydock.network.EditorStatePayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Manager-tab scale/mass editor: the docked panel, numeric fields, and gizmo drags. */
final class EditPanel {
    /** Which value fields the panel shows; WELD shows none. */
    enum Mode {
        SCALE,
        MASS,
        WELD;

        /**
         * WELD is the only mode without value fields; shown(), relayoutForNote() and the state
         * request all key off this.
         */
        boolean editsValues() {
            return this != WELD;
        }
    }

    /**
     * Default panel width in pixels; build() resets panelWidth to it before each layout.
     */
    static final int WIDTH = 170;
    private static final int PAD = 6;
    /**
     * Vertical space taken by the mode-tab row, added to every field row below it.
     */
    private static final int TABS = 15;
    /**
     * Per-axis label colors, indexed X, Y, Z like AXIS_NAMES; drawn by renderPanel for both scale
     * and offset labels.
     */
    static final int[] AXIS_COLORS = {0xFFE89A9A, 0xFFA3D9A0, 0xFF96B6EE};
    private static final String[] AXIS_NAMES = {"X", "Y", "Z"};

    /**
     * Sink for user-facing messages such as a missing sub-level, a bad scale or a mass out of
     * range.
     */
    final Consumer<Component> notify;
    /** Draws its labels while the panel is in weld mode. */
    final AssemblyTool assembly;
    /**
     * Gizmo drag helper, built with this panel so it can read and write the panel's edit state.
     */
    private final EditHandles handles = new EditHandles(this);
    /** Re-lays out after layout changed. */
    final Runnable relayout;
    /** The listed entry of a sub-level, for the old scales an undo sends back. */
    final Function<UUID, ManagerListPayload.Entry> entries;

    /**
     * Other picked sub-levels that Apply changes together with subLevel, kept as an immutable
     * copy.
     */
    List<UUID> others = List.of();
    boolean wholeGroup;
    /**
     * Note text as of the last build(); relayoutForNote() compares note() against it, and noteY is
     * where build placed it.
     */
    String laidOutNote = "";
    int noteY;

    /**
     * Starts in WELD, so the panel is hidden and requests no state until a value mode is chosen.
     */
    Mode mode = Mode.WELD;
    /** Target sub-level, pinned by level and id. */
    @Nullable ResourceLocation level;
    @Nullable UUID subLevel;
    /**
     * Last server reply for the current target; null until one arrives and reset on every
     * retarget.
     */
    @Nullable EditorStatePayload state;
    /**
     * True from sending Apply until onResult() or onState(), and switches the Apply label to its
     * applying text.
     */
    boolean applying;

    /**
     * Typed text per axis; apply() and typedAxes() read these buffers, not the widgets, so they
     * survive rebuilds.
     */
    final String[] scaleText = {"", "", ""};
    boolean uniform = true;
    /**
     * Set once the user toggles the lock, after which revert() no longer derives uniform from the
     * server's scale.
     */
    boolean uniformChosen;
    String massText = "";
    /**
     * Absolute center-of-mass override, or null for the natural one; the offset fields show it
     * relative to naturalCom.
     */
    @Nullable Vector3d centerOfMass;

    final FlatField[] scaleFields = new FlatField[3];
    @Nullable FlatField massField;
    final FlatField[] offsetFields = new FlatField[3];
    /**
     * True while the code itself writes field values, so responders skip side effects such as
     * copying text to other axes or rewriting centerOfMass.
     */
    boolean updating;

    /** Absolute top-left; the whole block moves, so the header and its fields track together. */
    int x;
    int y;
    int height;
    int panelWidth = WIDTH;
    /**
     * Shared by all panels; a negative value means no saved position, and build() then docks to
     * the right and bottom of the area.
     */
    private static int savedX = (int) ClientPrefs.number("scaleMass.x", -1);
    private static int savedY = (int) ClientPrefs.number("scaleMass.y", -1);
    private int titleRight;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    private boolean moving;
    private double moveDx;
    private double moveDy;

    EditPanel(Consumer<Component> notify, AssemblyTool assembly, Runnable relayout,
            Function<UUID, ManagerListPayload.Entry> entries) {
        this.notify = notify;
        this.assembly = assembly;
        this.relayout = relayout;
        this.entries = entries;
    }

    Mode mode() {
        return mode;
    }

    /**
     * A null mode falls back to WELD, and any gizmo drag ends. State is fetched only when entering
     * a value mode without one.
     */
    void setMode(@Nullable Mode mode) {
        this.mode = mode == null ? Mode.WELD : mode;
        handles.endDrag();
        if (this.mode.editsValues() && state == null) request();
    }

    @Nullable UUID subLevel() {
        return subLevel;
    }

    void target(@Nullable ResourceLocation level, @Nullable UUID subLevel) {
        // Re-targeting the same sub-level is a no-op, so repeated calls keep typed edits; a real
        // change clears everything tied to the old target first.
        if (Objects.equals(level, this.level) && Objects.equals(subLevel, this.subLevel)) return;
        this.level = level;
        this.subLevel = subLevel;
        state = null;
        applying = false;
        centerOfMass = null;
        uniformChosen = false;
        java.util.Arrays.fill(scaleText, "");
        massText = "";
        handles.endDrag();
        fillFields();
        // In WELD mode no state is requested yet; setMode() fetches it when a value mode is
        // chosen.
        if (mode.editsValues()) request();
    }

    void request() {
        // Sends nothing until both level and sub-level are known.
        if (level != null && subLevel != null)
            PacketDistributor.sendToServer(new EditorOpenPayload(level, subLevel));
    }

    boolean isFor(EditorStatePayload payload) {
        // True only when the reply names the same sub-level and level as the current target.
        return payload.subLevel().equals(subLevel) && payload.level().equals(level);
    }

    void onState(EditorStatePayload payload) {
        // The state is stored even when not found, so ready() stays false and Apply and Revert
        // stay blocked.
        state = payload;
        applying = false;
        if (!payload.found()) {
            notify.accept(Component.literal(payload.message()));
            return;
        }
        // A found reply overwrites any typed, unapplied values with the server's values.
        revert();
        relayoutForNote();
    }

    /** A new pick can change the note under the Apply button, so the layout may need redoing. */
    void setOthers(List<UUID> others, boolean wholeGroup) {
        // An unchanged pick returns early and avoids a needless relayout.
        if (others.equals(this.others) && wholeGroup == this.wholeGroup) return;
        this.others = List.copyOf(others);
        this.wholeGroup = wholeGroup;
        relayoutForNote();
    }

    void relayoutForNote() {
        // Rebuilds only when the note text differs from the laid-out one, for example "" versus a
        // group note.
        if (mode.editsValues() && !note().getString().equals(laidOutNote)) relayout.run();
    }

    int groupSize() {
        // Counts as 1 until a found state arrives.
        return state != null && state.found() ? state.groupSize() : 1;
    }

    /** Note on which sub-levels Apply will change, and how many. */
    Component note() {
        // Example: two other picks give a count of 3. In MASS mode that is many_mass_note.
        // Otherwise it is group_note if the whole group of 3 is picked, and many_note if not. A
        // single pick in a welded group of 4 gives welded_note.
        int count = others.size() + 1;
        if (mode == Mode.MASS) {
            return count > 1
                    ? Component.translatable("gui.sable_drydock.manager.edit.many_mass_note", count)
                    : Component.empty();
        }
        if (wholeGroup && count == groupSize())
            return Component.translatable("gui.sable_drydock.manager.edit.group_note", count);
        if (count > 1) return Component.translatable("gui.sable_drydock.manager.edit.many_note", count);
        return groupSize() > 1 ? Component.translatable("gui.sable_drydock.manager.edit.welded_note") : Component.empty();
    }

    void onResult() {
        applying = false;
    }

    boolean ready() {
        return state != null && state.found();
    }

    int left() {
        return x;
    }

    boolean contains(double mouseX, double mouseY) {
        // Always false in WELD mode, since nothing is drawn there.
        return shown() && mouseX >= x && mouseX < x + panelWidth && mouseY >= y && mouseY < y + height;
    }

    boolean shown() {
        return mode.editsValues();
    }

    void build(Font font, int areaLeft, int areaTop, int right, int bottom,
               Consumer<AbstractWidget> place, Consumer<Component> onBlocked) {
        // The area bounds are kept so move() can clamp drags without a new build.
        this.areaLeft = areaLeft;
        this.areaTop = areaTop;
        areaRight = right;
        areaBottom = bottom;
        List<AbstractWidget> built = new ArrayList<>();
        Consumer<AbstractWidget> add = built::add;
        int top = 0;

        // Old widget references are dropped first, because fillFields() and owns() test these
        // slots for null.
        java.util.Arrays.fill(scaleFields, null);
        java.util.Arrays.fill(offsetFields, null);
        massField = null;
        laidOutNote = "";
        panelWidth = WIDTH;
        // Example: area 100..500, panel 170, saved x 450 clamps to 330, the same x as the docked
        // default. Math.max keeps the lower bound at or below the upper one when the area is
        // narrower than the panel, since Math.clamp rejects min > max.
        x = savedX >= 0 ? Math.clamp(savedX, areaLeft, Math.max(areaLeft, right - panelWidth)) : right - panelWidth;
        y = top;
        int inner = panelWidth - PAD * 2;
        int left = x + PAD;
        if (mode == Mode.WELD) {
            // A zero height makes contains() and startMove() miss, and no widgets are handed to
            // place.
            height = 0;
            return;
        }

        int tabs = left;
        // Tab widths follow their translated labels plus 8 px, with 2 px gaps; the tabs sit at y
        // 18 of the panel.
        for (Mode tab : new Mode[] {Mode.SCALE, Mode.MASS}) {
            Component label = Component.translatable("gui.sable_drydock.manager.mode."
                    + tab.name().toLowerCase(java.util.Locale.ROOT));
            int w = font.width(label) + 8;
            FlatButton button = new FlatButton(() -> label,
                    () -> {
                        // Clicking the active tab does nothing; switching rebuilds because each
                        // mode has a different layout.
                        if (mode != tab) {
                            setMode(tab);
                            relayout.run();
                        }
                    }, onBlocked).style(FlatButton.Style.GHOST).selected(() -> mode == tab);
            button.setRectangle(w, 12, tabs, top + 18);
            add.accept(button);
            tabs += w + 2;
        }
        FlatButton home = new FlatButton(() -> Component.literal("⌂"), this::resetPlace, onBlocked)
                .style(FlatButton.Style.GHOST).tooltip(() -> Component.translatable("gui.sable_drydock.manager.window.reset"));
        home.setRectangle(12, 12, x + panelWidth - PAD - 12, top + 3);
        add.accept(home);
        // The title is clipped before this point so it never runs under the home button.
        titleRight = x + panelWidth - PAD - 2 - 12;

        // Fields start 45 px down: the title band and tabs (30) plus TABS.
        int fieldTop = top + 30 + TABS;
        if (mode == Mode.SCALE) {
            int lock = 18;
            // With inner 158 and an 18 px lock, each field is (158 - 18 - 6) / 3 = 44 px wide. The
            // three fields plus 2 px gaps end at 136, and the lock starts at 140.
            int w = (inner - lock - 6) / 3;
            int fieldRow = fieldTop;
            for (int i = 0; i < 3; i++) {
                int axis = i;
                FlatField field = field(font, AXIS_NAMES[i], false);
                field.place(left + i * (w + 2), fieldTop, w, 16);
                field.setResponder(text -> onScaleTyped(axis, text));
                scaleFields[i] = field;
                add.accept(field);
            }
            FlatButton lockButton = new FlatButton(() -> Component.literal(uniform ? "=" : "≠"),
                    () -> {
                        uniform = !uniform;
                        uniformChosen = true;
                        // Turning the lock on copies the X text to all three axes.
                        if (uniform) onScaleTyped(0, scaleText[0]);
                    }, onBlocked)
                    .selected(() -> uniform)
                    .tooltip(() -> Component.translatable("gui.sable_drydock.editor.lock.tooltip"));
            lockButton.setRectangle(lock, 16, left + inner - lock, fieldRow);
            add.accept(lockButton);
            // Moves past the field row and the wrapped hint, 9 px per line, so the buttons land
            // below the hint.
            fieldTop += 22 + font.split(Component.translatable("gui.sable_drydock.manager.edit.scale_hint"), inner).size() * 9;
        } else {
            int massRow = fieldTop;
            FlatField field = field(font, "", false);
            // An empty mass field means no override; fillFields() later replaces this hint with
            // the natural mass when it is known.
            field.setHint(Component.literal("auto").withColor(0xFF636A74));
            field.place(left, massRow, inner - 44, 16);
            field.setResponder(text -> {
                // Text is stored unparsed; checking waits for apply(), and resetting the color
                // clears a previous error red.
                massText = text;
                field.setTextColor(0xFFE3E6EA);
            });
            massField = field;
            add.accept(field);
            FlatButton auto = new FlatButton(() -> Component.translatable("gui.sable_drydock.editor.auto"),
                    () -> field.setValue(""), onBlocked)
                    .tooltip(() -> Component.translatable("gui.sable_drydock.editor.auto.tooltip"));
            auto.setRectangle(40, 16, left + inner - 40, massRow);
            add.accept(auto);

            int offsetRow = massRow + 32;
            for (int i = 0; i < 3; i++) {
                int axis = i;
                // Offsets may be negative, because they are measured from the natural center of
                // mass.
                FlatField box = field(font, "0", true);
                box.place(left + 12, offsetRow, inner - 12, 16);
                box.setResponder(text -> onOffsetTyped(axis, text));
                offsetFields[i] = box;
                add.accept(box);
                offsetRow += 18;
            }
            offsetRow += 2;
            FlatButton reset = new FlatButton(() -> Component.translatable("gui.sable_drydock.editor.reset_com"),
                    () -> setCenterOfMass(null), onBlocked)
                    .tooltip(() -> Component.translatable("gui.sable_drydock.editor.reset_com.tooltip"));
            reset.setRectangle(inner, 16, left, offsetRow);
            add.accept(reset);
            fieldTop = offsetRow + 22;
        }
        int actions = fieldTop;
        // Example: inner 158 gives half 77, so Apply is 77 px wide at left and Revert is 77 px
        // wide at left + 81.
        int half = (inner - 4) / 2;
        FlatButton apply = new FlatButton(() -> Component.translatable(applying
                        ? "gui.sable_drydock.editor.applying" : "gui.sable_drydock.editor.apply"),
                this::apply, onBlocked)
                .style(FlatButton.Style.ACCENT)
                .blocker(this::notReady);
        apply.setRectangle(half, 16, left, actions);
        add.accept(apply);
        FlatButton revert = new FlatButton(() -> Component.translatable("gui.sable_drydock.manager.edit.revert"),
                this::revert, onBlocked)
                .blocker(this::notReady)
                .tooltip(() -> Component.translatable("gui.sable_drydock.manager.edit.revert.tooltip"));
        revert.setRectangle(inner - half - 4, 16, left + half + 4, actions);
        add.accept(revert);
        actions += 16;

        Component note = note();
        // Recorded so relayoutForNote() can later tell whether the note text changed.
        laidOutNote = note.getString();
        if (!laidOutNote.isEmpty()) {
            noteY = actions + 6;
            actions += 6 + font.split(note, inner).size() * 9;
        }
        height = actions + PAD - top;

        // Saved position if there is one, otherwise the bottom of the area; widgets were laid out from 0.
        int dy = savedY >= 0 ? Math.clamp(savedY, areaTop, Math.max(areaTop, bottom - height)) : bottom - height;
        y += dy;
        noteY += dy;
        for (AbstractWidget widget : built) {
            if (widget instanceof FlatField field) field.moveBy(dy); else widget.setY(widget.getY() + dy);
            // Each widget is handed over only after its shift, so it is placed at its final
            // position.
            place.accept(widget);
        }

        // New widgets start empty, so the buffered texts are copied in.
        fillFields();
    }

    FlatField field(Font font, String hint, boolean allowNegative) {
        FlatField field = new FlatField(font, Component.literal(hint));
        // The filter checks only the characters allowed; number format, sign and range are left to
        // parse() and apply().
        field.setMaxLength(16);
        field.setFilter(text -> text.chars()
                .allMatch(c -> Character.isDigit(c) || c == '.' || c == ',' || (allowNegative && c == '-')));
        return field;
    }

    @Nullable Component notReady() {
        // Returns the reason a button is blocked; null means it is enabled.
        if (subLevel == null) return Component.translatable("gui.sable_drydock.manager.select_single");
        return ready() ? null : Component.translatable("gui.sable_drydock.manager.loading");
    }

    void fillFields() {
        // Guards the responders fired by setValue, so filling one scale field does not spread its
        // text to the others.
        updating = true;
        for (int i = 0; i < 3; i++) if (scaleFields[i] != null) {
            scaleFields[i].setValue(scaleText[i]);
            scaleFields[i].setTextColor(0xFFE3E6EA);
        }
        if (massField != null) {
            massField.setValue(massText);
            massField.setTextColor(0xFFE3E6EA);
            EditorStatePayload s = state;
            // A NaN natural mass counts as unknown, and the hint then says only auto.
            massField.setHint(Component.literal(s == null || Double.isNaN(s.naturalMass()) ? "auto"
                    : "auto: " + MassService.format(s.naturalMass())).withColor(0xFF636A74));
        }
        updating = false;
        fillOffsetFields();
    }

    void fillOffsetFields() {
        EditorStatePayload s = state;
        // Example: natural center (0, 1, 0) and override (0, 1.5, 0) show offsets 0, 0.5, 0; with
        // no override or no state all show 0.
        Vector3d offset = s == null || centerOfMass == null
                ? new Vector3d() : new Vector3d(centerOfMass).sub(s.naturalCom());
        updating = true;
        for (int i = 0; i < 3; i++) if (offsetFields[i] != null) {
            offsetFields[i].setValue(formatOffset(offset.get(i)));
            offsetFields[i].setTextColor(0xFFE3E6EA);
        }
        updating = false;
    }

    void revert() {
        EditorStatePayload s = state;
        if (s == null || !s.found()) return;
        // Keeps the user's own lock choice; otherwise the lock follows whether the server's axes
        // are uniform.
        if (!uniformChosen) uniform = Aspects.isUniform(s.targetAxes());
        for (int i = 0; i < 3; i++) scaleText[i] = SubLevelScale.format(s.targetAxes().get(i));
        // NaN means no override, shown as an empty field, which means auto.
        massText = Double.isNaN(s.massOverride()) ? "" : MassService.format(s.massOverride());
        centerOfMass = s.comOverride() == null ? null : new Vector3d(s.comOverride());
        fillFields();
    }

    static String formatOffset(double value) {
        // Example: 1.25 becomes "1.250" and then "1.25"; 2 becomes "2." and then "2"; -0.0001
        // becomes "-0." and then "-0", shown as "0".
        String text = String.format(java.util.Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "");
        text = text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
        return text.equals("-0") ? "0" : text;
    }

    void onScaleTyped(int axis, String text) {
        // The buffer is always updated, even during programmatic fills, so it matches the field.
        scaleText[axis] = text;
        if (scaleFields[axis] != null) scaleFields[axis].setTextColor(0xFFE3E6EA);
        // Only user typing under the lock spreads; the updating flag stops the setValue calls
        // below from re-entering.
        if (updating || !uniform) return;
        updating = true;
        for (int i = 0; i < 3; i++) {
            scaleText[i] = text;
            if (i == axis || scaleFields[i] == null) continue;
            scaleFields[i].setValue(text);
            scaleFields[i].setTextColor(0xFFE3E6EA);
        }
        updating = false;
    }

    void onOffsetTyped(int axis, String text) {
        FlatField field = offsetFields[axis];
        if (field != null) field.setTextColor(0xFFE3E6EA);
        EditorStatePayload s = state;
        // Edits are ignored until a found state exists, because offsets are measured from its
        // naturalCom.
        if (updating || s == null || !s.found()) return;
        // A blank field parses as 0 here; text that cannot be parsed turns red and leaves
        // centerOfMass unchanged.
        Double value = parse(text, true);
        if (value == null) {
            if (field != null) field.setTextColor(0xFFE9A3A3);
            return;
        }
        // Without an override, the edit starts from the natural center, so only the typed axis
        // moves away from it.
        Vector3d com = centerOfMass == null ? new Vector3d(s.naturalCom()) : new Vector3d(centerOfMass);
        com.setComponent(axis, s.naturalCom().get(axis) + value);
        centerOfMass = clampToBounds(com);
    }

    void setCenterOfMass(@Nullable Vector3d com) {
        // A null value clears the override; any other value is clamped to the bounds before the
        // offsets are refreshed.
        centerOfMass = com == null ? null : clampToBounds(com);
        fillOffsetFields();
    }

    Vector3d clampToBounds(Vector3d com) {
        // Needs a state: requireNonNull throws if none has arrived.
        EditorStatePayload s = Objects.requireNonNull(state);
        return new Vector3d(
                Math.clamp(com.x, s.boundsMin().x, s.boundsMax().x),
                Math.clamp(com.y, s.boundsMin().y, s.boundsMax().y),
                Math.clamp(com.z, s.boundsMin().z, s.boundsMax().z));
    }

    @Nullable Vector3d typedAxes() {
        Vector3d axes = new Vector3d();
        for (int i = 0; i < 3; i++) {
            // Returns null as soon as any axis is blank, negative, unparsable or rejected by
            // SubLevelScale.isValid.
            Double value = parse(scaleText[i], false);
            if (value == null || !SubLevelScale.isValid(value)) return null;
            axes.setComponent(i, value);
        }
        return axes;
    }

    @Nullable Vector3d previewAxes() {
        // No preview in WELD mode or before a found state.
        return mode.editsValues() && ready() ? typedAxes() : null;
    }

    void apply() {
        EditorStatePayload s = state;
        // Does nothing without a found state and a full target; notReady() already blocks the
        // button in that case.
        if (s == null || !s.found() || level == null || subLevel == null) return;
        Vector3d axes = typedAxes();
        if (axes == null) {
            for (FlatField field : scaleFields) if (field != null) field.setTextColor(0xFFE9A3A3);
            notify.accept(Component.translatable("gui.sable_drydock.manager.edit.bad_scale"));
            return;
        }
        double mass = Double.NaN;
        // A blank mass stays NaN, meaning auto, with no override.
        if (!massText.isBlank()) {
            Double parsed = parse(massText, false);
            if (parsed == null || !MassService.isValidMass(parsed)) {
                if (massField != null) massField.setTextColor(0xFFE9A3A3);
                notify.accept(Component.translatable("message.sable_drydock.mass_out_of_range",
                        MassService.format(MassService.MIN_MASS),
                        MassService.format(MassService.MAX_MASS)));
                return;
            }
            mass = parsed;
        }
        // Change mask: 1 = scale, 2 = mass, 4 = center of mass.
        int changes = 0;
        // With other picks, the scale bit is always set because their scales may differ; alone, it
        // is set only when the axes changed.
        changes |= others.isEmpty() && Aspects.same(axes, s.targetAxes()) ? 0 : EditorApplyPayload.SCALE;
        // Two NaNs count as the same. Otherwise both must be set and within 1e-9.
        boolean sameMass = Double.isNaN(mass)
                ? Double.isNaN(s.massOverride())
                : !Double.isNaN(s.massOverride()) && Math.abs(mass - s.massOverride()) < 1.0e-9;
        changes |= sameMass ? 0 : EditorApplyPayload.MASS;
        // Vector3d equality is exact, so any clamped drag or typed offset counts as a change.
        changes |= Objects.equals(centerOfMass, s.comOverride()) ? 0 : EditorApplyPayload.CENTER_OF_MASS;
        // With other picks, only the active tab's aspects are sent. Example: MASS mode with mass
        // and scale changed gives 3 & 6 = 2.
        if (!others.isEmpty()) changes &= mode == Mode.SCALE ? EditorApplyPayload.SCALE : (EditorApplyPayload.MASS | EditorApplyPayload.CENTER_OF_MASS);
        applying = true;
        EditorApplyPayload done = new EditorApplyPayload(level, subLevel, axes, mass,
                centerOfMass == null ? null : new Vector3d(centerOfMass), others, changes);
        PacketDistributor.sendToServer(done);

        // Undo sends back the values from the state read before applying, and each picked
        // sub-level its own old scale: those of one welded group (scaled as one) or, outside
        // groups, of one old scale go back together, led by the first of them.
        int back = others.isEmpty() ? changes : changes & EditorApplyPayload.SCALE;
        // When nothing changed, no history entry is made, though the apply payload has already
        // been sent.
        if (back != 0) {
            Map<Object, List<UUID>> sets = new LinkedHashMap<>();
            Map<Object, Vector3d> oldAxes = new HashMap<>();
            // Example: target at (1,1,1), A in group 5, B and C at (2,2,2) give three undo
            // payloads, led by the target, A and B, with C riding along with B.
            for (UUID id : Stream.concat(Stream.of(subLevel), others.stream()).toList()) {
                ManagerListPayload.Entry entry = entries.apply(id);
                // The target's old scale comes from the state; a sub-level with no list entry
                // falls back to it too.
                Vector3d old = id.equals(subLevel) || entry == null ? s.targetAxes() : entry.scale();
                // Group ids and old scales share one map. Vector3d keys compare by value, so equal
                // scales merge.
                Object key = entry != null && entry.group() >= 0 ? (Object) entry.group() : old;
                // The first member's old scale stands for its whole set.
                oldAxes.putIfAbsent(key, new Vector3d(old));
                sets.computeIfAbsent(key, k -> new ArrayList<>()).add(id);
            }
            List<EditorApplyPayload> undo = new ArrayList<>();
            sets.forEach((key, ids) -> undo.add(new EditorApplyPayload(level, ids.getFirst(),
                    oldAxes.get(key), s.massOverride(),
                    s.comOverride() == null ? null : new Vector3d(s.comOverride()), ids.subList(1, ids.size()), back)));
            ManagerHistory.push(Component.translatable("gui.sable_drydock.manager.history.apply"),
                    () -> undo.forEach(PacketDistributor::sendToServer),
                    () -> PacketDistributor.sendToServer(done));
        }
    }

    /** Ratio of the typed scale to the current one, or null when it is unchanged. */
    @Nullable Vector3d previewRatio() {
        // Example: typed (2, 1, 1) against current (1, 1, 1) gives (2, 1, 1), divided axis by
        // axis.
        Vector3d axes = previewAxes();
        EditorStatePayload s = state;
        if (axes == null || s == null || Aspects.same(axes, s.targetAxes())) return null;
        return new Vector3d(axes).div(s.targetAxes());
    }

    @Nullable
    static Double parse(String text, boolean allowNegative) {
        try {
            // A comma is taken as a decimal point, so "1,5" parses as 1.5; NaN and infinities are
            // rejected.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            return Double.isFinite(value) && (allowNegative || value >= 0) ? value : null;
        } catch (NumberFormatException nope) {
            // Blank text counts as 0 only where negatives are allowed, which is the offsets; for
            // scale and mass it is invalid.
            return text.isBlank() && allowNegative ? 0.0 : null;
        }
    }

    void renderPanel(GuiGraphics graphics, Font font) {
        int left = x + PAD;
        if (mode == Mode.WELD) {
            // In weld mode the assembly labels are drawn instead of the panel.
            assembly.renderLabels(graphics, font);
            return;
        }
        Theme.box(graphics, x, y, panelWidth, height, 0xFF181B20, 0xFF3B414B);
        Theme.clipped(graphics, font, Component.translatable("gui.sable_drydock.manager.tool.scale_mass"),
                left, y + 5, titleRight - left - 4, 0xFFE3E6EA);
        if (mode == Mode.SCALE) {
            // Recomputes the field width used in build(), 44 px at the default width, so the axis
            // letters line up with the fields.
            int w = (panelWidth - PAD * 2 - 18 - 6) / 3;
            for (int i = 0; i < 3; i++)
                Theme.text(graphics, font, AXIS_NAMES[i], left + i * (w + 2) + 1, y + 20 + 15, AXIS_COLORS[i]);
            graphics.drawWordWrap(font, Component.translatable("gui.sable_drydock.manager.edit.scale_hint"),
                    left, y + 50 + 15, panelWidth - PAD * 2, 0xFF636A74);
        } else {
            Theme.text(graphics, font, Component.translatable("gui.sable_drydock.editor.mass"),
                    left, y + 20 + 15, 0xFF9BA2AC);
            Theme.text(graphics, font, Component.translatable("gui.sable_drydock.editor.com"),
                    left, y + 52 + 15, 0xFFE8CB8E);
            for (int i = 0; i < 3; i++)
                Theme.text(graphics, font, AXIS_NAMES[i], left + 2, y + 66 + 15 + i * 18, AXIS_COLORS[i]);
        }
        // Drawn only if build() laid out a note, at the y it reserved.
        if (!laidOutNote.isEmpty()) graphics.drawWordWrap(font, note(), left, noteY, panelWidth - PAD * 2, 0xFFE8CB8E);
    }

    @Nullable Component fieldTooltip() {
        // The first hovered field wins, with the scale fields checked before the offset fields.
        for (int i = 0; i < 3; i++) {
            if (scaleFields[i] != null && scaleFields[i].isHovered())
                return Component.translatable("gui.sable_drydock.editor.scale_"
                        + AXIS_NAMES[i].toLowerCase(java.util.Locale.ROOT) + ".tooltip");
            if (offsetFields[i] != null && offsetFields[i].isHovered())
                return Component.translatable("gui.sable_drydock.editor.offset.tooltip");
        }
        return massField != null && massField.isHovered()
                ? Component.translatable("gui.sable_drydock.editor.mass.tooltip") : null;
    }

    boolean owns(@Nullable Object focused) {
        // Uses identity comparison, so only this panel's current widgets count.
        if (focused == null) return false;
        for (FlatField field : scaleFields) if (field == focused) return true;
        for (FlatField field : offsetFields) if (field == focused) return true;
        return focused == massField;
    }

    void renderGizmo(SceneView view, @Nullable SceneBody body, int mouseX, int mouseY, boolean mouseFree) {
        handles.renderGizmo(view, body, mouseX, mouseY, mouseFree);
    }

    boolean mouseClicked(SceneView view, @Nullable SceneBody body, double mouseX, double mouseY) {
        return handles.mouseClicked(view, body, mouseX, mouseY);
    }

    boolean mouseDragged(SceneView view, @Nullable SceneBody body, double mouseX, double mouseY) {
        return handles.mouseDragged(view, body, mouseX, mouseY);
    }

    void endDrag() {
        handles.endDrag();
    }

    /** Claims a drag that starts on the header's title band. */
    boolean startMove(double mouseX, double mouseY) {
        // Only the top 17 px of a shown panel starts a move; the grab offset keeps the panel from
        // jumping to the cursor.
        if (!shown() || mouseX < x || mouseX >= x + panelWidth || mouseY < y || mouseY >= y + 17) return false;
        moving = true;
        moveDx = mouseX - x;
        moveDy = mouseY - y;
        return true;
    }

    /** Follows the cursor, clamped so the panel stays inside the viewport region. */
    boolean move(double mouseX, double mouseY) {
        // Writes the shared saved position and rebuilds at once; the position is stored in prefs
        // only by endMove().
        if (!moving) return false;
        savedX = (int) Math.clamp(mouseX - moveDx, areaLeft, Math.max(areaLeft, areaRight - panelWidth));
        savedY = (int) Math.clamp(mouseY - moveDy, areaTop, Math.max(areaTop, areaBottom - height));
        relayout.run();
        return true;
    }

    boolean endMove() {
        if (!moving) return false;
        moving = false;
        // Persists the final position, so later panels open where this one was left.
        ClientPrefs.setNumber("scaleMass.x", savedX);
        ClientPrefs.setNumber("scaleMass.y", savedY);
        return true;
    }

    private void resetPlace() {
        // Negative values restore the docked default at the bottom right.
        savedX = -1;
        savedY = -1;
        ClientPrefs.setNumber("scaleMass.x", -1);
        ClientPrefs.setNumber("scaleMass.y", -1);
        relayout.run();
    }
}
