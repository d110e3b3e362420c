package com.galtavex.sdk.view;

/**
 * The login host started instead of LoginDialogActivity on Xiaomi devices with Android 9
 * (AppUtils.isXiaomiPie); it does the same work under its own manifest entry.
 */
public class Mi8LoginDialogActivity extends LoginDialogActivity {
}
