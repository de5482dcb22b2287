/*
 * Lists the outcomes the new-user policy can choose.
 */
package com.example.remote_camera

internal enum class NewUserReportAction {
    NONE,
    MARK_HANDLED,
    MARK_HANDLED_AND_REPORT
}
