package converter

import com.vellevik.lib_base.utils.GsonUtils
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit's Gson converter over the app's shared Gson.
 */
object GsonConverters {
    fun create(): Converter.Factory = GsonConverterFactory.create(GsonUtils.getGson())
}
