/*
 * Describes a repository by its remote URL and VCS kind, and decides whether two such descriptions
 * point at the same repository. isSimilar parses both URLs with UrlParser and requires the same
 * kind, host and port. It then compares paths after adding a trailing slash, and decides differing
 * protocols by rules that depend on the host.
 */
package com.jetbrains.toolbox.datamodel

data class VcsInfo(val remoteUrl: String, val vcsType: VcsType = VcsType.Git)
{
    companion object
    {
        // An empty URL with the default Git kind.
        val NO_VCS = VcsInfo("")
    }

    fun isSimilar(right: VcsInfo) : Boolean
    {
        if (vcsType != right.vcsType)
        {
            return false
        }

        val leftParts = UrlParser(remoteUrl)
        val rightParts = UrlParser(right.remoteUrl)

        if (leftParts.host != rightParts.host ||
            leftParts.port != rightParts.port)
        {
            return false
        }

        //normalize paths
        var leftPath = leftParts.path ?: ""
        // Adding the slash makes "/a/b" and "/a/b/" compare equal.
        if (!leftPath.endsWith("/"))
        {
            leftPath += "/"
        }
        var rightPath = rightParts.path ?: ""
        if (!rightPath.endsWith("/"))
        {
            rightPath += "/"
        }

        // Only the left host is tested, since the host check above has already made both hosts
        // equal.
        if (vcsType == VcsType.Git && leftParts.host == "github.com")
        {
            //a trailing .git on the repository path is ignored
            if (leftPath.endsWith(".git/"))
            {
                leftPath = leftPath.substring(0, leftPath.length - 5) + ""
            }

            if (rightPath.endsWith(".git/"))
            {
                rightPath = rightPath.substring(0, rightPath.length - 5) + ""
            }

            if (leftPath != rightPath)
            {
                return false
            }

            // On this host, differing protocols still match when both are https, ssh, rdct or
            // empty, so "https" against "ssh" is similar but "http" against "https" is not.
            if (leftParts.protocol != rightParts.protocol)
            {
                val comparableProtocols = setOf("https", "ssh", "rdct", "")
                return comparableProtocols.contains(leftParts.protocol) &&
                        comparableProtocols.contains(rightParts.protocol)
            }
            else
            {
                return true
            }
        }
        if (leftPath != rightPath)
        {
            return false
        }

        // Here a protocol mismatch passes only when one side is empty and the other is http or
        // https, in either order, so "" against "https" is similar but "ssh" against "" is not.
        if (leftParts.protocol != rightParts.protocol)
        {
            //in case one of them did not specify the protocol explicitly
            if (leftParts.protocol == "" &&
                (rightParts.protocol == "https" || rightParts.protocol == "http"))
            {
                return true
            }
            if ((leftParts.protocol != "https" && leftParts.protocol != "http") ||
                rightParts.protocol != "")
            {
                return false
            }
            return true
        }
        return true
    }
}
