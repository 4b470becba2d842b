package com.jetbrains.toolbox

public interface LocalFeedItemsProvider {
    public abstract fun getLocalDetectedFeed(): List<LocalFeedItem>

    public abstract fun getLocalInstalledFeed(): List<LocalFeedItem>

    public abstract fun getLocalInstallingItems(): List<LocalFeedItem>
}
