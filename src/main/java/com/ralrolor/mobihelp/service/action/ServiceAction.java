/*
 * Two-step contract for actions: prepare sets up resources, then execute does the work.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;

import com.ralrolor.mobihelp.service.NotLoggedInException;

public interface ServiceAction {
    void prepare();
    void execute(Intent intent) throws NotLoggedInException;
}
