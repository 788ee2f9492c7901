/*
 * Exception with a fixed, user-facing message asking to retry loading the model.
 */
package ai.zalvitor.llmchat

class ModelLoadFailException :
    Exception("Failed to load model, please try again")
