/*
 * Immutable value holding one job's id, job number, vehicle registration, customer, creation time
 * and status, all as strings.
 */
package app.share

data class JobItem(
    val id: String,
    val jobNumber: String,
    val vehicleReg: String,
    val customerName: String,
    val createdAt: String,
    val status: String
)
