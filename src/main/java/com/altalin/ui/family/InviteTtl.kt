/*
 * Lists the invite lifetimes a user can pick, each with its duration and the string resource used
 * as its label.
 */
package com.altalin.ui.family

import androidx.annotation.StringRes
import com.altalin.R

/** TTL options for invites. Labels are string resources. */
enum class InviteTtl(val duration: java.time.Duration, @StringRes val labelRes: Int) {
    ONE_HOUR(java.time.Duration.ofHours(1), R.string.invite_ttl_one_hour),
    ONE_DAY(java.time.Duration.ofDays(1), R.string.invite_ttl_one_day),
    ONE_WEEK(java.time.Duration.ofDays(7), R.string.invite_ttl_one_week),
}
