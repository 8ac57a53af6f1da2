package com.galnovik.moxingchuliar

/** Orders projects by name. */
class DashboardActivityProjectInfoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each item is cast, so a non-ProjectInfo element throws ClassCastException.
        return compareValues((a as DashboardActivity.ProjectInfo).name, (b as DashboardActivity.ProjectInfo).name)
    }
}
