/*
 * Exposes three lists of local feed items: detected, installed and currently installing.
 */
package com.jetbrains.toolbox

public interface LocalFeedItemsProvider {
    public abstract val localDetectedFeed: List<LocalFeedItem>

    public abstract val localInstalledFeed: List<LocalFeedItem>

    public abstract val localInstallingItems: List<LocalFeedItem>
}
