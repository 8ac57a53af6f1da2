package com.galnovik.moxingchuliar

/** Selects a building's accepted count. */
internal object BuildingAcceptedSelector : (DashboardActivity.BuildingInfo) -> Int {
    /**
     * A stateless singleton that selects the accepted count for aggregation across buildings.
     */
    override fun invoke(it: DashboardActivity.BuildingInfo): Int = it.accepted
}
