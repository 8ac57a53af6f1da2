/*
 * Gets a building's QR marker points by passing its model ids to fetchQrMarkerPoints.
 */
package com.galnovik.moxingchuliar

import com.galnovik.moxingchuliar.DashboardActivity.BuildingInfo
import com.galnovik.moxingchuliar.DashboardActivity.QrMarkerPoint

internal fun DashboardActivity.qrMarkerPointsFor(building: BuildingInfo): List<QrMarkerPoint> {
    return fetchQrMarkerPoints(building.modelIds)
}
