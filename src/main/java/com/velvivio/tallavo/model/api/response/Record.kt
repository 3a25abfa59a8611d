/*
 * Holds one health reading (blood pressure, blood glucose, ketone or GKI), either received from
 * the API or built from a meter record, and maps its values to colour, string and drawable
 * resources for display. getType() decides the kind of reading, first from the private type string
 * and otherwise from which fields are set, and most display properties branch on its result. The
 * companion getInstance overloads turn meter library records into Records, writing the measure
 * time through one shared formatter that each call resets to UTC. recordTime parses that timestamp
 * back as UTC and formats it for the device's default zone and locale.
 */
package com.velvivio.tallavo.model.api.response

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord
import com.velveria.pclinklibrary.meter.record.KTRecord
import com.velvivio.tallavo.R
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Property names follow the snake_case fields of the API data, and type stays private so callers
 * read the kind through getType(); Serializable lets a Record be passed as a whole.
 */
data class Record(
        var id: String?,
        private var type: String?,
        var bpl: Int?,
        var systolic: Int?,
        var diastolic: Int?,
        var heart_rate: Int?,
        var ihb:Int?,
        var mean: Double?,
        var record_time: String?,
        var created_at:Date?,
        var updated_at:Date?,
        var device_id: String?,
        var bg: Int?,
        var situation: String?,
        var ketone: Double?,
        var gki: Double?
) : Serializable {

    // The situation argument is not stored by this constructor
    constructor(type: String?, device_id: String, ketone: Double?, situation: String?, record_time: String) :
            this(null, type, null, null, null, null, null, null, record_time, null, null, device_id, null, null, ketone, null)

    /**
     * Glucose constructor: unlike the ketone one above, it stores both bg and situation; the
     * situation is later read by statusIconBg.
     */
    constructor(type: String, device_id: String, bg: Int, situation: String, record_time: String) :
            this(null, type, null, null, null, null, null, null, record_time, null, null, device_id, bg, situation, null, null)

    /**
     * Blood pressure constructor: id and the glucose, situation, ketone and gki fields are all
     * left null.
     */
    constructor(
            type: String?,
            bpl: Int?,
            systolic: Int?,
            diastolic: Int?,
            heart_rate: Int?,
            ihb: Int?,
            mean: Double?,
            record_time: String?,
            created_at: Date?,
            updated_at: Date?,
            device_id: String?
    ) : this(null, type, bpl, systolic, diastolic, heart_rate, ihb, mean, record_time, created_at, updated_at,
            device_id, null, null, null, null)

    /**
     * Colour from the diastolic value alone, with transparent for non-BP readings; a BP record
     * needs a non-null diastolic here, or the !! throws.
     */
    val bloodPressureDiaColorRes: Int
        get() =
            if (getType() == Record.Type.BP) {
                // Rules are tried from most to least severe, so the first match wins: diastolic 85
                // gives BP_level3.
                when {
                    diastolic!! >= 120 -> R.color.BP_level1
                    diastolic!! in 90..119 -> R.color.BP_level2
                    diastolic!! in 80..89 -> R.color.BP_level3
                    // Systolic is read only once diastolic is below 80, e.g. 130/75 gives
                    // BP_level4 and 115/75 gives BP_level5.
                    diastolic!! < 80 && systolic!! >= 120 -> R.color.BP_level4
                    diastolic!! < 80 && systolic!! < 120 -> R.color.BP_level5
                    else -> R.color.Transparent
                }
            } else {
                R.color.Transparent
            }

    /**
     * Systolic-only counterpart of the property above: 181 gives BP_level1, 135 gives BP_level3,
     * 118 gives BP_level5.
     */
    val bloodPressureSysColorRes: Int
        get() =
            if (getType() == Record.Type.BP) {
                when {
                    systolic!! > 180 -> R.color.BP_level1
                    systolic!! in 140..180 -> R.color.BP_level2
                    systolic!! in 130..139 -> R.color.BP_level3
                    systolic!! in 120..129 -> R.color.BP_level4
                    systolic!! < 120 -> R.color.BP_level5
                    else -> R.color.Transparent
                }
            } else {
                R.color.Transparent
            }

    /**
     * Combined level for the reading's kind; any type not handled below returns 0, which is not a
     * colour resource.
     */
    val levelColorRes: Int
        get() {
            when {
                // The first rule that either value meets wins, so the more severe value sets the
                // colour: for 125/95, systolic misses the first two rules but diastolic 95 is in
                // 90..120, giving BP_level2.
                getType() == Type.BP -> return when {
                    systolic!! > 180 || diastolic!! > 120 -> R.color.BP_level1
                    systolic!! in 140..180 || diastolic!! in 90..120 -> R.color.BP_level2
                    systolic!! in 130..139 || diastolic!! in 80..89 -> R.color.BP_level3
                    systolic!! in 120..129 && diastolic!! < 80 -> R.color.BP_level4
                    systolic!! < 120 && diastolic!! < 80 -> R.color.BP_level5
                    else -> 0
                }
                // Glucose bands: 100 gives ThemeColorDark; 51..90 and 121..160 share TabIndicator,
                // and values of 50 or less or above 240 fall to holo_red_dark.
                getType() == Type.BG -> return when {
                    bg in 51..90 -> R.color.TabIndicator
                    bg in 91..120 -> R.color.ThemeColorDark
                    bg in 121..160 -> R.color.TabIndicator
                    bg in 161..240 -> R.color.WarningColor
                    else ->
                        android.R.color.holo_red_dark
                }
                // Ketone bands: below 0.8 gives KT_level5, 2.4 gives KT_level3, 4.0 gives
                // KT_level2, and 5.0 or more falls to KT_level1.
                getType() == Type.Ketone -> return when {
                    ketone!! in 0.8..0.99 -> R.color.KT_level4
                    ketone!! in 1.0..3.0 -> R.color.KT_level3
                    ketone!! in 3.01..4.99 -> R.color.KT_level2
                    ketone!! < 0.8 -> R.color.KT_level5
                    else -> R.color.KT_level1
                }
                // GKI bands: below 3 gives GKI_level4, 4.5 gives GKI_level3, 7.5 gives GKI_level2,
                // and values above 9 give GKI_level1.
                getType() == Type.GKI -> return when {
                    gki!! in 3.0..5.99 -> R.color.GKI_level3
                    gki!! in 6.0..9.0 -> R.color.GKI_level2
                    gki!! < 3 -> R.color.GKI_level4
                    else -> R.color.GKI_level1
                }
                else -> return 0
            }
        }

    /**
     * String resource for the ketosis level; the GKI scale runs the other way, so a low GKI means
     * high ketosis.
     */
    val kTLevelText: Int
        get() =
            when {
                getType() == Record.Type.Ketone ->
                    when {
                        // Examples: ketone 0.5 gives level_keto_no, 2.0 gives level_keto_mod, 3.5
                        // gives level_keto_high.
                        ketone!! in 0.0..0.79 -> R.string.level_keto_no
                        ketone!! in 0.8..0.99 -> R.string.level_keto_low
                        ketone!! in 1.0..3.0 -> R.string.level_keto_mod
                        else -> R.string.level_keto_high
                    }
                getType() == Record.Type.GKI ->
                    when {
                        // GKI 4 gives level_keto_high, 7 gives level_keto_mod, 12 gives
                        // level_keto_low.
                        gki!! in 0.0..5.99 -> R.string.level_keto_high
                        gki!! in 6.0..9.0 -> R.string.level_keto_mod
                        else -> R.string.level_keto_low
                    }
                else -> R.string.empty
            }

    val recordTime: String
        get() {
            // The pattern expects a literal trailing Z; the companion formatter's XXX writes "Z"
            // for a UTC offset, so times written by getInstance match it, while any other text
            // makes parse throw ParseException.
            val formatsFrom = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            formatsFrom.timeZone = TimeZone.getTimeZone("UTC")
            val value = formatsFrom.parse(record_time)
            formatsFrom.timeZone = TimeZone.getDefault()
            // Output uses a separate formatter with a medium date and short time, in the default
            // zone and locale.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(value)
        }

    /**
     * An explicit type string wins over the field values, except that a "bg" record with a
     * ketone value and no bg value counts as Ketone. Only "bp", "bg" and "tallavo" are
     * recognised; any other string, including the Ketone constant, gives null.
     */
    fun getType(): Type? {
        return if (type != null) {
            when (type) {
                BloodPressure -> Type.BP
                // KT meter records are stored under "bg" with a ketone value and no bg, and this
                // branch turns them back into Ketone.
                BloodGlucose -> if (bg == null && ketone != null) Type.Ketone else Type.BG
                Tallavo -> Type.TallaVo
                else -> null
            }
        } else {
            // With no type string, the fields are checked in a fixed order, so a record holding
            // both bg and ketone counts as BG; GKI can only be reached through this branch.
            if (systolic != null && diastolic != null) {
                Type.BP
            } else if (bg != null) {
                Type.BG
            } else if (ketone != null) {
                Type.Ketone
            } else if (gki != null) {
                Type.GKI
            } else {
                null
            }
        }
    }

    /**
     * TallaVo and unknown types both map to the empty string resource.
     */
    val typeString: Int?
        get() {
            return when (getType()) {
                Record.Type.BP -> R.string.vitas_title_blood_pressure
                Record.Type.BG -> R.string.type_glucose
                Record.Type.Ketone -> R.string.type_ketone
                Record.Type.GKI -> R.string.type_GKI
                else -> R.string.empty
            }
        }

    val typeTextColor: Int
        get() {
            return when {
                // BP and TallaVo fall through to the transparent colour.
                getType() == Record.Type.BG -> R.color.black
                getType() == Record.Type.Ketone -> R.color.ThemeColor
                getType() == Record.Type.GKI -> R.color.HomeFeedBlue
                else -> R.color.app_color_transparent
            }
        }

    /**
     * Icon for the reading; types with no icon return 0.
     */
    val statusIconBg: Int
        get() {
            return when {
                // The situation string is compared with the Status constants, so any other value,
                // including null, gives the general icon.
                getType() == Type.BG -> when (situation) {
                    com.velvivio.tallavo.model.api.response.Record.BloodGlucose.Status.AC -> R.drawable.ic_bg_ac
                    com.velvivio.tallavo.model.api.response.Record.BloodGlucose.Status.PC -> R.drawable.ic_bg_pc
                    else -> R.drawable.ic_bg_gen
                }
                getType() == Type.Ketone ->
                    when {
                        // Ketone 1.0..3.0 is green, 0.8..0.99 and 3.01..4.99 are orange, and
                        // everything else, including values below 0.8, is red.
                        ketone!! in 0.8..0.99 -> R.drawable.ic_keto_orange
                        ketone!! in 1.0..3.0 -> R.drawable.ic_keto_green
                        ketone!! in 3.01..4.99 -> R.drawable.ic_keto_orange
                        else -> R.drawable.ic_keto_red
                    }
                getType() == Type.GKI ->
                    when {
                        // GKI 6.0..9.0 is orange, 3.0..5.9 is green, and all other values are red.
                        gki!! in 6.0..9.0 -> R.drawable.ic_keto_orange
                        gki!! in 3.0..5.9 -> R.drawable.ic_keto_green
                        else -> R.drawable.ic_keto_red
                    }
                else -> 0
            }
        }

    /**
     * Display text for the value; BP, TallaVo and unknown types give an empty string.
     */
    val valueBG: String
        get() {
            return when {
                getType() == Type.BG -> bg.toString()
                getType() == Type.GKI -> gki!!.toString()
                getType() == Type.Ketone ->
                    when {
                        // Values are clamped for display: 0.05 shows "<0.1" and 8.5 shows ">8.0",
                        // while exactly 0 prints as "0.0".
                        ketone!! < 0.1 && ketone!! > 0 -> "<0.1"
                        ketone!! > 8 -> ">8.0"
                        else -> ketone.toString()
                    }
                else -> ""
            }
        }

    /**
     * Kinds returned by getType(); TallaVo comes only from the "tallavo" type string.
     */
    enum class Type {
        BP, BG, TallaVo, Ketone, GKI
    }

    //    TYPE
    companion object {
        /**
         * Type strings stored in the type field and matched in getType().
         */
        const val BloodPressure: String = "bp"
        const val BloodGlucose: String = "bg"
        const val Tallavo: String = "tallavo"
        const val Ketone: String = "ketone"
        /**
         * One formatter is shared by every getInstance call, and each call sets it to UTC before
         * formatting the measure time.
         */
        var format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")

        //        From meter records
        fun getInstance(record: BloodPressureRecord, id: String?): Record {
            format.timeZone = TimeZone.getTimeZone("UTC")
            return Record(
                    type = BloodPressure,
                    bpl = null,
                    systolic = record.systolicValue,
                    diastolic = record.diastolicValue,
                    heart_rate = record.pulseValue,
                    ihb = record.ihb.value,
                    mean = record.mapValue.toDouble(),
                    record_time = format.format(record.measureTime),
                    created_at = null,
                    updated_at = null,
                    device_id = id)
        }

        fun getInstance(record: KTRecord, id: String?): Record {
            format.timeZone = TimeZone.getTimeZone("UTC")
            // The raw meter value is divided by 30 and floored to two decimals: 45 gives 1.5, and
            // 100 gives 3.333… and is stored as 3.33.
            val result = BigDecimal((record.value / 30.toFloat()).toDouble()).setScale(2, RoundingMode.FLOOR).toDouble()
            // Stored under the "bg" type with no bg value, so getType() reports Ketone; the id
            // must not be null or the !! throws.
            return Record(
                    type = BloodGlucose,
                    device_id = id!!,
                    ketone = result,
                    situation = null,
                    record_time = format.format(record.measureTime))
        }

        /**
         * Stores the glucose value under "bg" and turns the meter's AC or PC type into a situation
         * string, with anything else becoming Gen; the id must not be null.
         */
        fun getInstance(record: BloodGlucoseRecord, id: String?): Record {
            format.timeZone = TimeZone.getTimeZone("UTC")
            return Record(
                    type = BloodGlucose,
                    situation = when (record.type) {
                        PCLinkLibraryEnum.BloodGlucoseType.AC -> com.velvivio.tallavo.model.api.response.Record.BloodGlucose.Status.AC
                        PCLinkLibraryEnum.BloodGlucoseType.PC -> com.velvivio.tallavo.model.api.response.Record.BloodGlucose.Status.PC
                        else -> com.velvivio.tallavo.model.api.response.Record.BloodGlucose.Status.Gen
                    },
                    device_id = id!!,
                    bg = record.glucoseValue,
                    record_time = format.format(record.measureTime))
        }
    }

    class BloodGlucose {
        /**
         * Situation strings stored in the situation field and compared in statusIconBg.
         */
        class Status {
            companion object {
                const val Gen = "Gen"
                const val AC = "AC"
                const val PC = "PC"
                const val Ketone = "ketone"
            }
        }
    }
}
