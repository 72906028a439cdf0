/*
 * Reports enrollment progress: three finger-press prompts, a lift-finger cue and the final result.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IEnrollCallback extends IReceivedDataCallback {
    void onWaitFirstTimePressFinger();

    void onWaitSecondTimePressFinger();

    void onWaitThirdTimePressFinger();

    void onEnrollFingerComplete(int result);

    void onCueOffFinger();
}
