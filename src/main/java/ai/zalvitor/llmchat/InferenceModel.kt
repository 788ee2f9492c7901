/*
 * Loads a language model bundled in the app's assets into a single shared MediaPipe LLM engine and
 * opens a chat session on it. The constructor checks the asset, copies it to the cache directory,
 * builds the engine with the GPU backend first and then the CPU backend, and finally opens a
 * session. Callers get the object through the companion's getInstance or resetInstance, and they
 * send prompts through generateResponseAsync. The token budget is held in the top-level
 * MAX_TOKENS, which is set by whichever backend loaded, and estimateTokensRemaining reads it to
 * estimate the space left in the context.
 */
package ai.zalvitor.llmchat

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import com.google.mediapipe.tasks.genai.llminference.ProgressListener
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Context budgets per backend: the CPU engine is given 8192 tokens and the GPU engine 2048.
 */
private const val CPU_MAX_TOKENS = 8192
private const val GPU_MAX_TOKENS = 2048
/**
 * createEngine overwrites this when it picks a backend, so its value matches the engine that
 * loaded most recently.
 */
var MAX_TOKENS = CPU_MAX_TOKENS
var DECODE_TOKEN_OFFSET = 512

class InferenceModel private constructor(context: Context) {
  private lateinit var llmInference: LlmInference
  lateinit var llmInferenceSession: LlmInferenceSession
  private val _isGpuInitialized = MutableStateFlow(false)
  val isGpuInitialized: StateFlow<Boolean> = _isGpuInitialized.asStateFlow()

  val uiState: UiState

  /**
   * The order matters: the session is built from llmInference, so createEngine must finish before
   * createSession runs.
   */
  init {
    if (!modelExists(context)) {
      throw IllegalArgumentException("Model not found at path: ${model.path}")
    }
    uiState = model.uiState
    createEngine(context)
    createSession()
  }

  fun close() {
    llmInferenceSession.close()
    llmInference.close()
  }

  /**
   * Replaces the session on the same engine, which drops the prompt context it had built up
   * without reloading the model.
   */
  fun resetSession() {
    llmInferenceSession.close()
    createSession()
  }

  private fun createEngine(context: Context) {
    try {

      val modelPath = modelPath(context)
      Log.d("InferenceModel", "Starting model initialization...")
      Log.d("InferenceModel", "Model path: $modelPath")
      
      context.assets.open(model.path).use { inputStream ->
        val size = inputStream.available()
        Log.d("InferenceModel", "Successfully opened model file, size: $size bytes")
        if (size <= 0) {
          throw IllegalStateException("Model file exists but is empty")
        }
      }
      // The engine is given a file path, so the asset is copied into the cache directory; the copy
      // is deleted once an engine is built, and also when both backends fail.
      val modelFile = File(context.cacheDir, model.path)
      context.assets.open(model.path).use { inputStream ->
        modelFile.outputStream().use { outputStream ->
          inputStream.copyTo(outputStream)
        }
      }
      
      // Try GPU first, fall back to CPU if it fails
      Log.i("InferenceModel", "Attempting to initialize model with GPU backend")
    try {
      // Set before the options are built so that the limit passed to the engine and the one used
      // by estimateTokensRemaining agree.
      MAX_TOKENS = GPU_MAX_TOKENS

      val options =
        LlmInference.LlmInferenceOptions.builder()
          .setModelPath(modelFile.absolutePath)
          .setMaxTokens(MAX_TOKENS)
          .setPreferredBackend(LlmInference.Backend.GPU)
          .build()
      Log.d(
        "InferenceModel",
        "Built GPU inference options with path: ${modelFile.absolutePath}, maxTokens: $MAX_TOKENS",
      )

      llmInference = LlmInference.createFromOptions(context, options)
      // Exposed as a StateFlow so observers can tell which backend is running.
      _isGpuInitialized.value = true
      Log.i("InferenceModel", "✅ Successfully initialized model with GPU backend")
      
      } catch (gpuException: Exception) {
        Log.w("InferenceModel", "⚠️ GPU initialization failed: ${gpuException.message}", gpuException)
        
        // Additional diagnostics before falling back
        try {
          val memInfo = ActivityManager.MemoryInfo()
          val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
          activityManager.getMemoryInfo(memInfo)
          
          Log.i("InferenceModel", "📊 Device diagnostics:")
          Log.i("InferenceModel", "📱 Device model: ${android.os.Build.MODEL}")
          Log.i("InferenceModel", "🔢 Android version: ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})")
          Log.i("InferenceModel", "💾 Available memory: ${memInfo.availMem / 1024 / 1024}MB")
          Log.i("InferenceModel", "💾 Total memory: ${memInfo.totalMem / 1024 / 1024}MB")
          Log.i("InferenceModel", "💾 Low memory: ${memInfo.lowMemory}")
        } catch (diagnosticException: Exception) {
          Log.w("InferenceModel", "Failed to get diagnostic information: ${diagnosticException.message}")
        }
        
        Log.i("InferenceModel", "Falling back to CPU backend...")
        
        // Fall back to CPU
        try {
          // Raises the budget back to 8192 when the GPU attempt has already lowered it to 2048.
          MAX_TOKENS = CPU_MAX_TOKENS
          
          val options =
            LlmInference.LlmInferenceOptions.builder()
              .setModelPath(modelFile.absolutePath)
              .setMaxTokens(MAX_TOKENS)
              .setPreferredBackend(LlmInference.Backend.CPU)
              .build()
          Log.d(
            "InferenceModel",
            "Built CPU inference options with path: ${modelFile.absolutePath}, maxTokens: $MAX_TOKENS",
          )
          
          llmInference = LlmInference.createFromOptions(context, options)
          _isGpuInitialized.value = false
          Log.i("InferenceModel", "✅ Successfully initialized model with CPU backend (fallback)")
        } catch (cpuException: Exception) {
          Log.e("InferenceModel", "❌ CPU fallback also failed: ${cpuException.message}", cpuException)
          modelFile.delete()
          throw ModelLoadFailException()
        }
      }
      // Clean up temporary file
      modelFile.delete()
    } catch (e: Exception) {
      // Any failure in this method, including a missing asset or the CPU fallback's own exception,
      // ends up here and is rethrown as a new ModelLoadFailException.
      Log.e("InferenceModel", "❌ Failed to initialize model: ${e.message}", e)
      throw ModelLoadFailException()
    }
  }

