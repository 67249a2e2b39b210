/*
 * Sorts ProductInfo entries for display. Type -1 comes first, then type 1 before type 0. A missing
 * release date sorts ahead of a present one. When both dates are present, the order is higher
 * position first while a network is available, and otherwise newer date first. Ties among equal
 * types fall back to ascending id.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.BaseIssueActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile
import java.util.Comparator

internal class ProductInfoComparator : Comparator<ProductInfo>
{
    override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int
    {
        val lhsType = lhs.type
        val rhsType = rhs.type

        // Example: lhs of type -1 and rhs of type 0 gives -1, so lhs sorts first; two entries of
        // type -1 are ordered by id.
        if (lhsType == -1 || rhsType == -1)
        {
            return if (lhsType == rhsType)
                compareByOrder(lhs, rhs)
            else if (lhsType != -1)
                1
            else
                -1
        }

        if (lhsType == 1 && rhsType == 0)
        {
            return -1
        }

        if (lhsType == 0 && rhsType == 1)
        {
            return 1
        }

        val lhsReleaseDate = lhs.releaseDate
        val rhsReleaseDate = rhs.releaseDate

        // With both dates missing but different types, such as 2 and 0, the result is 0, so those
        // entries count as equal.
        if (lhsReleaseDate == null && rhsReleaseDate == null)
        {
            return if (lhsType == rhsType)
                compareByOrder(lhs, rhs)
            else
                0
        }
        if (lhsReleaseDate == null)
        {
            return -1
        }
        if (rhsReleaseDate == null)
        {
            return 1
        }

        val fromPosition = rhs.position
        val toPosition = lhs.position

        // The result depends on the current network state, so sorting the same list online and
        // offline can give different orders.
        return if (AlvaVexDownloadFile.isNetworkAvailable(BaseIssueActivity.getAppContext()))
        {
            if (fromPosition > toPosition)
                1
            else if (fromPosition == toPosition)
                0
            else
                -1
        }
        else
        {
            rhsReleaseDate.compareTo(lhsReleaseDate)
        }

    }

    private fun compareByOrder(lhs: ProductInfo, rhs: ProductInfo): Int
    {
        return if (lhs.id < rhs.id)
            -1
        else if (lhs.id == rhs.id)
            0
        else
            1
    }
}
