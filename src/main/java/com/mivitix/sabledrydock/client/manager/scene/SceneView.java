package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiScale;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * One viewport onto a {@link Scene}. It projects scene points to the screen, picks bodies under
 * the cursor, and draws each body's baked meshes together with outlines and weld marks.
 *
 * <p>The projection comes either from the orbiting {@link SceneCamera} or, while looking square
 * on at a face, from a parallel {@link Ortho} frame.
 */
public final class SceneView {

    /** Past this we stop drawing meshes and say so. */
    private static final int MAX_BLOCKS = 400_000;

    private static final float FOV = SceneCamera.FOV;

    /**
     * Sentinel screen x for points behind the camera. inFront and the outline code test only x
     * against it, so the y and z that come with it do not matter.
     */
    private static final float BEHIND = -100_000.0f;

    /** Every direction a face can point, and one for the parts with no face: the general quads. */
    private static final Direction[] FACES_AND_GENERAL = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };

    @Nullable
    Scene scene;
    @Nullable private UUID highlighted;
    private final Set<UUID> selected = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private Set<UUID> keptApart = Set.of();
    private boolean showBoxes = true;
    boolean showWelds = true;
    @Nullable
    Scene.Weld hoveredWeld;

    /** Whether a weld is shown loosened. Set by the tab; by default nothing is loosened. */
    Predicate<Scene.Weld> loosened = weld -> false;

    /**
     * Why the meshes are not drawn, when the model is too big to draw. {@code null} in the
     * ordinary case. Set together with the scene.
     */
    @Nullable private Component problem;

    private final Vector3d center = new Vector3d();
    private double diagonal = 1.0;

    private final SceneCamera sceneCamera = new SceneCamera();

    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f viewMatrix = new Matrix4f();

    /**
     * Set while looking square on at a face: swaps the perspective projection for a parallel one.
     * Drawing and picking both use this projection, so they agree.
     */
    @Nullable private Ortho ortho;

    private int x;
    private int y;
    private int width = 1;
    private int height = 1;

    /**
     * Replaces the scene. Bodies of the old scene that the new one does not share are closed.
     */
    public void setScene(@Nullable Scene next, boolean keepView) {
        // Whether there was anything to frame before this.
        boolean wasEmpty = scene == null || scene.isEmpty();
        // Close only the bodies the next scene does not reuse.
        if (scene != null && scene != next) {
            // Bodies still in the next scene keep their meshes; all others release them here.
            for (SceneBody body : scene.bodies()) {
                if (next != null && next.bodies().contains(body)) continue;
                body.close();
            }
        }
        scene = next;
        // Too many blocks: the meshes are not drawn and the note says so.
        problem = next != null && next.blockCount() > MAX_BLOCKS
                ? Component.translatable("gui.sable_drydock.manager.model_too_big") : null;
        if (!keepView) {
            // A fresh model has no picks to keep.
            resetCamera();
            selected.clear();
            hidden.clear();
        } else if (wasEmpty) {
            // The first bodies arriving in an empty view get a fresh camera.
            sceneCamera.reset();
        }
        // Runs in every case, so the bounds follow the new bodies even when the camera is kept.
        fit();
    }

    public void close() {
        if (scene != null) closeMeshes(scene);
    }

    /** Closes every body of the scene. */
    private void closeMeshes(Scene s) {
        for (SceneBody body : s.bodies()) body.close();
    }

    // ------------------------------------------------------------------------- Input model
    // The view only answers questions about itself; the tab decides what they mean.

    @Nullable public Scene scene() { return scene; }

    public void setHighlighted(@Nullable UUID body) { highlighted = body; }

    @Nullable public UUID highlighted() { return highlighted; }

    @Nullable
    public SceneBody body(@Nullable UUID id) {
        if (scene == null || id == null) return null;
        for (SceneBody body : scene.bodies()) if (body.id().equals(id)) return body;
        return null;
    }

    /**
     * This is the live set; changes made by the caller change the view.
     */
    public Set<UUID> selected() { return selected; }

    public Set<UUID> hidden() { return hidden; }

    /** Bodies moved apart from where they sit; their outlines are drawn dashed. */
    public void setKeptApart(Set<UUID> bodies) {
        // Kept as given and read again on every draw.
        keptApart = bodies;
    }

    public void setShowBoxes(boolean show) { showBoxes = show; }

    public void setShowWelds(boolean show) { showWelds = show; }

    public void setHoveredWeld(@Nullable Scene.Weld weld) { hoveredWeld = weld; }

    /** Let each tab say which welds are loose. See the field; the view stays ignorant. */
    public void setLoosened(Predicate<Scene.Weld> predicate) { loosened = predicate; }

    @Nullable public Scene.Weld hoveredWeld() { return hoveredWeld; }

    /** The weld whose anchor dot is nearest this point, within six pixels, if any. */
    @Nullable
    public Scene.Weld weldAt(double cursorX, double cursorY) {
        if (!showWelds || scene == null || !contains(cursorX, cursorY)) return null;
        updateMatrices();
        Scene.Weld best = null;
        // Only dots strictly closer than six pixels count. On a tie the earlier weld stays.
        double bestDistance = 6.0;
        for (Scene.Weld weld : scene.welds()) {
            Vector3f point = weldPoint(weld);
            if (point == null) continue;
            double distance = Math.hypot(cursorX - point.x, cursorY - point.y);
            if (distance < bestDistance) { bestDistance = distance; best = weld; }
        }
        return best;
    }

    /**
     * Where a weld's anchor is on the screen, or nothing when it is behind the camera or on a
     * hidden body. Drawing the dots and finding the one under the cursor both use this.
     */
    @Nullable
    Vector3f weldPoint(Scene.Weld weld) {
        SceneBody a = body(weld.a());
        SceneBody b = body(weld.b());
        // A weld shows only when both of its bodies are shown and known to the scene.
        if (a == null || b == null || !isShown(a) || !isShown(b)) return null;
        Vector3f point = project(a.toScene(weld.anchorA()));
        return inFront(point) ? point : null;
    }

    public boolean isShown(SceneBody body) {
        return !hidden.contains(body.id());
    }

    // ------------------------------------------------------------------------ Viewport bounds

    public int x() { return x; }
    public int y() { return y; }
    public int width() { return width; }
    public int height() { return height; }

    public double size() { return diagonal; }

    public void setArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        // At least 1 keeps the aspect ratio, pan spacing and NDC conversions free of division by
        // zero.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public boolean contains(double mouseX, double mouseY) {
        // Half-open, so the right and bottom edges belong to the next area.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    // -------------------------------------------------------------------------- Camera

    public SceneCamera camera() {
        return sceneCamera;
    }

    public void rotate(double dx, double dy) {
        sceneCamera.orbit(dx, dy);
    }

    public void setFreeTurn(boolean enabled) {
        sceneCamera.setFreeTurn(enabled);
    }

    /** Moves in world blocks at the centre of interest, not in pixels: a model of six blocks and a
     * model of sixty should slide at the same speed under the cursor. */
    public void pan(double dx, double dy) {
        // This is the world height visible at the orbit distance, divided by pixel rows. For
        // example, distance 10, height 200 and tan(FOV/2) of 0.5 give 0.05 blocks per pixel.
        double spacing = 2.0 * sceneCamera.distance() * Math.tan(FOV / 2.0f) / height;
        sceneCamera.pan(dx * spacing, dy * spacing);
    }

    public void zoom(double steps) {
        sceneCamera.zoom(steps);
    }

    public void resetCamera() {
        sceneCamera.reset();
    }

    /** Frames the camera around the bounds of the current bodies. */
    private void fit() {
        if (scene == null || scene.isEmpty()) {
            center.set(0);
            diagonal = 1.0;
            sceneCamera.setBounds(center, diagonal);
            return;
        }
        // Starting at the opposite extremes lets the first corner set both. -Double.MAX_VALUE is
        // used here because Double.MIN_VALUE is positive.
        Vector3d min = new Vector3d(Double.MAX_VALUE);
        Vector3d max = new Vector3d(-Double.MAX_VALUE);
        for (SceneBody body : scene.bodies()) {
            // Bit 0 picks x, bit 1 picks y and bit 2 picks z. Corner 5 is therefore (sizeX, 0,
            // sizeZ). All eight corners are needed because a turned body's bounds are not set by
            // two of them.
            for (int corner = 0; corner < 8; corner++) {
                Vector3d point = body.toScene(
                        (corner & 1) == 0 ? 0 : body.sizeX(),
                        (corner & 2) == 0 ? 0 : body.sizeY(),
                        (corner & 4) == 0 ? 0 : body.sizeZ());
                min.min(point);
                max.max(point);
            }
        }
        center.set(min).add(max).mul(0.5);
        // At least 1, so a flat or tiny model still gives a non-zero scale for the camera and clip
        // planes.
        diagonal = Math.max(1.0, max.distance(min));
        sceneCamera.setBounds(center, diagonal);
    }

    // ------------------------------------------------------------------ Matrices and picking

    /** A frame turned square on to a face; null while we look freely. */
    public record Ortho(Vector3d right, Vector3d up, Vector3d back,
                        Vector3d center, double blocksPerPixel, double slab) {}

    public Vector3d center() {
        // A copy, so callers cannot move the framing centre.
        return new Vector3d(center);
    }

    public void setOrthographic(@Nullable Ortho frame) {
        ortho = frame;
    }

    private void updateMatrices() {
        if (ortho != null) {
            Ortho frame = ortho;
            float halfWidth = (float) (width / 2.0 * frame.blocksPerPixel());
            float halfHeight = (float) (height / 2.0 * frame.blocksPerPixel());
            // Without a slab of its own, deep enough for the whole scene.
            float depth = (float) (frame.slab() > 0 ? frame.slab() : diagonal * 2.0 + 16.0);
            projection.setOrtho(-halfWidth, halfWidth, -halfHeight, halfHeight, -depth, depth);
            // JOML's set takes columns, so each row of the result is one frame axis. View x is
            // right·(p - center), y is up·(…), and z is back·(…). translate multiplies on the
            // right, so the centre is subtracted before the turn. Distances stay in blocks only
            // while the three axes are unit length and at right angles.
            viewMatrix.set(
                    (float) frame.right().x, (float) frame.up().x, (float) frame.back().x, 0f,
                    (float) frame.right().y, (float) frame.up().y, (float) frame.back().y, 0f,
                    (float) frame.right().z, (float) frame.up().z, (float) frame.back().z, 0f,
                    0f, 0f, 0f, 1f)
                    .translate((float) -frame.center().x, (float) -frame.center().y,
                            (float) -frame.center().z);
            return;
        }
        float aspect = (float) width / (float) height;
        // fitIfPending needs the aspect, so it runs before the distance is read for near and far.
        sceneCamera.fitIfPending(aspect);
        double orbitDistance = sceneCamera.distance();
        // Near is 5% of the orbit distance or 1% of the model diagonal, whichever is smaller, but
        // at least 0.01. For example, distance 40 and diagonal 20 give 0.2.
        float near = (float) Math.max(0.01, Math.min(orbitDistance * 0.05, diagonal * 0.01));
        // The far plane is measured from the eye, so the far side of the model stays inside even
        // when the eye is off-centre.
        float far = (float) (sceneCamera.eye().distance(center) + diagonal * 2.0 + 16.0);
        projection.setPerspective(FOV, aspect, near, far);
        sceneCamera.viewMatrix(viewMatrix);
    }

    /**
     * A scene point on the screen. A point behind the camera comes back at {@link #BEHIND},
     * far off the left edge, so it is never drawn.
     */
    public Vector3f project(Vector3d scenePoint) {
        Vector4f clip = new Vector4f((float) scenePoint.x, (float) scenePoint.y, (float) scenePoint.z, 1.0f);
        viewMatrix.transform(clip);
        projection.transform(clip);
        // At or behind the eye plane w is near zero or negative. Dividing by it would flip the
        // point onto the screen, so such points are sent off screen instead.
        if (clip.w <= 0.0001f) return new Vector3f(BEHIND, BEHIND, -1);
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        float ndcZ = clip.z / clip.w;
        // Maps NDC to GUI pixels. Y is flipped because NDC y points up and GUI y points down. For
        // example, ndcX 0 lands at x + width/2, and ndcY 1 lands at the top edge y.
        float screenX = x + (ndcX * 0.5f + 0.5f) * width;
        float screenY = y + (0.5f - ndcY * 0.5f) * height;
        // The z is the negated normalized device depth.
        return new Vector3f(screenX, screenY, -ndcZ);
    }

    /**
     * Every shown body whose centre falls in a dragged rectangle, found by projecting the centre,
     * so a distant speck is found by the same rule as a large hull.
     */
    public List<UUID> bodiesIn(double dragStartX, double dragStartY, double dragEndX, double dragEndY) {
        List<UUID> found = new ArrayList<>();
        if (scene == null) return found;
        updateMatrices();
        // Normalizes the drag direction. The edges of the rectangle count as inside.
        double left = Math.min(dragStartX, dragEndX);
        double right = Math.max(dragStartX, dragEndX);
        double top = Math.min(dragStartY, dragEndY);
        double bottom = Math.max(dragStartY, dragEndY);
        for (SceneBody body : scene.bodies()) {
            if (!isShown(body)) continue;
            // Half the sizes is the box centre in the body's own frame.
            Vector3f projected = project(body.toScene(body.sizeX() / 2.0, body.sizeY() / 2.0, body.sizeZ() / 2.0));
            if (inFront(projected) && projected.x >= left && projected.x <= right
                    && projected.y >= top && projected.y <= bottom) found.add(body.id());
        }
        return found;
    }

    /**
     * The ray under the cursor, in scene coordinates: the point on the near plane and the
     * vector from there to the far plane.
     */
    public Vector3d[] ray(double mouseX, double mouseY) {
        updateMatrices();
        // Inverting projection times view maps NDC back to scene space. transformProject does
        // the divide by w.
        Matrix4d inverse = new Matrix4d(new Matrix4f(projection).mul(viewMatrix)).invert();
        double ndcX = (mouseX - x) / width * 2.0 - 1.0;
        double ndcY = 1.0 - (mouseY - y) / height * 2.0;
        // With JOML's default depth range, NDC z -1 is the near plane and +1 is the far plane.
        Vector3d near = inverse.transformProject(new Vector3d(ndcX, ndcY, -1.0));
        Vector3d far = inverse.transformProject(new Vector3d(ndcX, ndcY, 1.0));
        // The direction is not unit length. It spans from the near plane to the far plane.
        return new Vector3d[] { near, far.sub(near) };
    }

    /**
     * A body and how the ray met it.
     *
     * <p>{@code t} is how far along the ray; the nearest hit along the ray is the one in front.
     */
    public record PickHit(SceneBody body, SceneBody.Hit hit) {}

    /** The body under the cursor, or none. */
    @Nullable
    public UUID pick(double mouseX, double mouseY) {
        PickHit hit = hitAt(mouseX, mouseY, null);
        return hit == null ? null : hit.body().id();
    }

    /** The nearest hit on any shown body, or none. See {@link PickHit}. */
    @Nullable
    public PickHit hitAt(double mouseX, double mouseY, @Nullable Predicate<SceneBody> eligible) {
        return hitAt(mouseX, mouseY, eligible, null);
    }

    /** As above, but only blocks matching {@code accept} count. */
    @Nullable
    public PickHit hitAt(double mouseX, double mouseY, @Nullable Predicate<SceneBody> eligible,
                         @Nullable SceneBody.BlockFilter accept) {
        if (scene == null || !contains(mouseX, mouseY)) return null;
        updateMatrices();
        Matrix4d inverse = new Matrix4d(new Matrix4f(projection).mul(viewMatrix)).invert();
        double ndcX = (mouseX - x) / width * 2.0 - 1.0;
        double ndcY = 1.0 - (mouseY - y) / height * 2.0;
        Vector3d sceneNear = inverse.transformProject(new Vector3d(ndcX, ndcY, -1.0));
        Vector3d sceneFar = inverse.transformProject(new Vector3d(ndcX, ndcY, 1.0));
        Vector3d sceneDir = new Vector3d(sceneFar).sub(sceneNear);

        PickHit best = null;
        for (SceneBody body : scene.bodies()) {
            if (!isShown(body) || eligible != null && !eligible.test(body)) continue;
            // Into the body's local frame, where its blocks are axis-aligned.
            Matrix4d toLocal = body.localToScene().invert();
            Vector3d origin = toLocal.transformPosition(new Vector3d(sceneNear));
            Vector3d direction = toLocal.transformDirection(new Vector3d(sceneDir));
            SceneBody.Hit hit = body.rayHit(origin, direction, accept);
            // A strict less-than means that on equal t the body earlier in the scene wins.
            if (hit != null && (best == null || hit.t() < best.hit().t())) best = new PickHit(body, hit);
        }
        return best;
    }

    // --------------------------------------------------------------------------- Drawing

    /** Draw the view at its rectangle. */
    public void render(GuiGraphics graphics, @Nullable Component empty) {
        graphics.fill(x, y, x + width, y + height, -15526374);
        Minecraft minecraft = Minecraft.getInstance();
        if (scene == null || scene.isEmpty()) {
            if (empty != null) Theme.centered(graphics, minecraft.font, empty, x + width / 2, y + height / 2 - 4, -10261900);
            return;
        }
        updateMatrices();
        // Draw the GUI's queued geometry before the viewport changes for the meshes.
        graphics.flush();
        if (problem == null) {
            bakeMissing();
            drawMeshes(minecraft);
        }
        drawBoxes();

        // Every body is hidden: say so where the scene was.
        if (scene.bodies().stream().noneMatch(this::isShown)) {
            Theme.centered(graphics, minecraft.font, Component.translatable("gui.sable_drydock.manager.all_hidden"),
                    x + width / 2, y + height / 2 - 4, -10261900);
        }
        Component note = problem != null ? problem : scene.note();
        if (note != null) {
            Theme.clipped(graphics, minecraft.font, note, x + 6, y + height - 12, width - 12, -1520754);
        }
    }

    private void drawMeshes(Minecraft minecraft) {
        Window window = minecraft.getWindow();
        double guiScale = UiScale.windowPixels();
        int sx = (int) (x * guiScale);
        // GL's origin is bottom-left and the GUI's is top-left, so y is flipped. For example, a
        // window 1080 high, scale 2 and y + height of 300 give sy = 1080 - 600 = 480.
        int sy = window.getHeight() - (int) ((y + height) * guiScale);
        int sw = (int) (width * guiScale);
        int sh = (int) (height * guiScale);

        RenderSystem.viewport(sx, sy, sw, sh);
        RenderSystem.enableScissor(sx, sy, sw, sh);
        // Clearing depth first keeps earlier GUI depth from hiding the meshes.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();

        Lighting.setupLevel();
        minecraft.gameRenderer.lightTexture().turnOnLightLayer();
        // Block models sample the overlay texture, so it has to be set up as well.
        minecraft.gameRenderer.overlayTexture().setupOverlayColor();
        try {
            // Two passes: layers not sorted on upload first, then the sorted (translucent) ones.
            for (boolean translucent : new boolean[] { false, true }) for (SceneBody body : scene.bodies()) {
                if (!isShown(body)) continue;
                // Body to scene first, then scene to view.
                Matrix4f model = new Matrix4f(viewMatrix).mul(body.matrix());
                for (Map.Entry<RenderType, VertexBuffer> entry : body.meshes.entrySet()) {
                    if (entry.getKey().sortOnUpload() != translucent) continue;
                    RenderType layer = entry.getKey();
                    layer.setupRenderState();
                    // With no shader the draw is skipped, but the render state is still cleared.
                    ShaderInstance shader = RenderSystem.getShader();
                    if (shader != null) {
                        entry.getValue().bind();
                        entry.getValue().drawWithShader(model, projection, shader);
                        VertexBuffer.unbind();
                    }
                    layer.clearRenderState();
                }
            }
        } finally {
            minecraft.gameRenderer.overlayTexture().teardownOverlayColor();
            minecraft.gameRenderer.lightTexture().turnOffLightLayer();
            Lighting.setupFor3DItems();
            // Clearing again keeps the meshes' depth from hiding GUI drawn after them.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.disableScissor();
            RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
        }
    }

    /** Mesh every body that has not been meshed yet. */
    private void bakeMissing() {
        if (scene == null) return;
        for (SceneBody body : scene.bodies()) {
            // The flag is set before baking, so a body whose bake fails is not tried again on
            // every frame.
            if (body.baked) continue;
            body.baked = true;
            PreviewCompat.withFlywheelOff(() -> bake(body));
        }
    }

    private static void bake(SceneBody body) {
        Minecraft minecraft = Minecraft.getInstance();
        Map<RenderType, ByteBufferBuilder> memory = new HashMap<>();
        Map<RenderType, BufferBuilder> builders = new HashMap<>();
        // A builder is made the first time a layer is asked for, so only the layers this body
        // uses get one.
        MultiBufferSource buffers = type -> builders.computeIfAbsent(type, render -> {
            // At least 4096 bytes even when the layer asks for less.
            ByteBufferBuilder buffer = new ByteBufferBuilder(Math.max(4096, render.bufferSize()));
            memory.put(render, buffer);
            return new BufferBuilder(buffer, render.mode(), render.format());
        });

        SceneBlocks blocks = new SceneBlocks(body);
        PoseStack poseStack = new PoseStack();
        RandomSource random = RandomSource.create();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        try {
            for (Long2ObjectMap.Entry<BlockState> entry : body.blocks.long2ObjectEntrySet()) {
                BlockState state = entry.getValue();
                position.set(entry.getLongKey());
                // position is reused for every entry, so callees get a copy that will not change
                // under them.
                BlockPos pos = position.immutable();
                // Only where the body kept a block entity tag.
                BlockEntity blockEntity = body.blockEntityTags.containsKey(entry.getLongKey())
                        ? blocks.getBlockEntity(pos) : null;

                poseStack.pushPose();
                poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
                if (state.getRenderShape() == RenderShape.MODEL) {
                    try {
                        bakeBlock(minecraft, blocks, state, pos, blockEntity, poseStack, buffers, neighbour, random);
                    } catch (RuntimeException exception) {
                        // One block that cannot draw costs that block, not the model.
                        SableDrydock.LOGGER.warn("[sable_drydock] Preview could not draw {}", state, exception);
                    }
                }
                if (blockEntity != null) renderBlockEntity(minecraft, blockEntity, poseStack, buffers);
                poseStack.popPose();
            }

            // One buffer per layer for the whole body, not one per block per layer.
            for (Map.Entry<RenderType, BufferBuilder> entry : builders.entrySet()) {
                MeshData mesh = entry.getValue().build();
                // A builder that received no vertices gives no mesh, and that layer is left out.
                if (mesh == null) continue;
                VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vertexBuffer.bind();
                vertexBuffer.upload(mesh);
                VertexBuffer.unbind();
                body.meshes.put(entry.getKey(), vertexBuffer);
            }
        } finally {
            // The memory the builders wrote into is released separately.
            for (ByteBufferBuilder memoryBuffer : memory.values()) memoryBuffer.close();
        }
    }

    private static void bakeBlock(Minecraft minecraft, SceneBlocks blocks, BlockState state, BlockPos pos,
                                  @Nullable BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource buffers,
                                  BlockPos.MutableBlockPos neighbour, RandomSource random) {
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);

        // Model data from the block entity, then from the model itself, so models that depend
        // on it draw as they do in the world.
        ModelData modelData = ModelData.EMPTY;
        if (blockEntity != null) {
            try {
                modelData = blockEntity.getModelData();
            } catch (RuntimeException ignored) {
                // Keep the empty model data and draw the base model.
            }
        }
        try {
            modelData = model.getModelData(blocks, pos, state, PreviewCompat.markVirtual(modelData));
        } catch (RuntimeException exception) {
            SableDrydock.LOGGER.debug("[sable_drydock] Model data failed for {}", state, exception);
        }

        long seed = state.getSeed(pos);
        // The same seed before every getRenderTypes and getQuads call keeps a model's random
        // variant identical across layers and faces. Each call consumes the shared random.
        random.setSeed(seed);
        // Keeps the model's order and drops layers that the material repeats.
        Set<RenderType> layers = new LinkedHashSet<>();
        for (RenderType layer : model.getRenderTypes(state, random, modelData)) layers.add(layer);
        BlockState material = PreviewCompat.copycatMaterial(modelData);
        if (material != null) {
            random.setSeed(seed);
            for (RenderType layer : minecraft.getBlockRenderer().getBlockModel(material)
                    .getRenderTypes(material, random, ModelData.EMPTY)) layers.add(layer);
        }

        for (RenderType layer : layers) {
            VertexConsumer consumer =
                    buffers.getBuffer(RenderTypeHelper.getEntityRenderType(layer, true));
            for (Direction face : FACES_AND_GENERAL) {
                // Skip faces hidden by the neighbouring block.
                if (face != null && !Block.shouldRenderFace(state, blocks, pos, face, neighbour.setWithOffset(pos, face))) continue;
                random.setSeed(seed);
                for (BakedQuad quad : model.getQuads(state, face, random, modelData, layer)) {
                    float tintR = 1.0f;
                    float tintG = 1.0f;
                    float tintB = 1.0f;
                    if (quad.isTinted()) {
                        int tint = minecraft.getBlockColors().getColor(state, blocks, pos, quad.getTintIndex());
                        // Unpacks RGB and ignores the top byte. For example, 0x80FF00 gives 0.502,
                        // 1.0 and 0.0.
                        tintR = (tint >> 16 & 0xFF) / 255.0f;
                        tintG = (tint >> 8 & 0xFF) / 255.0f;
                        tintB = (tint & 0xFF) / 255.0f;
                    }
                    consumer.putBulkData(poseStack.last(), quad, tintR, tintG, tintB, 1.0f,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
            }
        }
    }

    private static void renderBlockEntity(Minecraft minecraft, BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource buffers) {
        try {
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            if (renderer != null) {
                renderer.render(blockEntity, 1.0f, poseStack, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        } catch (RuntimeException exception) {
            // Losing one block entity is better than losing the whole scene.
            SableDrydock.LOGGER.warn("[sable_drydock] Preview could not draw block entity {}", blockEntity.getType(), exception);
        }
    }

    // ---------------------------------------------------------------------- Selection outlines

    /** The twelve edges of a box, as corner indices. */
    private static final int[][] EDGES = {{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};

    private void drawBoxes() {
        if (scene == null) return;
        Shapes shapes = Shapes.begin();
        // With a single body, highlight and selection are never coloured. Weld hover still is.
        boolean pick = scene.bodies().size() > 1;

        // Marked bodies last, so their outlines are never buried under another's.
        for (boolean last : new boolean[] { false, true }) for (SceneBody body : scene.bodies()) {
            if (!isShown(body)) continue;
            boolean hot = pick && body.id().equals(highlighted);
            boolean picked = pick && selected.contains(body.id());
            boolean hovered = hoveredWeld != null && hoveredWeld.touches(body.id());
            boolean offset = keptApart.contains(body.id());
            boolean marked = hot || picked || hovered;
            // Unmarked outlines obey showBoxes; marked ones are always drawn.
            if (marked != last || !marked && !showBoxes) continue;
            // Priority runs from weld hover to highlight, then selection, then kept apart, then
            // plain.
            int color = hovered ? -1520754
                    : hot ? -7416634
                    : picked ? -5849621
                    : offset ? Theme.fade(-3430164, 0.4f)
                    : pick ? 654311423 : 1090519039;
            float lineWidth = marked ? 1.0f : 0.5f;
            // Project each corner once instead of each endpoint for every edge.
            Vector3f[] c = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                c[i] = project(body.toScene(
                        (i & 1) == 0 ? 0 : body.sizeX(),
                        (i & 2) == 0 ? 0 : body.sizeY(),
                        (i & 4) == 0 ? 0 : body.sizeZ()));
            }
            for (int[] e : EDGES) {
                // An edge with either end behind the camera is dropped whole, not clipped.
                if (c[e[0]].x <= BEHIND || c[e[1]].x <= BEHIND) continue;
                if (offset && !marked) SceneMarks.dashed(shapes, c[e[0]], c[e[1]], lineWidth, color);
                else shapes.line(c[e[0]].x, c[e[0]].y, c[e[1]].x, c[e[1]].y, lineWidth, color);
            }
            // A marked body that is kept apart also gets a thin dashed outline.
            if (offset && marked && showBoxes) for (int[] e : EDGES) {
                if (!(c[e[0]].x > BEHIND && c[e[1]].x > BEHIND)) continue;
                SceneMarks.dashed(shapes, c[e[0]], c[e[1]], 0.5f, -3430164);
            }
        }

        SceneMarks.addWelds(this, shapes);
        // Clip the marks to this viewport.
        scissor();
        // Drawn inside the scissor, which is released straight after.
        shapes.end();
        RenderSystem.disableScissor();
    }

    /** Whether this body is highlighted or selected. */
    boolean isPicked(UUID id) {
        // Unlike drawBoxes, this ignores how many bodies the scene has.
        return id.equals(highlighted) || selected.contains(id);
    }

    /** Clip to this viewport, for anything drawing on top of it. Released by the caller. */
    public void scissor() {
        Minecraft minecraft = Minecraft.getInstance();
        double guiScale = UiScale.windowPixels();
        RenderSystem.enableScissor((int) (x * guiScale),
                minecraft.getWindow().getHeight() - (int) ((y + height) * guiScale),
                (int) (width * guiScale), (int) (height * guiScale));
    }

    /** Whether a projected point is on this side of the camera at all. See {@link #project}. */
    public static boolean inFront(Vector3f projected) {
        // Only x is tested, matching how project marks points behind the camera.
        return projected.x > BEHIND;
    }
}