  private fun createSession() {
    val sessionOptions =
      LlmInferenceSession.LlmInferenceSessionOptions.builder()
      .setTemperature(model.temperature)
      .setTopK(model.topK)
      .setTopP(model.topP)
      .build()
      Log.d("InferenceModel","Creating session with temperature: ${model.temperature}, topK: ${model.topK}, topP: ${model.topP}")

      try {
        // Sampling settings are fixed per session, so a change to model only takes effect after a
        // new session is created.
        llmInferenceSession = LlmInferenceSession.createFromOptions(llmInference, sessionOptions)
      } catch (e: Exception) {
        Log.e("InferenceModel", "LlmInferenceSession create error: ${e.message}", e)
        throw ModelSessionCreateFailException()
      }
  }

  fun generateResponseAsync(
    prompt: String,
    progressListener: ProgressListener<String>,
  ): ListenableFuture<String> {
    // Wraps the user text in the current model's prompt format, appends it to the session context,
    // and then starts streaming; partial results go to progressListener.
    val formattedPrompt = model.uiState.formatPrompt(prompt)
    llmInferenceSession.addQueryChunk(formattedPrompt)
    return llmInferenceSession.generateResponseAsync(progressListener)
  }

  /**
   * The result is -1 only when there are no messages and the prompt is empty. For example, on GPU
   * with 4 messages whose joined text is 1000 tokens: 2048 - 1000 - 12 - 512 = 524. A negative
   * result is clamped to 0.
   */
  fun estimateTokensRemaining(prompt: String): Int {
    // joinToString uses its default ", " separator, so the count includes a few separator tokens.
    val context = uiState.messages.joinToString { it.rawMessage } + prompt
    if (context.isEmpty()) return -1

    val sizeOfAllMessages = llmInferenceSession.sizeInTokens(context)
    val approximateControlTokens = uiState.messages.size * 3
    // DECODE_TOKEN_OFFSET is the ~max number of tokens we expect the LLM to generate
    val remainingTokens = MAX_TOKENS - sizeOfAllMessages - approximateControlTokens - DECODE_TOKEN_OFFSET
    return max(0, remainingTokens)
  }

  companion object {
    /**
     * Volatile together with the check inside synchronized gives double-checked locking, so at
     * most one instance is built on the first call.
     */
    @Volatile private var instance: InferenceModel? = null
    /**
     * Read by every constructor and by generateResponseAsync on each call; set it before calling
     * getInstance or resetInstance.
     */
    var model: Model = Model.GEMMA3
    fun getInstance(context: Context): InferenceModel {
      return instance ?: synchronized(this) {
        instance ?: InferenceModel(context).also { instance = it }
      }
    }

    /**
     * Always builds a new instance and replaces the cached one, even if one already exists; the
     * replaced one is closed.
     */
    fun resetInstance(context: Context): InferenceModel {
      return synchronized(this) {
        // The new instance is built before the old one is closed, so if construction throws, the
        // previous instance stays cached and open.
        InferenceModel(context).also { instance?.close(); instance = it }
      }
    }

    fun modelPath(context: Context): String {
      val assetPath = model.path
      Log.d("InferenceModel", "Attempting to load model from assets: $assetPath")
      // Returns an asset URI string; createEngine only logs this value and loads from the cached
      // copy.
      return "file:///android_asset/$assetPath"
    }

    /**
     * Any exception opening the asset counts as absent, and a stream that reports zero available
     * bytes also returns false.
     */
    fun modelExists(context: Context): Boolean {
      try {
        context.assets.open(model.path).use { inputStream ->
          val size = inputStream.available()
          Log.d("InferenceModel", "Found model in assets: ${model.path}, size: $size bytes")
          return size > 0
        }
      } catch (e: Exception) {
        Log.e("InferenceModel", "Failed to find model in assets: ${e.message}", e)
        return false
      }
    }

  }
}
