package com.lannovan.healthid.DataModels

/**
 * The signed-up user, saved with Gson under "UserDetails"; the id and the tokens come from the API.
 */
class TMUser {
    var id: Int = 0
    var name: String? = null
    var surname: String? = null
    var email: String? = null
    var mobile: String? = null
    var deviceToken: String? = null
    var selfieUrl: String? = null
    /**
     * Null until the API signs the user up; sign-out clears it, with mobile and deviceToken.
     */
    var token: String? = null
    var clientToken: String? = null
    var gateToken: String? = null
    var isVerified: Boolean? = null
    var isEmailVerified: Boolean = false
}
