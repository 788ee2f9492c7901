// Stand-in for MediaPipe's LLM inference session: a plain engine that needs no weights. Its reply
// echoes the words of the query chunks added since the last reply, streamed one word at a time on a
// background thread, and it counts a text's tokens as its words.
package com.google.mediapipe.tasks.genai.llminference;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.Optional;

public final class LlmInferenceSession implements AutoCloseable {
  private final StringBuilder query = new StringBuilder();

  private LlmInferenceSession() {}

  public static LlmInferenceSession createFromOptions(
      LlmInference llmInference, LlmInferenceSessionOptions options) {
    // Both arguments are ignored, so topK, topP, temperature, seed and a LoRA path change nothing
    // here.
    return new LlmInferenceSession();
  }

  public synchronized void addQueryChunk(String inputText) {
    query.append(inputText).append(' ');
  }

  public ListenableFuture<String> generateResponseAsync(ProgressListener<String> progressListener) {
    String[] words;
    synchronized (this) {
      words = split(query.toString());
      // Unlike MediaPipe's session, earlier turns leave no context behind.
      query.setLength(0);
    }
    SettableFuture<String> future = SettableFuture.create();
    Thread thread =
        new Thread(
            () -> {
              StringBuilder reply = new StringBuilder();
              for (int i = 0; i < words.length; i++) {
                String part = (i == 0 ? "" : " ") + words[i];
                reply.append(part);
                progressListener.run(part, i == words.length - 1);
              }
              if (words.length == 0) {
                progressListener.run("", true);
              }
              future.set(reply.toString());
            });
    thread.setDaemon(true);
    thread.start();
    return future;
  }

  public int sizeInTokens(String text) {
    return split(text).length;
  }

  /**
   * Empty, whereas MediaPipe's close frees the session's native resources.
   */
  @Override
  public void close() {}

  private static String[] split(String text) {
    String trimmed = text.trim();
    return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
  }

  /** Sampling options of a session; AutoValue_LlmInferenceSession_LlmInferenceSessionOptions implements them. */
  public abstract static class LlmInferenceSessionOptions {
    public abstract int topK();

    public abstract float topP();

    public abstract float temperature();

    public abstract int randomSeed();

    public abstract Optional<String> loraPath();

    public abstract Optional<GraphOptions> graphOptions();

    public abstract Builder toBuilder();

    public static Builder builder() {
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder().setRandomSeed(0);
    }

    /** Builds the options; every setter returns this builder. */
    public abstract static class Builder {
      public abstract Builder setTopK(int topK);

      public abstract Builder setTopP(float topP);

      public abstract Builder setTemperature(float temperature);

      public abstract Builder setRandomSeed(int randomSeed);

      public abstract Builder setLoraPath(String loraPath);

      public abstract Builder setGraphOptions(GraphOptions graphOptions);

      abstract LlmInferenceSessionOptions autoBuild();

      public final LlmInferenceSessionOptions build() {
        return autoBuild();
      }
    }
  }
}
