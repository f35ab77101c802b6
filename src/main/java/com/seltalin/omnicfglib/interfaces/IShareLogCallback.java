/*
 * Receives the log panel's start, clear, save and share button clicks.
 */
package com.seltalin.omnicfglib.interfaces;

public interface IShareLogCallback {
    void onClickStartBtn();
    void onClickClearBtn();
    void onClickSaveBtn();
    void onClickShareBtn();
}
