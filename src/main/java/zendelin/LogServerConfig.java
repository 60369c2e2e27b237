/*
 * Holds the host, port, path and secure flag of a log server.
 */
package zendelin;

public class LogServerConfig {
    public String domain = "logserver.example";
    public int port = 443;
    public String path = "/live/zbmonitor";
    public boolean secure = true;
}
