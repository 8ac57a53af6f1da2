/*
 * Checks the label ARImageLabelFormatter prints for an augmented image: name, '#', index, ':',
 * then T while tracking and P for both the paused and the stopped state.
 */
package com.galnovik.moxingchuliar

import com.huawei.hiar.ARAugmentedImage
import com.huawei.hiar.ARTrackable.TrackingState
import org.junit.Assert.assertEquals
import org.junit.Test

class ARImageLabelFormatterTest {
    @Test fun labelIsNameIndexAndTOnlyWhileTracking() {
        assertEquals("poster#2:T", ARImageLabelFormatter(ARAugmentedImage("poster", 2, TrackingState.TRACKING)).toString())
        assertEquals("qr-7#0:P", ARImageLabelFormatter(ARAugmentedImage("qr-7", 0, TrackingState.PAUSED)).toString())
        assertEquals("qr-7#0:P", ARImageLabelFormatter(ARAugmentedImage("qr-7", 0, TrackingState.STOPPED)).toString())
    }
}
