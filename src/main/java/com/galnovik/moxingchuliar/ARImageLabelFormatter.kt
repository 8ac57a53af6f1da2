/*
 * Formats an augmented image as name#index:state, where state is T while it is tracking and P for
 * any other tracking state.
 */
package com.galnovik.moxingchuliar

import com.huawei.hiar.ARAugmentedImage
import com.huawei.hiar.ARTrackable

object ARImageLabelFormatter : (ARAugmentedImage) -> CharSequence {
    override fun invoke(image: ARAugmentedImage): CharSequence {
        val state = if (image.trackingState == ARTrackable.TrackingState.TRACKING) "T" else "P"
        return "${image.name}#${image.index}:$state"
    }
}
