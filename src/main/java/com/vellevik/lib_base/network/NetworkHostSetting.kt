package com.vellevik.lib_base.network

import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The hosts this package calls are fixed in code (the API, the DoH resolvers and their bootstrap
 * addresses, the client-IP page). When the system property "lib_base.network.host" holds the origin
 * of a server, such as http://127.0.0.1:8080, each of them goes to that server instead, with its own
 * path; runs and tests here set it to this machine. Unset, the fixed hosts stand.
 */
internal object NetworkHostSetting {
    private const val PROPERTY = "lib_base.network.host"

    private fun origin(): HttpUrl? = System.getProperty(PROPERTY)?.toHttpUrlOrNull()

    fun url(fixed: String): String {
        val origin = origin() ?: return fixed
        return fixed.toHttpUrl().newBuilder()
            .scheme(origin.scheme)
            .host(origin.host)
            .port(origin.port)
            .build()
            .toString()
    }

    fun addresses(vararg fixed: InetAddress): List<InetAddress> {
        val origin = origin() ?: return fixed.toList()
        return listOf(InetAddress.getByName(origin.host))
    }
}
