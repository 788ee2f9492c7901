/*
 * Holds the settings used to open a language-model inference engine as an immutable value. Model
 * path, token limit, maximum top-k and supported LoRA ranks are required, while vision model
 * options and a preferred backend may be absent. The nested Builder gathers the fields, and
 * autoBuild checks that every required one was given, throwing otherwise. toBuilder turns an
 * existing value back into a builder for editing, and equals and hashCode compare all six fields
 * by value.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.List;
import java.util.Optional;

final class AutoValue_LlmInference_LlmInferenceOptions extends LlmInference.LlmInferenceOptions {

  private final String modelPath;

  private final int maxTokens;

  private final int maxTopK;

  /**
   * Kept as the list reference handed to the builder; equals compares it with List.equals, so the
   * same ranks in a different order make two values unequal.
   */
  private final List<Integer> supportedLoraRanks;

  private final Optional<VisionModelOptions> visionModelOptions;

  private final Optional<LlmInference.Backend> preferredBackend;

  /**
   * Private, so every instance passes through autoBuild and therefore has a non-null modelPath and
   * supportedLoraRanks.
   */
  private AutoValue_LlmInference_LlmInferenceOptions(
      String modelPath,
      int maxTokens,
      int maxTopK,
      List<Integer> supportedLoraRanks,
      Optional<VisionModelOptions> visionModelOptions,
      Optional<LlmInference.Backend> preferredBackend) {
    this.modelPath = modelPath;
    this.maxTokens = maxTokens;
    this.maxTopK = maxTopK;
    this.supportedLoraRanks = supportedLoraRanks;
    this.visionModelOptions = visionModelOptions;
    this.preferredBackend = preferredBackend;
  }

  @Override
  public String modelPath() {
    return modelPath;
  }

  @Override
  public int maxTokens() {
    return maxTokens;
  }

  @Override
  public int maxTopK() {
    return maxTopK;
  }

  @Override
  public List<Integer> supportedLoraRanks() {
    return supportedLoraRanks;
  }

  @Override
  public Optional<VisionModelOptions> visionModelOptions() {
    return visionModelOptions;
  }

  @Override
  public Optional<LlmInference.Backend> preferredBackend() {
    return preferredBackend;
  }

  @Override
  public String toString() {
    return "LlmInferenceOptions{"
        + "modelPath=" + modelPath + ", "
        + "maxTokens=" + maxTokens + ", "
        + "maxTopK=" + maxTopK + ", "
        + "supportedLoraRanks=" + supportedLoraRanks + ", "
        + "visionModelOptions=" + visionModelOptions + ", "
        + "preferredBackend=" + preferredBackend
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInference.LlmInferenceOptions) {
      LlmInference.LlmInferenceOptions that = (LlmInference.LlmInferenceOptions) o;
      // The other object is read through its accessors, so any implementation of the options type
      // can compare equal; modelPath and supportedLoraRanks need no null guard because the Builder
      // never lets either be null.
      return this.modelPath.equals(that.modelPath())
          && this.maxTokens == that.maxTokens()
          && this.maxTopK == that.maxTopK()
          && this.supportedLoraRanks.equals(that.supportedLoraRanks())
          && this.visionModelOptions.equals(that.visionModelOptions())
          && this.preferredBackend.equals(that.preferredBackend());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same field order as equals: each field is folded in with XOR after multiplying by 1000003,
    // so two equal values hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= modelPath.hashCode();
    h$ *= 1000003;
    h$ ^= maxTokens;
    h$ *= 1000003;
    h$ ^= maxTopK;
    h$ *= 1000003;
    h$ ^= supportedLoraRanks.hashCode();
    h$ *= 1000003;
    h$ ^= visionModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= preferredBackend.hashCode();
    return h$;
  }

  @Override
  public LlmInference.LlmInferenceOptions.Builder toBuilder() {
    return new AutoValue_LlmInference_LlmInferenceOptions.Builder(this);
  }

  static final class Builder extends LlmInference.LlmInferenceOptions.Builder {
    private String modelPath;
    private int maxTokens;
    private int maxTopK;
    private List<Integer> supportedLoraRanks;
    private Optional<VisionModelOptions> visionModelOptions = Optional.empty();
    private Optional<LlmInference.Backend> preferredBackend = Optional.empty();
    /**
     * Tracks only the two int fields, bit 0 maxTokens and bit 1 maxTopK, since an unset int cannot
     * be told apart from zero; the two required references are checked for null instead.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInference.LlmInferenceOptions source) {
      this.modelPath = source.modelPath();
      this.maxTokens = source.maxTokens();
      this.maxTopK = source.maxTopK();
      this.supportedLoraRanks = source.supportedLoraRanks();
      this.visionModelOptions = source.visionModelOptions();
      this.preferredBackend = source.preferredBackend();
      // Value 3 marks both int fields as set, because any source value already has them.
      set$0 = (byte) 3;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setModelPath(String modelPath) {
      // Rejecting null here keeps null free to mean "never set" for the check in autoBuild.
      if (modelPath == null) {
        throw new NullPointerException("Null modelPath");
      }
      this.modelPath = modelPath;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTopK(int maxTopK) {
      this.maxTopK = maxTopK;
      set$0 |= (byte) (1 << 1);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks) {
      if (supportedLoraRanks == null) {
        throw new NullPointerException("Null supportedLoraRanks");
      }
      this.supportedLoraRanks = supportedLoraRanks;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setVisionModelOptions(VisionModelOptions visionModelOptions) {
      // Optional.of throws NullPointerException on null, so passing null fails at once instead of
      // leaving the option empty.
      this.visionModelOptions = Optional.of(visionModelOptions);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setPreferredBackend(LlmInference.Backend preferredBackend) {
      this.preferredBackend = Optional.of(preferredBackend);
      return this;
    }
    @Override
    LlmInference.LlmInferenceOptions autoBuild() {
      // Fails if either int setter was skipped or either required reference is still null; e.g. a
      // builder given only a model path throws "Missing required properties: maxTokens maxTopK
      // supportedLoraRanks".
      if (set$0 != (byte) 3
          || this.modelPath == null
          || this.supportedLoraRanks == null) {
        StringBuilder missing = new StringBuilder();
        if (this.modelPath == null) {
          missing.append(" modelPath");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" maxTokens");
        }
        if ((set$0 & (1 << 1)) == 0) {
          missing.append(" maxTopK");
        }
        if (this.supportedLoraRanks == null) {
          missing.append(" supportedLoraRanks");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInference_LlmInferenceOptions(
          this.modelPath,
          this.maxTokens,
          this.maxTopK,
          this.supportedLoraRanks,
          this.visionModelOptions,
          this.preferredBackend);
    }
  }

}
