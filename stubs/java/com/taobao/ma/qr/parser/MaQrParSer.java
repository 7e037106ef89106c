/*
 * Stand-in for the Taobao MA code-scanning SDK's QR parser (not served by any registry we reach).
 * Registered with MaAnalyzeAPI, it makes decode look for QR codes.
 */
package com.taobao.ma.qr.parser;

public class MaQrParSer {
}
