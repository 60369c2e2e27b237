/*
 * Logs the incoming stat JSON, then forwards it unchanged to the interface's stat reporter.
 */
package com.norvovia.ui.web

suspend fun VideoControlInterface.onStat(statJson : String) {
    log("OnStat >>> $statJson")
    getStatReporter().report(statJson)
}
