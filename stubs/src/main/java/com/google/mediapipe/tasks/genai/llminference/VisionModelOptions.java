// Stand-in for MediaPipe's VisionModelOptions: an empty type, as the stand-in engine has no vision model.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class VisionModelOptions {}
