package converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a list of strings in one text column as a JSON array, so names holding commas or quotes
 * come back unchanged. Null stays null in both directions.
 */
class StringListConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromList(list: List<String>?): String? {
        return if (list == null) null else gson.toJson(list)
    }

    @TypeConverter
    fun toList(value: String?): ArrayList<String>? {
        return if (value == null) null else gson.fromJson(value, object : TypeToken<ArrayList<String>>() {}.type)
    }
}
