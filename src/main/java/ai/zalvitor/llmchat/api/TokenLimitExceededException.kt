/*
 * Exception type that carries only a message string, with no cause.
 */
package ai.zalvitor.llmchat.api

class TokenLimitExceededException(message: String) : Exception(message)
