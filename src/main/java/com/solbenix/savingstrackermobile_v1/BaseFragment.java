/*
 * Common superclass for the app's fragments; it adds no behaviour.
 */
package com.solbenix.savingstrackermobile_v1;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
