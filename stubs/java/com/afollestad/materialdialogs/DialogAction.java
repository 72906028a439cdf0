// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs.DialogAction): which button of a
// MaterialDialog was clicked. See MaterialDialog.java for why the library is replaced.
package com.afollestad.materialdialogs;

/**
 * No NEUTRAL here, unlike the library's enum.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
