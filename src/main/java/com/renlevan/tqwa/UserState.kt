package com.renlevan.tqwa

import com.google.gson.annotations.SerializedName

/**
 * حالة المستخدم - الهيكل الرئيسي للنسخ الاحتياطي
 *
 * لماذا data class؟
 * 1. يُنشئ تلقائياً: equals(), hashCode(), toString(), copy()
 * 2. يسهل الوصول للخصائص دون getters/setters
 * 3. مثالي للـ serialization (تحويل JSON ↔ Object)
 */
data class UserState(
    /**
     * إصدار البيانات (Version)
     */
    @SerializedName("version")
    val version: String = "1.0",

    /**
     * معرّف المستخدم
     */
    @SerializedName("userId")
    val userId: String = "",

    /**
     * متى تم حفظ هذه النسخة الاحتياطية؟
     * Timestamp بتنسيق milliseconds since epoch
     */
    @SerializedName("lastUpdated")
    val lastUpdated: Long = System.currentTimeMillis(),

    /**
     * حالة التشغيل الحالية
     * أي هل يُشغل المقطع الآن، ما هو الموقع، من أي قارئ
     */
    @SerializedName("playbackState")
    val playbackState: PlaybackState = PlaybackState(),

    /**
     * تفضيلات المستخدم
     * اللغة، وضع الاتصال، إلخ
     */
    @SerializedName("userPreferences")
    val userPreferences: UserPreferences = UserPreferences(),

    /**
     * سجل التاريخ
     * قائمة بالمقاطع التي استمع لها المستخدم
     */
    @SerializedName("playbackHistory")
    val playbackHistory: MutableList<HistoryEntry> = mutableListOf()
)
