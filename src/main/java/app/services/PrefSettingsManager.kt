package app.services

class PrefSettingsManager() {
    /**
     * A null key removes the entry instead of storing null; commit writes synchronously and
     * returns whether it succeeded.
     */
    suspend fun updateMannyTokenKey(mannyTokenKey: String?): Boolean {
        if (mannyTokenKey == null) {
            return prefs.edit().remove("manny_token").commit()
        }
        return prefs.edit().putString("manny_token", mannyTokenKey).commit()
    }

    suspend fun updateNbPlay(nbPlay: Int): Boolean {
        // Zero is saved by removing the key, not by storing 0.
        if (nbPlay == 0) {
            return prefs.edit().remove("PREFS_NB_PLAY").commit()
        }
        return prefs.edit().putInt("PREFS_NB_PLAY", nbPlay).commit()
    }

    suspend fun updateProfile(profile: String?): Boolean {
        if (profile == null) {
            return prefs.edit().remove("profile").commit()
        }
        return prefs.edit().putString("profile", profile).commit()
    }

    suspend fun updateCurrentBox(currentBox: String?): Boolean {
        if (currentBox == null) {
            return prefs.edit().remove("current_box").commit()
        }
        return prefs.edit().putString("current_box", currentBox).commit()
    }

    suspend fun updateHome(home: String?): Boolean {
        if (home == null) {
            return prefs.edit().remove("PREFS_HOME").commit()
        }
        return prefs.edit().putString("PREFS_HOME", home).commit()
    }
}
