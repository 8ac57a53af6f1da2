/*
 * Passes a prewarm request and its marker metadata unchanged to HuaweiARHolder.prepareIfAvailable.
 */
package com.galnovik.moxingchuliar

import android.content.Context

object ARPrewarmer {

    fun prepareIfAvailable(context: Context, markers: Map<String, QRMarkerMetadata>) {
        HuaweiARHolder.prepareIfAvailable(context, markers)
    }
}
