// Stand-in for MediaPipe's GraphOptions: an empty type, as the stand-in engine has no graph to set.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class GraphOptions {}
