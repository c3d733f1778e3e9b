package com.renlevan.tqwa

import com.google.gson.annotations.SerializedName

/**
 * سجل التاريخ - يمثل عنصر واحد في التاريخ
 *
 * لماذا data class؟
 * 1. نريد تخزينها في قائمة
 * 2. نريد مقارنتها ونسخها بسهولة
 * 3. تحويلها إلى JSON تلقائياً
 */
data class HistoryEntry(
    /**
     * اسم المقطع (Track Title)
     * مثال: "سورة البقرة - الآية 1-5"
     */
    @SerializedName("trackName")
    val trackName: String = "",

    /**
     * اسم القارئ
     * مثال: "محمود خليل الحصري"
     */
    @SerializedName("reader")
    val reader: String = "",

    /**
     * وقت الاستماع (Timestamp)
     * تنسيق: milliseconds since epoch
     */
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis(),

    /**
     * نسبة إكمال الاستماع (0-100)
     * مثال: 85 = استمع 85% من المقطع
     */
    @SerializedName("completedPercentage")
    val completedPercentage: Int = 0
)
