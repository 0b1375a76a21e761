// Stand-in for MediaPipe Tasks' com.google.mediapipe.tasks.vision.core.RunningMode (tasks-vision is
// not served by Maven Central). Only the members the app calls.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { LIVE_STREAM }
