/*
 * Carries an API error message and its HTTP status; status 0 means no server answered.
 */
package net.garvavik.android.net

class ApiException(message: String, val status: Int) : Exception(message)
