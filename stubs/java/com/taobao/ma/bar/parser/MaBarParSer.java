/*
 * Stand-in for the Taobao MA code-scanning SDK's barcode parser (not served by any registry we reach).
 * Registered with MaAnalyzeAPI, it makes decode look for 1D barcodes.
 */
package com.taobao.ma.bar.parser;

public class MaBarParSer {
}
