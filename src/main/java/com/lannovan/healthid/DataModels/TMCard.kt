/*
 * Plain holder for permit details, where dates, contact fields and logo are strings and permit_id
 * is the only number.
 */
package com.lannovan.healthid.DataModels

class TMCard(
    var comment: String,
    var start_date: String,
    var end_date: String,
    var area_name: String,
    var location_name: String,
    var location_email: String,
    var location_tel: String,
    var client_name: String,
    var logo: String,
    var email: String,
    var permit_id: Int
) {
}
