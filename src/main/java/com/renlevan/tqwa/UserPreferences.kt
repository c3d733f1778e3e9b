package com.renlevan.tqwa

import com.google.gson.annotations.SerializedName

/**
 * تفضيلات المستخدم - الإعدادات الشخصية
 */
data class UserPreferences(
    /**
     * اللغة المفضلة
     */
    @SerializedName("language")
    val language: String = "ar",

    /**
     * وضع الاتصال: Online أو Offline
     */
    @SerializedName("onlineMode")
    val onlineMode: Boolean = true,

    /**
     * وضع تنزيل المقاطع للاستماع بدون إنترنت
     */
    @SerializedName("downloadMode")
    val downloadMode: Boolean = false,

    /**
     * آخر قارئ مختار
     */
    @SerializedName("lastSelectedReader")
    val lastSelectedReader: String = "random"
)
