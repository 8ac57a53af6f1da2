// Stand-in for the ARCore device SDK (com.google.ar.core), used because no registry serves it.
package com.google.ar.core.exceptions

class CameraNotAvailableException(message: String? = null) : Exception(message)
