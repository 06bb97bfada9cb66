/*
 * Stand-in for the mPaaS scan SDK (com.alipay.android.phone.scancode, served only from the vendor's
 * own repository). The kinds of code MPScanner may recognise; each maps to zxing formats there.
 */
package com.alipay.android.phone.scancode.export.adapter;

public enum MPRecognizeType {
    QR_CODE,
    BAR_CODE,
    DM_CODE,
    PDF417_CODE
}
