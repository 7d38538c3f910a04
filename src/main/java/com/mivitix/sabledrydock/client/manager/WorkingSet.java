package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.network.ManagerBulkPayload;
import com.mivitix.sabledrydock.network.WorkingSetPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The furniture the page has in view, keeping the server in step with it.
 */
final class WorkingSet {

	/** What was last put on the wire: the working set is sent only when it really changed. */
	private static List<ManagerBulkPayload.Target> sent = List.of();

	private WorkingSet() {
	}

	/** Holds <ids> in <level> for the server, dropping whatever was held before. */
	static void update(ResourceLocation level, Collection<UUID> ids) {
		// Duplicate ids collapse, keeping first-seen order, so equal sets built the same way
		// compare equal.
		Set<UUID> distinct = new LinkedHashSet<>(ids);
		List<ManagerBulkPayload.Target> targets = new ArrayList<>(distinct.size());
		for (UUID id : distinct)
			targets.add(new ManagerBulkPayload.Target(level, id));
		send(targets);
	}

	/** Holds nothing. */
	static void clear() {
		// Once an empty set has been sent, further clears send nothing.
		send(List.of());
	}

	/** Forgets what was sent, so the next non-empty working set is sent again. */
	static void forget() {
		sent = List.of();
	}

	private static void send(List<ManagerBulkPayload.Target> targets) {
		// Comparison is order-sensitive, so the same ids in a new order are sent again.
		if (!targets.equals(sent)) {
			// An unmodifiable copy is kept, so it matches exactly what was sent.
			sent = List.copyOf(targets);
			PacketDistributor.sendToServer(new WorkingSetPayload(sent));
		}
	}
}
