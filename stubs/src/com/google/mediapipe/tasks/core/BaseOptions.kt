// Stand-in for MediaPipe Tasks' com.google.mediapipe.tasks.core.BaseOptions (tasks-vision is not
// served by Maven Central). Only the members the app calls.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        private var delegate: Delegate = Delegate.CPU

        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
        fun setDelegate(delegate: Delegate): Builder = apply { this.delegate = delegate }
        fun build(): BaseOptions = BaseOptions(modelAssetPath, delegate)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
