package org.sytavik.wbpalmstar.platform.mam;

import android.content.Intent;

// What a result dialog of the policy screens does with its screen (Activity's own methods, and retry).
interface PolicyScreen {
    /**
     * Activity already has setResult and finish, so an implementer only adds retry.
     */
    void setResult(int resultCode, Intent data);

    void finish();

    void retry();
}
