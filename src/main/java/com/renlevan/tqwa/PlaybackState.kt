package com.renlevan.tqwa

import com.google.gson.annotations.SerializedName

/**
 * حالة التشغيل - ماذا يسمع المستخدم الآن؟
 */
data class PlaybackState(
    /**
     * هل يُشغل المقطع الآن؟
     */
    @SerializedName("isPlaying")
    val isPlaying: Boolean = false,

    /**
     * هل توقف مؤقت (Paused)؟
     */
    @SerializedName("isPaused")
    val isPaused: Boolean = false,

    /**
     * اسم القارئ الذي يُشغل المقطع
     * مثال: "محمود خليل الحصري"
     */
    @SerializedName("reader")
    val reader: String = "",

    /**
     * اسم أو عنوان المقطع
     * مثال: "سورة الفاتحة"
     */
    @SerializedName("trackName")
    val trackName: String = "",

    /**
     * رابط المقطع الصوتي (URL)
     */
    @SerializedName("trackUrl")
    val trackUrl: String = "",

    /**
     * فهرس المقطع الحالي (Index)
     * مثال: 0 = المقطع الأول، 1 = الثاني، إلخ...
     */
    @SerializedName("trackIndex")
    val trackIndex: Int = 0,

    /**
     * الموضع الحالي في المقطع (بالثواني)
     * مثال: 45 = استمع 45 ثانية
     */
    @SerializedName("currentPosition")
    val currentPosition: Int = 0,

    /**
     * المدة الكلية للمقطع (بالثواني)
     */
    @SerializedName("duration")
    val duration: Int = 0,

    /**
     * متى بدأ التشغيل؟
     */
    @SerializedName("startTime")
    val startTime: Int = 0,

    /**
     * متى آخر حفظ للموضع؟ (milliseconds since epoch)
     */
    @SerializedName("lastSaveTime")
    val lastSaveTime: Long = System.currentTimeMillis()
)
