/*
 * Immutable value holding integers bg and fg plus a label string for one status.
 */
package app.share

data class StatusStyle(val bg: Int, val fg: Int, val label: String)
