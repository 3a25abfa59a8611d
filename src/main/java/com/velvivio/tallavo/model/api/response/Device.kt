/*
 * Models a monitoring device as a data class. Its raw type code ("bp", "bg" or "tallavo") is kept
 * private, and getType maps it to the Type enum, which in turn picks the drawable and title
 * resources. The companion builds new BP or BG instances from a scanned address and name, filling
 * vendor details from fixed constants. It also decides whether a Bluetooth device may be used,
 * consulting a Firebase Remote Config flag and a whitelist string array for BG meters.
 */
package com.velvivio.tallavo.model.api.response

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velvivio.tallavo.R
import java.util.Date

/**
 * Fields keep snake_case names; type holds the raw code string and is read only through getType,
 * not directly.
 */
data class Device(
    var id: String?,
    var created_at: Date?,
    var updated_at: Date?,
    var name: String?,
    var nickname: String?,
    private var type: String,
    var mac_address: String?,
    var vendor: Vendor?
) {
    /**
     * Creates an empty device carrying only a type code: BG stores "bg" and every other value,
     * TallaVo included, stores "bp".
     */
    constructor(type: Type) : this(
        null,
        null,
        null,
        null,
        null,
        if (type == Type.BG) BloodGlucose else BloodPressure,
        null,
        null
    )

    /**
     * Maps the stored code to the enum; a string outside the three constants, such as "xyz", falls
     * through to TallaVo.
     */
    fun getType(): Type = when (type) {
        BloodPressure -> Type.BP
        BloodGlucose -> Type.BG
        Tallavo -> Type.TallaVo
        else -> Type.TallaVo // TODO: change to unknown
    }

    /**
     * Both resource getters go through getType, so an unrecognized code shows the TallaVo image
     * and title.
     */
    val typeImgRes: Int
        get() = when (getType()) {
            Type.BP -> R.drawable.img_bp_device
            Type.BG -> R.drawable.img_bg_device
            Type.TallaVo -> R.drawable.tallavo
        }

    val typeTitleRes: Int
        get() = when (getType()) {
            Type.BP -> R.string.vitas_title_blood_pressure
            Type.BG -> R.string.vitas_title_blood_glucose
            Type.TallaVo -> R.string.drawer_tallavo
        }

    enum class Type {
        BP,
        BG,
        TallaVo
    }

    /**
     * Vendor details; the companion builders pass "-" for both version fields.
     */
    data class Vendor(
        var manufacturer: String,
        var model: String,
        var hw_version: String?,
        var fw_version: String?
    )

    companion object {
        /**
         * Codes stored in type; getType and the builders compare against these exact lowercase
         * strings.
         */
        const val BloodPressure = "bp"
        const val BloodGlucose = "bg"
        const val Tallavo = "tallavo"
        const val VitalsManufacturerName = "VELVERIA"
        const val VitalsBgDefaultManufacturer = "velvivio"
        const val VitalsBgNameCondition = "TD4"
        const val VitalsBgDefaultName = "TRI TRIO"
        const val VitalsBpNameCondition = "TD3"
        const val VitalsBpNameCondition2 = "BP"
        const val BloodPressureDefaultName = "VELVERIA TD3128"
        const val BloodGlucoseDefaultName = "VELVERIA TD4289"

        /**
         * Builds a device from a scan result with id and timestamps left null; TallaVo gives null.
         */
        fun getDeviceInstance(type: Type, address: String, name: String?): Device? {
            // Defaults are assigned per branch; the BG branch may overwrite them after its name
            // check.
            var manufacturer: String
            var model: String
            val deviceName: String

            return when (type) {
                Type.BP -> {
                    manufacturer = VitalsManufacturerName
                    model = "td3128"
                    // A null name becomes "VELVERIA TD3128", and nickname starts equal to name.
                    deviceName = name ?: BloodPressureDefaultName
                    Device(
                        id = null,
                        created_at = null,
                        updated_at = null,
                        name = deviceName,
                        nickname = deviceName,
                        type = BloodPressure,
                        mac_address = address,
                        vendor = Vendor(manufacturer, model, "-", "-")
                    )
                }

                Type.BG -> {
                    manufacturer = VitalsBgDefaultManufacturer
                    model = VitalsBgDefaultName
                    // check name condition again, decide the corresponding manufacturer and model
                    if (name == BloodGlucoseDefaultName) {
                        manufacturer = VitalsManufacturerName
                        model = "td4289"
                    }
                    // A null name becomes "TRI TRIO", the same string as the default model, rather
                    // than BloodGlucoseDefaultName.
                    deviceName = name ?: VitalsBgDefaultName
                    Device(
                        id = null,
                        created_at = null,
                        updated_at = null,
                        name = deviceName,
                        nickname = deviceName,
                        type = BloodGlucose,
                        mac_address = address,
                        vendor = Vendor(manufacturer, model, "-", "-")
                    )
                }

                else -> null
            }
        }

        /**
         * Returns true when the device may be used; a null device never matches the name check
         * below, so it passes even with checking on.
         */
        fun passCompatibilityExamination(
            ctx: Context,
            type: Type,
            device: BluetoothDevice?
        ): Boolean {
            return when (type) {
                Type.BG -> {
                    // With the remote flag "enable_bg_checking" off, every BG device passes; BP
                    // and TallaVo devices always pass.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("enable_bg_checking")) {
                        var result = true
                        // Names without "VELVERIA" pass with no lookup; a VELVERIA address must equal
                        // a whitelist entry exactly, case included.
                        if (device?.name?.contains(VitalsManufacturerName) == true) {
                            // a VELVERIA meter only passes when its address is whitelisted
                            result = false
                            // The whitelist is read from resources again on every call.
                            val whitelist = ctx.resources.getStringArray(R.array.BG_whitelist)
                            whitelist.forEach {
                                if (device?.address == it) {
                                    result = true
                                    // return@forEach only ends the current lambda call, so
                                    // iteration continues over the remaining entries; result stays
                                    // true once set.
                                    return@forEach
                                }
                            }
                        }
                        // Example: with the flag on, a name containing "VELVERIA" and an address
                        // missing from the whitelist gives false.
                        result
                    } else true
                }
                else -> true
            }
        }
    }
}
