/*
 * Sorts projects in ascending natural order of their names.
 */
package com.galnovik.moxingchuliar

/** Orders projects by name. */
class DashboardActivityProjectInfoComparator : Comparator<DashboardActivity.ProjectInfo> {
    override fun compare(a: DashboardActivity.ProjectInfo, b: DashboardActivity.ProjectInfo): Int {
        // compareValues orders a null name before any non-null one.
        return compareValues(a.name, b.name)
    }
}
