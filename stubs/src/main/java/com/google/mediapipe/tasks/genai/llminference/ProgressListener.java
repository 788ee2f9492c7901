// Stand-in for MediaPipe's ProgressListener: receives each part of a streamed result.
package com.google.mediapipe.tasks.genai.llminference;

public interface ProgressListener<T> {
  void run(T partialResult, boolean done);
}
