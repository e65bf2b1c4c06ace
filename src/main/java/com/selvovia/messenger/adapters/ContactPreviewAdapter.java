/*
 * Binds a contact's phone and e-mail entries to list rows, each showing a label and the entry's
 * value, with an optional checkbox for picking entries. getView reuses recycled rows through a
 * PreviewHolder kept in the view tag. The selection itself lives in the base class's checked
 * collection, read through getChecked and written through setChecked. setCheckedMode changes
 * whether rows show checkboxes from the next bind on.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvovia.messenger.model.PhoneEmailHolder;

public class ContactPreviewAdapter extends BaseSelectableAdapter<PhoneEmailHolder> {
  private boolean isCheckModeOn = false;

  public ContactPreviewAdapter(Context context, boolean isCheckModeOn) {
    super(context, null);
    this.isCheckModeOn = isCheckModeOn;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    PreviewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(2130903125, parent, false);
      holder = new PreviewHolder();
      assert convertView != null;
      holder.title = (TextView) convertView.findViewById(2131558505);
      holder.value = (TextView) convertView.findViewById(2131558693);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
      convertView.setTag(holder);
    } else {
      holder = (PreviewHolder) convertView.getTag();
    }

    final PhoneEmailHolder phoneEmailHolder = getItem(position);
    if (isCheckModeOn) {
      holder.checkBox.setVisibility(View.VISIBLE);
      // The checkbox is reset from the checked collection on every bind, because a recycled row
      // may still carry the previous item's state.
      holder.checkBox.setChecked(getChecked().contains(phoneEmailHolder));
      final PreviewHolder clickHolder = holder;
      holder.checkBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // By the time onClick runs the checkbox has already toggled, so its current state is
          // what gets recorded.
          setChecked(phoneEmailHolder, clickHolder.checkBox.isChecked());
        }
      });
    } else {
      holder.checkBox.setVisibility(View.GONE);
    }
    // Holder type 0 is a phone number, anything else an e-mail address
    if (phoneEmailHolder.getHolderType() == 0) {
      // Type codes 1, 2 and 3 each pick their own label, and any other code falls back to a
      // fourth, separately for phones and e-mails.
      if (phoneEmailHolder.getType() == 1) {
        holder.title.setText(2131230776);
      } else if (phoneEmailHolder.getType() == 2) {
        holder.title.setText(2131230778);
      } else if (phoneEmailHolder.getType() == 3) {
        holder.title.setText(2131230773);
      } else {
        holder.title.setText(2131230777);
      }
    } else {
      if (phoneEmailHolder.getType() == 1) {
        holder.title.setText(2131230914);
      } else if (phoneEmailHolder.getType() == 2) {
        holder.title.setText(2131230916);
      } else if (phoneEmailHolder.getType() == 3) {
        holder.title.setText(2131230911);
      } else {
        holder.title.setText(2131230915);
      }
    }

    holder.value.setText(phoneEmailHolder.getValue());
    return convertView;
  }

  public void setCheckedMode(boolean checkedMode) {
    isCheckModeOn = checkedMode;
  }

  /**
   * Toggles membership, so a checked entry becomes unchecked and the reverse, and updates the
   * row's checkbox to match without waiting for a rebind.
   */
  public void setChecked(PhoneEmailHolder contact, PreviewHolder holder) {
    boolean wasChecked = getChecked().contains(contact);
    setChecked(contact, !wasChecked);
    holder.checkBox.setChecked(!wasChecked);
  }

  @Override
  public String getIndicatorForPosition(int childposition, int groupposition) {
    return null;
  }

  public static class PreviewHolder {
    private TextView title;
    private TextView value;
    private CheckBox checkBox;
  }
}
