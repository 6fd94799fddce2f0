/*
 * Declares a single callback that the home drawer fires when it closes.
 */
package com.sysaLor.halo.drawer;

public interface DrawerCloseListener {
    void onCloseButtonClick();
}
