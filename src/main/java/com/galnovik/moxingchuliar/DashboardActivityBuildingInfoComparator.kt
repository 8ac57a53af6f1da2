package com.galnovik.moxingchuliar

/** Orders buildings by name. */
class DashboardActivityBuildingInfoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each item is cast, so a non-BuildingInfo element throws ClassCastException.
        return compareValues((a as DashboardActivity.BuildingInfo).name, (b as DashboardActivity.BuildingInfo).name)
    }
}
