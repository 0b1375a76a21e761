// Stand-in for MediaPipe Tasks' com.google.mediapipe.tasks.core.Delegate (tasks-vision is not served
// by Maven Central). Only the members the app calls.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }
