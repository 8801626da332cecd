/*
 * Exception whose nullable message and optional cause pass straight to Exception.
 */
package com.rennonia.sdk.models

class BagIdSdkException(message: String?, cause: Throwable? = null) : Exception(message, cause)
