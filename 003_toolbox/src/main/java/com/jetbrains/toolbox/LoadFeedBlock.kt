/*
 * Wraps one feed download as a suspend call: the constructor holds the session, last-modified
 * value, progress and authorization header, and invoking the block passes them to getAsync
 * together with the feed's skip-when-unauthorized flag.
 */
package com.jetbrains.toolbox

class LoadFeedBlock(
    private val session: DownloadSession,
    private val feedLocation: FeedLocation,
    private val existingLastModified: String?,
    private val progress: ActionProgress,
    private val authorizationHeader: String?,
) {

    suspend operator fun invoke(): Pair<DownloadResult, ByteArray>? {
        // The third argument is 5L * 1024 * 1024 = 5,242,880, and the Long literal keeps the
        // product in Long arithmetic.
        return session.getAsync(
            feedLocation.url, existingLastModified, 5L * 1024 * 1024,
            progress,
            authorizationHeader,
            feedLocation.shouldSkipUpdateWhenUnauthorized
        )
    }
}
