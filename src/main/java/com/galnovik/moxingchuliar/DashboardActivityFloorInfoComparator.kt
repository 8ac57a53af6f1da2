package com.galnovik.moxingchuliar

/** Orders floors by name. */
class DashboardActivityFloorInfoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each item is cast, so a non-FloorInfo element throws ClassCastException.
        return compareValues((a as DashboardActivity.FloorInfo).name, (b as DashboardActivity.FloorInfo).name)
    }
}
