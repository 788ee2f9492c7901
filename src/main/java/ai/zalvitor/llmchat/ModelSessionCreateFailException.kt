/*
 * Exception with a fixed, user-facing message asking to retry creating a model session.
 */
package ai.zalvitor.llmchat

class ModelSessionCreateFailException :
    Exception("Failed to create model session, please try again")
