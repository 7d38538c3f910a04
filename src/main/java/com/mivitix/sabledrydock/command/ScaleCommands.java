/*
 * Builds the /drydock Brigadier command tree and runs its handlers. Most subcommands go through
 * withSubLevel, which gives each node two forms. The bare form acts on the vessel the source's
 * entity is viewing, through viewedOrThrow. The form with a trailing argument resolves a UUID or a
 * unique name through resolve. Either way, the resolved ServerSubLevel goes to a SubLevelAction,
 * which delegates to ScaleService or SubLevelManager and turns the outcome into chat feedback and
 * a Brigadier result. The list output, the suggestions and the group output share
 * sortedByDistance, distance and listLine, so each shows the same vessel line.
 */
package com.mivitix.sabledrydock.command;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.manage.SubLevelGroups;
import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.ScaleService;
import com.mivitix.sabledrydock.scale.SubLevelScale;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * {@code /drydock}. The plain subcommands act on the vessel you're looking at; the optional trailing
 * {@code <sub_level>} argument names another one by id or name, with tab-completion over vessels
 * nearest first, showing each one's scale and distance.
 *
 * <p>Gated on the permission level from {@link ScaleConfig#permissionLevel()}.
 */
public final class ScaleCommands {

    /**
     * Used both as the root literal and inside the command that listLine's click event suggests,
     * so renaming it keeps the two in step.
     */
    public static final String NAME = "drydock";

    private static final String ARG_SCALE = "scale";
    private static final String ARG_X = "x";
    private static final String ARG_Y = "y";
    private static final String ARG_Z = "z";
    /**
     * Read with StringArgumentType.word(), which stops at a space and only takes characters from
     * the set 0-9, A-Z, a-z, _, -, . and +. A UUID fits, but a name with spaces or other
     * characters cannot be typed here.
     */
    private static final String ARG_SUB_LEVEL = "sub_level";
    /**
     * Greedy, so it takes the rest of the input, spaces included.
     */
    private static final String ARG_NAME = "name";

    /**
     * Thrown by viewedOrThrow, so every bare subcommand fails with this message when nothing is
     * viewed.
     */
    private static final SimpleCommandExceptionType NOT_LOOKING = new SimpleCommandExceptionType(
            Component.translatable("message.sable_drydock.not_looking"));
    /**
     * Gets the raw typed value, so the message echoes exactly what the user entered.
     */
    private static final DynamicCommandExceptionType NOT_FOUND = new DynamicCommandExceptionType(
            arg -> Component.translatable("message.sable_drydock.not_found", arg));
    /**
     * Raised when two or more live vessels share the typed name, ignoring case; the UUID form
     * still reaches them.
     */
    private static final DynamicCommandExceptionType AMBIGUOUS = new DynamicCommandExceptionType(
            name -> Component.translatable("message.sable_drydock.ambiguous", name));

    /**
     * Only static members, so it is never instantiated.
     */
    private ScaleCommands() {
    }

    /**
     * The requires predicate calls ScaleConfig.permissionLevel() each time it is evaluated, rather
     * than fixing the level once at registration.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal(NAME)
                .requires(source -> source.hasPermission(ScaleConfig.permissionLevel()))

                // /drydock set <scale> [sub_level]   — uniform
                .then(Commands.literal("set")
                        .then(withSubLevel(Commands.argument(ARG_SCALE, DoubleArgumentType.doubleArg()), (context, sl) -> {
                            // Any double is accepted here, including zero or negative values. Only
                            // a non-null result from ScaleService.setScale makes set report a
                            // failure.
                            double uniform = DoubleArgumentType.getDouble(context, ARG_SCALE);
                            return set(context, sl, new Vector3d(uniform, uniform, uniform));
                        })))

                // /drydock axes <x> <y> <z> [sub_level]
                .then(Commands.literal("axes")
                        .then(Commands.argument(ARG_X, DoubleArgumentType.doubleArg())
                                .then(Commands.argument(ARG_Y, DoubleArgumentType.doubleArg())
                                        .then(withSubLevel(Commands.argument(ARG_Z, DoubleArgumentType.doubleArg()), (context, sl) ->
                                                set(context, sl, new Vector3d(DoubleArgumentType.getDouble(context, ARG_X),
                                                        DoubleArgumentType.getDouble(context, ARG_Y),
                                                        DoubleArgumentType.getDouble(context, ARG_Z))))))))

                // /drydock reset [sub_level]
                .then(withSubLevel(Commands.literal("reset"), (context, sl) ->
                        set(context, sl, new Vector3d(1, 1, 1))))

                // /drydock get [sub_level]
                .then(withSubLevel(Commands.literal("get"), ScaleCommands::get))

                // /drydock list  — vessels nearest first, a click away from editing
                .then(Commands.literal("list").executes(ScaleCommands::list))

                // /drydock group [sub_level]  — the members of this vessel's group
                .then(withSubLevel(Commands.literal("group"), ScaleCommands::group))

                // /drydock delete [sub_level]
                .then(withSubLevel(Commands.literal("delete"), (context, sl) -> report(context,
                        SubLevelManager.delete(sl, context.getSource().getTextName()))))

                // /drydock delete_group [sub_level]  — the vessel's whole group
                .then(withSubLevel(Commands.literal("delete_group"), (context, sl) -> report(context,
                        SubLevelManager.deleteGroup(sl, context.getSource().getTextName()))))

                // /drydock freeze|unfreeze|guard|unguard [sub_level]
                .then(withSubLevel(Commands.literal("freeze"), (context, sl) -> report(context,
                        SubLevelManager.setFrozen(sl, true))))
                .then(withSubLevel(Commands.literal("unfreeze"), (context, sl) -> report(context,
                        SubLevelManager.setFrozen(sl, false))))
                .then(withSubLevel(Commands.literal("guard"), (context, sl) -> report(context,
                        SubLevelManager.setGuarded(sl, true))))
                .then(withSubLevel(Commands.literal("unguard"), (context, sl) -> report(context,
                        SubLevelManager.setGuarded(sl, false))))

                // /drydock tp [sub_level]      — teleport to the vessel
                // /drydock plot [sub_level]    — teleport to the vessel's plot
                // /drydock bring [sub_level]   — bring the vessel's group to you
                .then(withSubLevel(Commands.literal("tp"), (context, sl) -> report(context,
                        SubLevelManager.teleportTo(context.getSource().getPlayerOrException(), sl))))
                .then(withSubLevel(Commands.literal("plot"), (context, sl) -> report(context,
                        SubLevelManager.teleportToPlot(context.getSource().getPlayerOrException(), sl))))
                .then(withSubLevel(Commands.literal("bring"), (context, sl) -> report(context,
                        SubLevelManager.bringGroup(context.getSource().getPlayerOrException(), sl))))
                // /drydock disassemble|disassemble_anyway [sub_level]
                .then(withSubLevel(Commands.literal("disassemble"), (context, sl) -> report(context,
                        SubLevelManager.disassemble(context.getSource().getPlayerOrException(), sl, false))))
                .then(withSubLevel(Commands.literal("disassemble_anyway"), (context, sl) -> report(context,
                        SubLevelManager.disassemble(context.getSource().getPlayerOrException(), sl, true))))

                // /drydock rename [name]  — without a name, an empty one is passed; acts only on
                // the viewed vessel, there is no sub_level form
                .then(Commands.literal("rename")
                        .executes(context -> report(context, SubLevelManager.rename(viewedOrThrow(context.getSource()), "")))
                        .then(Commands.argument(ARG_NAME, StringArgumentType.greedyString())
                                .executes(context -> report(context, SubLevelManager.rename(viewedOrThrow(context.getSource()),
                                        StringArgumentType.getString(context, ARG_NAME))))))
        );
    }

    // -- wiring ---------------------------------------------------------------

    /**
     * Attaches an optional trailing {@code <sub_level>} argument to any command node: the bare node
     * acts on the vessel you're looking at, the argument form acts on whichever you name.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T withSubLevel(T builder, SubLevelAction action) {
        // The two executes share one action and differ only in how the vessel is found.
        // Suggestions always complete to an id, but resolve also accepts a name. The generic
        // self-type returns the caller's own builder type, so register can keep chaining .then on
        // it.
        return builder
                .executes(context -> action.run(context, viewedOrThrow(context.getSource())))
                .then(Commands.argument(ARG_SUB_LEVEL, StringArgumentType.word())
                        .suggests(ScaleCommands::suggestSubLevels)
                        .executes(context -> action.run(context,
                                resolve(context.getSource(), StringArgumentType.getString(context, ARG_SUB_LEVEL)))));
    }

    // -- actions --------------------------------------------------------------

    private static int set(CommandContext<CommandSourceStack> context, ServerSubLevel subLevel,
            Vector3dc scale) {
        // The Brigadier result is 1 on success and 0 when ScaleService.setScale returns a failure
        // component.
        CommandSourceStack source = context.getSource();

        Component failure = ScaleService.setScale(subLevel, scale, source.getTextName());
        if (failure != null) {
            source.sendFailure(failure);
            return 0;
        }
        // Passing true to sendSuccess also broadcasts the change to admins. The message is built
        // lazily through the supplier.
        source.sendSuccess(() -> Component.translatable("message.sable_drydock.set",
                SubLevelScale.describe(subLevel), SubLevelScale.format(scale)), true);
        return 1;
    }

    /**
     * Maps a SubLevelManager.Result to a Brigadier result of 1 or 0. Only successes are broadcast
     * to admins; a failure goes to the source alone.
     */
    private static int report(CommandContext<CommandSourceStack> context, SubLevelManager.Result result) {
        if (result.success()) {
            context.getSource().sendSuccess(result::message, true);
            return 1;
        }
        context.getSource().sendFailure(result.message());
        return 0;
    }

    private static int group(CommandContext<CommandSourceStack> context, ServerSubLevel subLevel) {
        CommandSourceStack source = context.getSource();
        // Holds ids rather than vessels, so a member that cannot be looked up in this level is
        // still listed, as a dark-gray raw id.
        Set<UUID> group = SubLevelGroups.groupOf(subLevel);

        source.sendSuccess(() -> Component.translatable("message.sable_drydock.group_header",
                SubLevelScale.describe(subLevel), group.size()), false);

        for (UUID id : group) {
            ServerSubLevel member = SubLevelManager.byId(source.getLevel(), id);
            // Reference equality marks the queried vessel itself with the arrow prefix used by
            // listLine.
            Component line = member == null
                    ? Component.literal("• " + id).withStyle(ChatFormatting.DARK_GRAY)
                    : listLine(source, member, member == subLevel);
            source.sendSuccess(() -> line, false);
        }
        // Counts every id in the group, including members that could not be looked up.
        return group.size();
    }

    private static int get(CommandContext<CommandSourceStack> context, ServerSubLevel subLevel) {
        // When the current axes match the target, only the target is shown; otherwise both are
        // shown.
        Vector3d target = SubLevelScale.targetAxes(subLevel);
        Vector3d current = SubLevelScale.currentAxes(subLevel);

        // While the current axes differ from the target, both are shown.
        Component message = Aspects.same(current, target)
                ? Component.translatable("message.sable_drydock.get",
                        SubLevelScale.describe(subLevel), SubLevelScale.format(target))
                : Component.translatable("message.sable_drydock.get_animating",
                        SubLevelScale.describe(subLevel),
                        SubLevelScale.format(current), SubLevelScale.format(target));
        // Not broadcast, because a query changes nothing.
        context.getSource().sendSuccess(() -> message, false);

        // The result is the overall target scale in thousandths.
        return (int) Math.round(Aspects.overall(target) * 1000.0);
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Holds only vessels that are not removed, sorted nearest first.
        List<ServerSubLevel> subLevels = sortedByDistance(source);
        if (subLevels.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.sable_drydock.list_empty"), false);
            // A result of 0 here means an empty list, not a failed command.
            return 0;
        }

        // May be null when no vessel is viewed; then no line matches and none gets the arrow.
        ServerSubLevel viewed = ScaleService.viewed(source.getEntity());
        source.sendSuccess(() -> Component.translatable("message.sable_drydock.list_header", subLevels.size()), false);
        for (ServerSubLevel subLevel : subLevels) {
            Component line = listLine(source, subLevel, subLevel == viewed);
            source.sendSuccess(() -> line, false);
        }
        return subLevels.size();
    }

    private static Component listLine(CommandSourceStack source, ServerSubLevel subLevel, boolean viewed) {
        String id = subLevel.getUniqueId().toString();
        // Uses the target axes, not the current ones, so a vessel that is still animating shows
        // where it is heading.
        Vector3d scale = SubLevelScale.targetAxes(subLevel);

        // The scale is gold when it differs from unit scale and gray when it is unit, so resized
        // vessels stand out.
        MutableComponent line = Component.literal((viewed ? "▶ " : "• "))
                .append(Component.literal(SubLevelScale.describe(subLevel)).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("  " + SubLevelScale.format(scale))
                        .withStyle(SubLevelScale.isUnit(scale) ? ChatFormatting.GRAY : ChatFormatting.GOLD))
                .append(Component.literal(String.format(Locale.ROOT, "  %.0fm", distance(source, subLevel)))
                        .withStyle(ChatFormatting.DARK_GRAY));

        // Clicking fills the command bar with an axes command for this vessel at its current
        // target scale, without running it.
        Component hover = Component.literal(id).append("\n")
                .append(Component.translatable("message.sable_drydock.list_click"));
        // SUGGEST_COMMAND only fills the chat box. The vessel's UUID is appended rather than its
        // name, so the suggested command still resolves when names collide or contain spaces that
        // the word argument cannot take.
        return line.withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/" + NAME + " axes " + SubLevelScale.format(scale.x) + " " + SubLevelScale.format(scale.y)
                                + " " + SubLevelScale.format(scale.z) + " " + id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
    }

    // -- resolution -----------------------------------------------------------

    /**
     * Completions list the vessels whose id or name starts with what was typed, nearest first, each
     * with its target scale and distance. The viewed vessel's tooltip is marked as such.
     */
    private static CompletableFuture<Suggestions> suggestSubLevels(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        CommandSourceStack source = context.getSource();
        // Used only to prefix the viewed vessel's tooltip; null when nothing is viewed.
        ServerSubLevel viewed = ScaleService.viewed(source.getEntity());

        // The typed prefix is matched against the id or, ignoring case, the name; the completion
        // itself is always the id.
        String typed = builder.getRemainingLowerCase();

        // The nearest-first order matches the list output.
        for (ServerSubLevel subLevel : sortedByDistance(source)) {
            // UUID.toString yields lowercase hex, so comparing it with the lowercased prefix
            // matches ids regardless of the case typed.
            String id = subLevel.getUniqueId().toString();
            String name = subLevel.getName();

            // A vessel with a null name can still match by id.
            boolean matchesName = name != null && name.toLowerCase(Locale.ROOT).startsWith(typed);
            if (!id.startsWith(typed) && !matchesName) {
                continue;
            }

            MutableComponent tooltip = Component.literal(SubLevelScale.describe(subLevel)
                    + "  " + SubLevelScale.format(SubLevelScale.targetAxes(subLevel))
                    + String.format(Locale.ROOT, "  %.0fm", distance(source, subLevel)));
            // Reference equality with the viewed vessel decides the "looking at" prefix.
            if (subLevel == viewed) {
                tooltip = Component.translatable("message.sable_drydock.looking_at").append("  ").append(tooltip);
            }
            // The suggestion text is the id even when the name matched, so accepting it always
            // inserts something resolve can look up directly.
            builder.suggest(id, tooltip);
        }
        // Every suggestion is added synchronously, so the future is built from the finished
        // builder.
        return builder.buildFuture();
    }

    /**
     * Used by every bare subcommand and by rename. When ScaleService.viewed returns null, the
     * CommandSyntaxException ends the command before any action runs.
     */
    private static ServerSubLevel viewedOrThrow(CommandSourceStack source) throws CommandSyntaxException {
        ServerSubLevel subLevel = ScaleService.viewed(source.getEntity());
        if (subLevel == null) {
            throw NOT_LOOKING.create();
        }
        return subLevel;
    }

    /**
     * Accepts a UUID or a name, ignoring case, that exactly one vessel in the source's level has.
     */
    private static ServerSubLevel resolve(CommandSourceStack source, String value) throws CommandSyntaxException {
        // The UUID form is tried first. A value that parses as a UUID never falls through to the
        // name search, even if no vessel has that id.
        UUID id = parseUuid(value);
        if (id != null) {
            ServerSubLevel subLevel = ScaleService.byId(source.getLevel(), id);
            if (subLevel == null) {
                // Reports the typed text rather than the parsed UUID.
                throw NOT_FOUND.create(value);
            }
            return subLevel;
        }

        List<ServerSubLevel> named = new ArrayList<>();
        // Scans every vessel in the source's level and skips removed ones, the same filter
        // sortedByDistance uses.
        for (ServerSubLevel subLevel : ScaleService.all(source.getLevel())) {
            // String.equalsIgnoreCase returns false for a null name, so unnamed vessels never
            // match.
            if (!subLevel.isRemoved() && value.equalsIgnoreCase(subLevel.getName())) {
                named.add(subLevel);
            }
        }
        if (named.isEmpty()) {
            throw NOT_FOUND.create(value);
        }
        // A duplicate name fails rather than picking one; the caller must switch to the id.
        if (named.size() > 1) {
            throw AMBIGUOUS.create(value);
        }
        return named.getFirst();
    }

    /**
     * Returns null instead of throwing, so resolve can fall back to the name lookup.
     */
    private static @Nullable UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds a fresh list on each call, so callers can keep or sort it freely.
     */
    private static List<ServerSubLevel> sortedByDistance(CommandSourceStack source) {
        List<ServerSubLevel> subLevels = new ArrayList<>();
        for (ServerSubLevel subLevel : ScaleService.all(source.getLevel())) {
            if (!subLevel.isRemoved()) {
                subLevels.add(subLevel);
            }
        }
        // List.sort is stable, so vessels at equal distance keep their order from
        // ScaleService.all. The comparator recomputes distance on each comparison.
        subLevels.sort(Comparator.comparingDouble(subLevel -> distance(source, subLevel)));
        return subLevels;
    }

    /**
     * Measured from the source's position, which may be a player, a command block or the console's
     * default position, to the vessel's logical pose. For example, from (0, 64, 0) to (3, 68, 0)
     * the squared distance is 25, giving 5.
     */
    private static double distance(CommandSourceStack source, ServerSubLevel subLevel) {
        Vec3 from = source.getPosition();
        Vector3dc at = subLevel.logicalPose().position();
        return Math.sqrt(from.distanceToSqr(at.x(), at.y(), at.z()));
    }

    /**
     * Unlike Brigadier's Command, this takes the already resolved vessel. It may throw
     * CommandSyntaxException, so a failure from getPlayerOrException, for example when the console
     * runs tp, surfaces as a normal command error.
     */
    @FunctionalInterface
    private interface SubLevelAction {
        int run(CommandContext<CommandSourceStack> context, ServerSubLevel subLevel) throws CommandSyntaxException;
    }
}
