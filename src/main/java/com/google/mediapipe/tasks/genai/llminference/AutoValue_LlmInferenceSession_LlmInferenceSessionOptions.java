/*
 * Holds the sampling settings for one inference session as an immutable value. Top-k, top-p,
 * temperature and random seed are required, while the LoRA path and graph options may be absent.
 * Values are gathered through the nested Builder, which records in a bit mask which required
 * fields were set, and autoBuild refuses to create the value until all four are. toBuilder goes
 * the other way so a copy can be edited and rebuilt, and equals and hashCode compare the six
 * fields by value.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

final class AutoValue_LlmInferenceSession_LlmInferenceSessionOptions extends LlmInferenceSession.LlmInferenceSessionOptions {

  private final int topK;

  private final float topP;

  private final float temperature;

  private final int randomSeed;

  /**
   * The Builder starts this at Optional.empty() and setLoraPath wraps its argument, so a value
   * built from scratch holds empty rather than null when no path is given.
   */
  private final Optional<String> loraPath;

  private final Optional<GraphOptions> graphOptions;

  /**
   * Private, so instances come only from the Builder's autoBuild, which has already checked the
   * required fields.
   */
  private AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
      int topK,
      float topP,
      float temperature,
      int randomSeed,
      Optional<String> loraPath,
      Optional<GraphOptions> graphOptions) {
    this.topK = topK;
    this.topP = topP;
    this.temperature = temperature;
    this.randomSeed = randomSeed;
    this.loraPath = loraPath;
    this.graphOptions = graphOptions;
  }

  @Override
  public int topK() {
    return topK;
  }

  @Override
  public float topP() {
    return topP;
  }

  @Override
  public float temperature() {
    return temperature;
  }

  @Override
  public int randomSeed() {
    return randomSeed;
  }

  @Override
  public Optional<String> loraPath() {
    return loraPath;
  }

  @Override
  public Optional<GraphOptions> graphOptions() {
    return graphOptions;
  }

  @Override
  public String toString() {
    return "LlmInferenceSessionOptions{"
        + "topK=" + topK + ", "
        + "topP=" + topP + ", "
        + "temperature=" + temperature + ", "
        + "randomSeed=" + randomSeed + ", "
        + "loraPath=" + loraPath + ", "
        + "graphOptions=" + graphOptions
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceSession.LlmInferenceSessionOptions) {
      LlmInferenceSession.LlmInferenceSessionOptions that = (LlmInferenceSession.LlmInferenceSessionOptions) o;
      // Floats are compared through floatToIntBits, so NaN equals NaN and 0.0f differs from -0.0f,
      // which keeps equals consistent with hashCode. The other object is read through its
      // accessors, so any implementation of the options type can match.
      return this.topK == that.topK()
          && Float.floatToIntBits(this.topP) == Float.floatToIntBits(that.topP())
          && Float.floatToIntBits(this.temperature) == Float.floatToIntBits(that.temperature())
          && this.randomSeed == that.randomSeed()
          && this.loraPath.equals(that.loraPath())
          && this.graphOptions.equals(that.graphOptions());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies the running hash by 1000003 before folding in each field with XOR, so field order
    // affects the result; floats go through floatToIntBits, the same form equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= topK;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(topP);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(temperature);
    h$ *= 1000003;
    h$ ^= randomSeed;
    h$ *= 1000003;
    h$ ^= loraPath.hashCode();
    h$ *= 1000003;
    h$ ^= graphOptions.hashCode();
    return h$;
  }

  @Override
  public LlmInferenceSession.LlmInferenceSessionOptions.Builder toBuilder() {
    return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceSession.LlmInferenceSessionOptions.Builder {
    private int topK;
    private float topP;
    private float temperature;
    private int randomSeed;
    private Optional<String> loraPath = Optional.empty();
    private Optional<GraphOptions> graphOptions = Optional.empty();
    /**
     * Bit mask of the required primitive fields already set: bit 0 topK, bit 1 topP, bit 2
     * temperature, bit 3 randomSeed; 15 means all four.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInferenceSession.LlmInferenceSessionOptions source) {
      this.topK = source.topK();
      this.topP = source.topP();
      this.temperature = source.temperature();
      this.randomSeed = source.randomSeed();
      this.loraPath = source.loraPath();
      this.graphOptions = source.graphOptions();
      // A source value already carries all four required fields, so every bit is marked and the
      // copy can be rebuilt without calling any setter.
      set$0 = (byte) 15;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopK(int topK) {
      this.topK = topK;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopP(float topP) {
      this.topP = topP;
      set$0 |= (byte) (1 << 1);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTemperature(float temperature) {
      this.temperature = temperature;
      set$0 |= (byte) (1 << 2);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setRandomSeed(int randomSeed) {
      this.randomSeed = randomSeed;
      set$0 |= (byte) (1 << 3);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setLoraPath(String loraPath) {
      // Optional.of throws NullPointerException on null, so a null path fails here rather than at
      // build time; the two optional fields have no bit in set$0.
      this.loraPath = Optional.of(loraPath);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setGraphOptions(GraphOptions graphOptions) {
      this.graphOptions = Optional.of(graphOptions);
      return this;
    }
    @Override
    LlmInferenceSession.LlmInferenceSessionOptions autoBuild() {
      // Any clear bit means a required setter was never called; e.g. after only setTopK and
      // setTopP, set$0 is 3 and the message reads "Missing required properties: temperature
      // randomSeed".
      if (set$0 != (byte) 15) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" topK");
        }
        if ((set$0 & (1 << 1)) == 0) {
          missing.append(" topP");
        }
        if ((set$0 & (1 << 2)) == 0) {
          missing.append(" temperature");
        }
        if ((set$0 & (1 << 3)) == 0) {
          missing.append(" randomSeed");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
          this.topK,
          this.topP,
          this.temperature,
          this.randomSeed,
          this.loraPath,
          this.graphOptions);
    }
  }

}
