/*
 * Makes RadioButtons found by id behave as one exclusive group without a RadioGroup view. Each
 * button gets a listener that, when its button becomes checked, unchecks the others, records the
 * id and calls listener. setCheckedId does the same from code with the button listeners detached,
 * so it sends at most one notification, and only when the id changes.
 */
package com.solbenix.androidutil;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioGroupNoView {
  private View view;
  private int[] ids;
  private CompoundButton.OnCheckedChangeListener[] checkListeners;
  private Callback<Integer> listener = null;
  private int checkedId = -1;

  public RadioGroupNoView(View view, int... ids) {
    this.ids = ids;
    this.checkListeners = new CompoundButton.OnCheckedChangeListener[ids.length];

    RadioButton firstRadioButton = view.findViewById(ids[0]);
    // The first button is checked and then every button, the first included, is unchecked before
    // its listener is attached. The group therefore starts with none checked and checkedId -1.
    firstRadioButton.setChecked(true);
    for (int i = 0; i < ids.length; i++) {
      final int finalI = i;
      RadioButton rb = view.findViewById(ids[i]);
      rb.setChecked(false);
      checkListeners[i] =
          (compoundButton, b) -> {
            if (b) {
              int before = -1;
              for (int i1 = 0; i1 < ids.length; i1++) {
                RadioButton thisRb = view.findViewById(ids[i1]);
                // Unchecking another button fires its listener with false, which does nothing, so
                // this loop does not recurse.
                if (thisRb != compoundButton) {
                  if (thisRb.isChecked()) {
                    before = ids[i1];
                    thisRb.setChecked(false);
                  }
                }
              }

              // finalI captures this button's own index, so the recorded id is the one that became
              // checked.
              checkedId = ids[finalI];
              Log.d(
                  "RadioGroupNoView",
                  "onCheckedChange, checked changed from " + before + " to " + checkedId);
              if (listener != null) listener.call(checkedId);
            }
          };
      rb.setOnCheckedChangeListener(checkListeners[i]);
    }
    this.view = view;
  }

  public int getCheckedId() {
    return checkedId;
  }

  /**
   * An id that is not in ids changes nothing and sends no notification.
   */
  public void setCheckedId(int idToCheck) {
    int before = getCheckedId();
    boolean exists = false;
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == idToCheck) {
        exists = true;
        RadioButton rb = view.findViewById(ids[i]);
        // With the listener detached, checking the button does not run the group logic or call
        // listener a second time.
        rb.setOnCheckedChangeListener(null);
        rb.setChecked(true);
        rb.setOnCheckedChangeListener(checkListeners[i]);
        break;
      }
    }
    if (exists) {
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] != idToCheck) {
          RadioButton rb = view.findViewById(ids[i]);
          rb.setOnCheckedChangeListener(null);
          rb.setChecked(false);
          rb.setOnCheckedChangeListener(checkListeners[i]);
        }
      }
      this.checkedId = idToCheck;
      Log.d(
          "RadioGroupNoView",
          "setChecked, checked changed from " + before + " to " + this.checkedId);
      // Notifies only on a real change: setting the same id twice calls listener once.
      if (listener != null && before != idToCheck) listener.call(idToCheck);
    }
  }

  public void setListener(Callback<Integer> listener) {
    this.listener = listener;
  }
}
