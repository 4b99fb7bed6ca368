/*
 * Holds a numeric status together with an optional list of TMCard entries.
 */
package com.lannovan.healthid.DataModels

class Cards {

    var status = 0

    var cardList: ArrayList<TMCard>? = null
}
