/*
 * Decides and carries out the one-time new-user report. The decision is pure, and execution saves
 * the handled flag before reporting, so a failed save sends nothing.
 */
package com.example.remote_camera

internal fun determineNewUserReportAction(
    alreadyHandled: Boolean,
    firstInstallTime: Long,
    lastUpdateTime: Long
): NewUserReportAction {
    return when {
        alreadyHandled -> NewUserReportAction.NONE
        // For example, times 1000 and 1000 lead to a report, while 1000 and 2000 only mark the
        // flag as handled.
        firstInstallTime == lastUpdateTime -> NewUserReportAction.MARK_HANDLED_AND_REPORT
        else -> NewUserReportAction.MARK_HANDLED
    }
}

internal fun executeNewUserReportAction(
    action: NewUserReportAction,
    persistHandled: () -> Boolean,
    rollbackHandled: () -> Unit,
    report: () -> Unit
) {
    if (action == NewUserReportAction.NONE) return
    if (!persistHandled()) {
        rollbackHandled()
        return
    }
    if (action == NewUserReportAction.MARK_HANDLED_AND_REPORT) {
        report()
    }
}
