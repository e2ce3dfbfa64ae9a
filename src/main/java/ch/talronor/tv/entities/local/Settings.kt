/*
 * Mutable bundle of user preferences: bitrate choices for mobile, Wi-Fi and download stored as
 * indices, audio and subtitle selections, and screen and privacy toggles.
 */
package ch.talronor.tv.entities.local

class Settings(

        var readableChannelOnly: Boolean,
        var mobileBitrateIndex: Int,
        var wifiBitrateIndex: Int,
        var downloadBitrateIndex: Int,
        var downloadWifiOnly: Boolean,
        var playerAudio: String,
        var playerSubtitles: String,
        var keepScreenOn: Boolean,
        var privacyBookmarkLive: Boolean,
        var privacyBookmarkReplay: Boolean,
        var privacyUsage: Boolean
)
