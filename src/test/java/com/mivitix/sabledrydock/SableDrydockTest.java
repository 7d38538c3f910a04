/*
 * Builds the mod on a fresh event bus the way NeoForge would and checks two of its registrations
 * against independent sources. The payload ids it posts to RegisterPayloadHandlersEvent must equal
 * the ids found by scanning the compiled classes for payload records. The drydock command it adds
 * on NeoForge.EVENT_BUS must carry exactly the expected subcommands. Because the scan is the
 * reference, a payload record that the mod never registers fails the test, and so does a
 * registration with no record behind it.
 */
package com.mivitix.sabledrydock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Test;

/** The mod constructed as NeoForge constructs it registers all of its traffic and commands. */
class SableDrydockTest {

    @Test
    void registersEveryPayloadAndTheCommandTree() throws Exception {
        // A bare bus built here holds only the listeners the constructor subscribes, so the events
        // posted on it below reach nothing but the mod.
        final IEventBus modBus = BusBuilder.builder().build();
        new SableDrydock(modBus, new ModContainer(SableDrydock.MOD_ID, "Sable Drydock", "1.0.0", modBus));

        final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        // Posting the event runs the mod's payload listener, which records its payloads on the
        // event for getRegistrations to return.
        modBus.post(payloads);
        // Set equality ignores order; the TreeSet only sorts the ids, so a mismatch prints both
        // sets in the same order.
        final Set<String> registered = payloads.getRegistrations().stream()
                .map(registration -> registration.type().id().toString())
                .collect(Collectors.toCollection(TreeSet::new));
        assertEquals(payloadIds(), registered);

        final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Commands are registered on the game bus rather than the mod bus, and the fresh
        // dispatcher holds only what the mod adds.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // getChild gives null when no literal named drydock was added, which the next assertion
        // reports.
        final CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("drydock");
        assertNotNull(root);
        final Set<String> subcommands = root.getChildren().stream()
                .map(CommandNode::getName).collect(Collectors.toSet());
        // Exact set equality: an added, renamed or dropped subcommand all fail here.
        assertEquals(Set.of("set", "axes", "reset", "get", "list", "group", "delete", "delete_group",
                "freeze", "unfreeze", "guard", "unguard", "tp", "plot", "bring", "disassemble",
                "disassemble_anyway", "rename"), subcommands);
    }

    /** The ids of every payload type the mod's classes declare. */
    private static Set<String> payloadIds() throws IOException, URISyntaxException {
        // The location the mod's classes were loaded from, walked below as a directory tree.
        final Path classes = Path.of(SableDrydock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Set<String> ids = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Relative path to binary name, e.g. com/mivitix/sabledrydock/SableDrydock.class
                // becomes com.mivitix.sabledrydock.SableDrydock; a nested class keeps its dollar
                // sign, which Class.forName accepts.
                final String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                try {
                    // Passing false loads the class without running its static initializers; only
                    // reading TYPE below initializes a payload class.
                    final Class<?> type = Class.forName(name, false, SableDrydock.class.getClassLoader());
                    // Only records implementing CustomPacketPayload count, and each must expose a
                    // public static TYPE; getField throws for one that does not, and the catch
                    // leaves it out of the set.
                    if (CustomPacketPayload.class.isAssignableFrom(type) && type.isRecord()) {
                        ids.add(((CustomPacketPayload.Type<?>) type.getField("TYPE").get(null)).id().toString());
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    // Classes of optional mods and mixins do not load outside their host.
                }
            }
        }
        return ids;
    }
}
