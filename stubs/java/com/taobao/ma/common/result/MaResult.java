/*
 * Stand-in for the Taobao MA code-scanning SDK's decode result (not served by any registry we reach).
 */
package com.taobao.ma.common.result;

public class MaResult {
    private final String text;

    public MaResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
