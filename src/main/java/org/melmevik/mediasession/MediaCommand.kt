/*
 * Names the three playback controls: previous, toggle and next.
 */
package org.melmevik.mediasession

enum class MediaCommand { Previous, Toggle, Next }
