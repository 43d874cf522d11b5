/*
 * Enumerates the two seek directions, Forward and Backward.
 */
package com.garvivex.app.ui.player

enum class SeekFlash { Forward, Backward }
