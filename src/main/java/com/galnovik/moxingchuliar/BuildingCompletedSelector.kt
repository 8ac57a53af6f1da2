package com.galnovik.moxingchuliar

/** Selects a building's completed count. */
internal object BuildingCompletedSelector : (DashboardActivity.BuildingInfo) -> Int {
    /**
     * A stateless singleton that selects the completed count for aggregation across buildings.
     */
    override fun invoke(it: DashboardActivity.BuildingInfo): Int = it.completed
}
