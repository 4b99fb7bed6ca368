/*
 * Holds the API endpoint addresses for signup, permissions and the two session lists as mutable
 * vars.
 */
package com.lannovan.healthid

object Url_Commons {
    var Signup_url = "https://api.healthid.example/user/signup"
    var Get_Cards_url = "https://api.healthid.example/permissions"
    var Get_Scanned_Me = "https://api.healthid.example/sessions/user_sessions"
    var Get_I_Scanned = "https://api.healthid.example/sessions/scanner_sessions"
}
