/*
 * Wraps a reload call. It takes a ticket from the catalog before running the invocation, then
 * passes the ticket and the returned future to reloadReturned. If the invocation throws a
 * RuntimeException or Error, it calls reloadThrew with the same ticket and rethrows the original
 * failure.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class ReloadInvocationBridge {
    private ReloadInvocationBridge() {
    }

    public static <T> CompletableFuture<T> around(MinecraftHabitatCatalog catalog,
                                                  Supplier<CompletableFuture<T>> invocation) {
        Objects.requireNonNull(invocation);
        ReloadGate.Ticket ticket = catalog.reloadBeginning();
        try {
            return catalog.reloadReturned(ticket, invocation.get());
        } catch (RuntimeException | Error failure) {
            catalog.reloadThrew(ticket);
            throw failure;
        }
    }
}
