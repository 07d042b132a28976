package com.dalbemex.najda

/** توحيد أرقام الهاتف إلى صيغة دولية (أرقام فقط، بلا + ولا 00، والصفر البادئ يُستبدل برمز الدولة) */
object Phone {
    /**
     * Order matters, because 00 must be checked before a single leading 0. For example, "0123"
     * with cc "44" gives "44123".
     */
    fun intl(raw: String, cc: String): String {
        var p = raw.filter { it.isDigit() || it == '+' }
        when {
            p.startsWith("+") -> p = p.filter { it.isDigit() }
            p.startsWith("00") -> p = p.drop(2)
            p.startsWith("0") -> p = cc + p.drop(1)
        }
        return p
    }

    fun forSms(raw: String): String = raw.filter { it.isDigit() || it == '+' }
}
