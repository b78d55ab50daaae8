/*
 * Common superclass for the app's activities; it adds no behaviour.
 */
package com.solbenix.savingstrackermobile_v1;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
