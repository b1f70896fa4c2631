/*
 * Feeds a list of numbered pairing steps to a ListView. Each row shows "n." and the step text read
 * as HTML.
 */
package app.reader.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import java.util.ArrayList;
import java.util.List;

public class PairInstructionAdapter extends ArrayAdapter<String> {
   public final List<String> instructions;

   /**
    * The steps are copied when the adapter is built, and getView reads only this copy. Changes
    * made later to the passed list do not reach the rows it draws.
    */
   public PairInstructionAdapter(Context context, List<String> steps) {
      super(context, R.layout.listitem_bluetooth_receiptprinters_pair_instruction, steps);
      ArrayList copy = new ArrayList();
      this.instructions = copy;
      copy.addAll(steps);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row is inflated only when there is no view to recycle. Its two text views are cached
      // in a ViewHolder tag, so recycled rows skip findViewById.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.listitem_bluetooth_receiptprinters_pair_instruction, null, false);
         holder = new ViewHolder();
         holder.stepNumber = (TextView)convertView.findViewById(R.id.step_no);
         holder.stepDesc = (TextView)convertView.findViewById(R.id.step_desc);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder)convertView.getTag();
      }

      String step = this.instructions.get(position);
      TextView numberView = holder.stepNumber;
      // Numbers start at one: position 0 shows "1." and position 4 shows "5.".
      String number = String.format("%d.", position + 1);
      numberView.setText(number);
      // Html.fromHtml turns tags in the step into styled text.
      holder.stepDesc.setText(Html.fromHtml(step));
      // The position is put in the content description, so each row can be told apart.
      convertView.setContentDescription("listitem_bluetooth_receiptprinters_pair_instruction_" + position);
      return convertView;
   }

   public static class ViewHolder {
      public TextView stepDesc;
      public TextView stepNumber;
   }
}
