/*
 * Exercises GhostRegistry's static maps, which link ghost ids to corpse data, pending corpse loads
 * and stashed revivals, through bind, unbind, pending bindings and a one-time stash. The registry
 * is static, so its state lasts across calls and across tests. Random ids keep one test from
 * seeing another's entries.
 */
package net.garlelin.rpgmythos_htr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.entity.Entity;

class GhostRegistryTest {
    /**
     * Builds a proxy Entity whose uniqueId() returns the given id; every other call on it returns
     * null.
     */
    private static Entity corpse(UUID id) {
        return (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[] {Entity.class},
                (p, m, a) -> m.getName().equals("uniqueId") ? id : null);
    }

    @Test
    void bindAndUnbindKeepBothDirectionsInStepAndAStashIsHandedOutOnce() {
        UUID ghost = UUID.randomUUID(), body = UUID.randomUUID(), waiting = UUID.randomUUID();
        GhostRegistry.bind(ghost, new GhostRegistry.CorpseData(corpse(body), null, null, null));
        assertTrue(GhostRegistry.isGhost(ghost));
        assertEquals(ghost, GhostRegistry.ownerOfCorpse(body));
        GhostRegistry.addPendingBinding(ghost, new GhostRegistry.PendingCorpseLoad(ghost, body, null, null, null, null));
        GhostRegistry.addPendingBinding(waiting, new GhostRegistry.PendingCorpseLoad(waiting, UUID.randomUUID(), null, null, null, null));
        // A pending binding alone already counts as a ghost, yet dataFor stays null until bind is
        // called.
        assertTrue(GhostRegistry.isGhost(waiting));
        assertNull(GhostRegistry.dataFor(waiting));

        // Unbinding one ghost must clear its forward entry, the reverse corpse entry and its
        // pending load together.
        GhostRegistry.unbind(ghost);
        assertFalse(GhostRegistry.isGhost(ghost));
        assertNull(GhostRegistry.ownerOfCorpse(body));
        assertNull(GhostRegistry.pendingFor(ghost));

        // An empty loot list is stashed, so the first consume yields a revival with empty loot and
        // the second yields null.
        GhostRegistry.stashPendingRevival(ghost, List.of());
        assertEquals(List.of(), GhostRegistry.consumePendingRevival(ghost).loot());
        assertNull(GhostRegistry.consumePendingRevival(ghost));
    }
}
