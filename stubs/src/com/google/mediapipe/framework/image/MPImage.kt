// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage (tasks-vision is not served
// by Maven Central): holds the bitmap handed to the pose landmarker stand-in.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap)
