/*
 * Sorts buildings in ascending natural order of their names.
 */
package com.galnovik.moxingchuliar

/** Orders buildings by name. */
class DashboardActivityBuildingInfoComparator : Comparator<DashboardActivity.BuildingInfo> {
    override fun compare(a: DashboardActivity.BuildingInfo, b: DashboardActivity.BuildingInfo): Int {
        // compareValues orders a null name before any non-null one.
        return compareValues(a.name, b.name)
    }
}
