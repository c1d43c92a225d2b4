/*
 * Callbacks a compose view calls on its host to start photo, camera, contact, location, send-time,
 * text puzzle or frequent-emoji actions, passing itself so results can return to it.
 */
package com.mivavan.smsplus.ui.compose;

import com.mivavan.smsplus.view.ComposeView;

public interface Composable {
    void onPickPhoto(ComposeView composeView);

    void onStartCamera(ComposeView composeView);

    void onPickContact(ComposeView composeView);

    void onPickLocation(ComposeView composeView);
    
    void onPickTimeSchecduler(ComposeView composeView);

    void onPickTextPuzzle(ComposeView composeView);

    void onShowAskFrequentEmoji(ComposeView composeView);
}
