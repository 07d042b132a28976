/*
 * Holds one contact's name, phone and per-channel flags, with a random UUID as the default id.
 */
package com.dalbemex.najda

import java.util.UUID

data class Contact(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var phone: String,
    var sms: Boolean = true,
    var whatsapp: Boolean = true,
    var call: Boolean = false
)
