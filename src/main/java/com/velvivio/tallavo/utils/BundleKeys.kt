/*
 * Holds constant keys for bundle extras about a device, manual scan mode and a record.
 */
package com.velvivio.tallavo.utils

object BundleKeys
{
    const val Device_Name: String = "device_name"
    const val Device_Mac_Address: String = "mac_address"
    const val Device_Type: String = "device_type"
    const val Scan_Mode_Manual: String = "scan_mode_manual"
    const val Record: String = "record"
}
