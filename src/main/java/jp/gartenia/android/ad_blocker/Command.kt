/*
 * Three requests: START opens the tunnel, STOP closes it, and NOTIFI only redraws the panel.
 */
package jp.gartenia.android.ad_blocker

/**
 * What AdStopService is told to do. The ordinal travels as the int extra "COMMAND", so the order
 * here is what senders and AdStopService agree on.
 */
enum class Command {
    START, STOP, NOTIFI
}
