/*
 * Lifecycle states for the VPN link; ConnState starts in DISCONNECTED.
 */
package net.garvavik.android.core

enum class ConnStatus { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
