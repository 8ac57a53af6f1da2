package com.galnovik.moxingchuliar

/** Selects a building's progress value. */
internal object BuildingProgressSelector : (DashboardActivity.BuildingInfo) -> Int {
    /**
     * A stateless singleton, so one instance serves every progress aggregation.
     */
    override fun invoke(it: DashboardActivity.BuildingInfo): Int = it.progress
}
