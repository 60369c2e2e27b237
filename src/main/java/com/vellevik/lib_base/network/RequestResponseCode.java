/*
 * Defines string error codes from "1000" to "1007", along with getters that return a localised
 * message for each code. Each getter looks its string resource up through HomeService.getString on
 * every call and caches nothing here. ERROR_UNKNOWN ("1000") has no message getter in this class,
 * so callers must supply their own text for it.
 */
package com.vellevik.lib_base.network;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.R;

import org.jetbrains.annotations.NotNull;

import com.vellevik.lib_base.base.HomeService;

@StabilityInferred(parameters = 1)
public final class RequestResponseCode {

    /**
     * Codes are Strings rather than ints, so compare them with equals, not ==.
     */
    @NotNull
    public static final String ERROR_CONNECT = "1001";
    public static final int $stable = 0;

    @NotNull
    public static final String ERROR_IO = "1003";

    @NotNull
    public static final RequestResponseCode INSTANCE = new RequestResponseCode();

    @NotNull
    public static final String ERROR_PARSE = "1002";

    @NotNull
    public static final String ERROR_SOCKET = "1005";

    @NotNull
    public static final String ERROR_SOCKET_TIMEOUT = "1006";

    @NotNull
    public static final String ERROR_SSL = "1004";

    @NotNull
    public static final String ERROR_UNKNOWN = "1000";

    @NotNull
    public static final String ERROR_UNKNOWN_HOST = "1007";
    private RequestResponseCode() {
    }

    /**
     * Getters pair with codes by name: for example, ERROR_CONNECT ("1001") uses this
     * connection-error message.
     */
    @NotNull
    public final String getERROR_CONNECT_MSG() {
        return HomeService.getString(R.string.base_network_connection_error);
    }

    @NotNull
    public final String getERROR_IO_MSG() {
        return HomeService.getString(R.string.base_network_io_error);
    }

    @NotNull
    public final String getERROR_PARSE_MSG() {
        return HomeService.getString(R.string.base_data_parsing_failure);
    }

    @NotNull
    public final String getERROR_SOCKET_MSG() {
        return HomeService.getString(R.string.base_network_socket_error);
    }

    @NotNull
    public final String getERROR_SOCKET_TIMEOUT_MSG() {
        return HomeService.getString(R.string.base_network_connection_timeout);
    }

    @NotNull
    public final String getERROR_SSL_MSG() {
        return HomeService.getString(R.string.base_ssl_certificate_error);
    }

    @NotNull
    public final String getERROR_UNKNOWN_HOST_MSG() {
        return HomeService.getString(R.string.base_network_unknown_host_error);
    }
}
