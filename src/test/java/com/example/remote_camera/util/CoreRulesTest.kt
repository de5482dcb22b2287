/*
 * Unit tests of three pure rules: numeric version comparison, parsing of every membership answer
 * shape into APIService's result, and the new-user report decision together with the order in
 * which its action runs.
 */
package com.example.remote_camera.util

import com.example.remote_camera.NewUserReportAction
import com.example.remote_camera.determineNewUserReportAction
import com.example.remote_camera.executeNewUserReportAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the account and startup jobs rest on. */
class CoreRulesTest {

    @Test
    fun versionsCompareNumericallySegmentBySegment() {
        // Segments compare as numbers: 10 > 9 gives 1, where a text comparison would rank "1.10"
        // lower.
        assertEquals(1, VersionChecker.compareVersions("1.10", "1.9"))
        assertEquals(-1, VersionChecker.compareVersions("1.0.2", "1.1"))
        // Missing trailing segments count as zero, so "1.2" equals "1.2.0".
        assertEquals(0, VersionChecker.compareVersions("1.2", "1.2.0"))
        // The first segment, 2 > 1, decides the result despite the "-beta" suffix.
        assertEquals(1, VersionChecker.compareVersions("2.0-beta", "1.9"))
        // No version from the server never counts as newer.
        assertEquals(-1, VersionChecker.compareVersions("", "1.0.0"))
    }

    @Test
    fun membershipAnswersParseInEveryFormTheServerSends() {
        fun parse(body: String, code: Int = 200) = APIService.parseMembershipStatusResponse(APIService.HttpResponse(code, body))
        // A numeric invitation_code comes back as the string "123456", and the string "Yes" counts
        // as a member.
        val member = parse("""{"is_member":"Yes","expire_time":"2027-01-01T08:00:00","invitation_code":123456}""").data!!
        assertTrue(member.isMember)
        assertEquals("2027-01-01T08:00:00", member.expireTime)
        assertEquals("123456", member.invitationCode)
        assertTrue(parse("""{"is_member":1}""").data!!.isMember)
        // The string "0" means not a member, and a null expire_time does not break parsing.
        assertFalse(parse("""{"is_member":"0","expire_time":null}""").data!!.isMember)
        assertFalse(parse("""{"is_member":false}""").data!!.isMember)
        // On a 404 the error code and message are taken from the nested detail object and success
        // is false.
        val failed = parse("""{"detail":{"errcode":"user_not_found","message":"No such user"}}""", 404)
        assertFalse(failed.success)
        assertEquals("user_not_found", failed.errorCode)
        assertEquals("No such user", failed.message)
    }

    @Test
    fun newUserIsReportedOnceOnlyOnAFreshInstallAndOnlyAfterTheMarkIsStored() {
        // With the flag false and both times equal the action is to mark and report; with times
        // 1000 and 2000 it only marks; a set flag gives NONE.
        assertEquals(NewUserReportAction.MARK_HANDLED_AND_REPORT, determineNewUserReportAction(false, 1000, 1000))
        assertEquals(NewUserReportAction.MARK_HANDLED, determineNewUserReportAction(false, 1000, 2000))
        assertEquals(NewUserReportAction.NONE, determineNewUserReportAction(true, 1000, 1000))

        // The persist lambda records its step and returns stored, so both outcomes of storing the
        // mark can be traced.
        fun run(action: NewUserReportAction, stored: Boolean): List<String> {
            val steps = mutableListOf<String>()
            executeNewUserReportAction(action, { steps += "persist"; stored }, { steps += "rollback" }, { steps += "report" })
            return steps
        }
        assertEquals(listOf("persist", "report"), run(NewUserReportAction.MARK_HANDLED_AND_REPORT, true))
        // When storing the mark fails, the report is replaced by a rollback.
        assertEquals(listOf("persist", "rollback"), run(NewUserReportAction.MARK_HANDLED_AND_REPORT, false))
        assertEquals(listOf("persist"), run(NewUserReportAction.MARK_HANDLED, true))
        assertEquals(emptyList<String>(), run(NewUserReportAction.NONE, true))
    }
}
