/*
 * Sorts floors in ascending natural order of their names.
 */
package com.galnovik.moxingchuliar

/** Orders floors by name. */
class DashboardActivityFloorInfoComparator : Comparator<DashboardActivity.FloorInfo> {
    override fun compare(a: DashboardActivity.FloorInfo, b: DashboardActivity.FloorInfo): Int {
        // compareValues orders a null name before any non-null one.
        return compareValues(a.name, b.name)
    }
}
