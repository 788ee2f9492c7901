// Stand-in for MediaPipe's LLM inference engine, whose native runtime and model weights can't be had
// here. It checks the model file and the backend as the engine does, and its sessions answer with a
// reply computed from the prompt (see LlmInferenceSession).
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class LlmInference implements AutoCloseable {
  /** The backends the engine can be asked for. */
  public enum Backend {
    DEFAULT,
    CPU,
    GPU
  }

  private LlmInference() {}

  /** Fails as the engine does when the model file is missing or empty, or the backend is absent. */
  public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
    File model = new File(options.modelPath());
    if (!model.isFile() || model.length() == 0) {
      throw new IllegalStateException("Model file not found or empty: " + options.modelPath());
    }
    // Every GPU request fails here, even where MediaPipe's engine would open a GPU backend.
    if (options.preferredBackend().orElse(Backend.DEFAULT) == Backend.GPU) {
      throw new IllegalStateException("No GPU backend on this machine");
    }
    // No model is loaded, and the engine returned holds nothing.
    return new LlmInference();
  }

  /**
   * Empty, whereas MediaPipe's close frees the native engine.
   */
  @Override
  public void close() {}

  /** Options for the engine; AutoValue_LlmInference_LlmInferenceOptions implements them. */
  public abstract static class LlmInferenceOptions {
    public abstract String modelPath();

    public abstract int maxTokens();

    public abstract int maxTopK();

    public abstract List<Integer> supportedLoraRanks();

    public abstract Optional<VisionModelOptions> visionModelOptions();

    public abstract Optional<Backend> preferredBackend();

    public abstract Builder toBuilder();

    public static Builder builder() {
      return new AutoValue_LlmInference_LlmInferenceOptions.Builder()
          .setMaxTopK(40)
          .setSupportedLoraRanks(Collections.emptyList());
    }

    /** Builds the options; every setter returns this builder. */
    public abstract static class Builder {
      public abstract Builder setModelPath(String modelPath);

      public abstract Builder setMaxTokens(int maxTokens);

      public abstract Builder setMaxTopK(int maxTopK);

      public abstract Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks);

      public abstract Builder setVisionModelOptions(VisionModelOptions visionModelOptions);

      public abstract Builder setPreferredBackend(Backend preferredBackend);

      abstract LlmInferenceOptions autoBuild();

      public final LlmInferenceOptions build() {
        return autoBuild();
      }
    }
  }
}
