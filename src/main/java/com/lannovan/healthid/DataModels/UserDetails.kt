/*
 * Mutable holder for a status, a TMUser and a client validity flag, with each one given a default.
 */
package com.lannovan.healthid.DataModels

class UserDetails {
    var status : String? = null
    var user: TMUser? = null
    var isClient_Valid = false
}
