package ch.jaldania.client.services.helpers;

import java.util.concurrent.CompletableFuture;

/**
 * A {@link CompletableFuture} whose dependent stages are of the same kind
 */
public class CrowCompletableFuture<T> extends CompletableFuture<T> {

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        // This keeps thenApply, thenRun and the like returning this class too.
        return new CrowCompletableFuture<>();
    }
}
